package com.ibm.sslite;

/**
 * A protocol handler's table of sessions, each with its entries.
 */
public class ProtocolHandler
{
	/** The registered sessions; the first sessionCount are in use. */
	protected SSLiteSession[] sessions = new SSLiteSession[ 8 ];

	protected int sessionCount;

	/**
	 * Opens a session: names it, when a name is given, and returns it.
	 */
	public SSLiteSession openSession(SSLiteSession session, String name)
		{
		if (name != null) session.name = name;
		return session;
		}

	/**
	 * Adds a session to the table.
	 * 
	 * @param state
	 *            The state the session takes
	 */
	public synchronized void registerSession(SSLiteSession session, int state)
		{
		if (sessionCount == sessions.length)
			{
			SSLiteSession[] grown = new SSLiteSession[ sessions.length * 2 ];
			System.arraycopy(sessions, 0, grown, 0, sessionCount);
			sessions = grown;
			}
		session.state = state;
		sessions[ sessionCount++ ] = session;
		}

	/**
	 * Puts an entry into the session it names, in place of an entry of the same key, which
	 * rejectUpdate may refuse.
	 * 
	 * @param open
	 *            Whether the entry is in use
	 * @throws SSLiteAlertException
	 *             if no registered session has the entry's session name, or the update is rejected
	 */
	public synchronized void putEntry(SSLiteEntry entry, boolean open) throws SSLiteAlertException
		{
		SSLiteSession session = null;
		for (int i = 0; i < sessionCount && session == null; i++)
			if (entry.session.equals(sessions[ i ].name)) session = sessions[ i ];
		if (session == null) throw new SSLiteAlertException(SSLiteAlertException.REASON_1);

		entry.open = open;
		for (int i = 0; i < session.entries.size(); i++)
			{
			SSLiteEntry old = (SSLiteEntry)session.entries.elementAt(i);
			if (old.key.equals(entry.key))
				{
				rejectUpdate(entry.key, old.data, entry.data);
				session.entries.setElementAt(entry, i);
				return;
				}
			}
		session.entries.addElement(entry);
		}

	/**
	 * Called before the data of a key is replaced; throws SSLiteAlertException to refuse the update.
	 * Updates are accepted here.
	 */
	public void rejectUpdate(String key, byte[] oldData, byte[] newData)
		{
		}
} // end of class ProtocolHandler
