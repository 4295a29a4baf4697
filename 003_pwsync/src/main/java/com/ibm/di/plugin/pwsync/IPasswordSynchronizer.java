package com.ibm.di.plugin.pwsync;

import java.util.Vector;

/**
 * The external password synchronizer that the Proxy loads by the name in
 * the "syncClass" system property and hands each request of a
 * ProxyCommand to.  An implementation needs a public constructor that
 * takes no arguments.
 */
public interface IPasswordSynchronizer
{
  /**
   * Prepare the synchronizer before the proxy accepts connections.
   *
   * @param config configuration data (the Proxy passes null)
   * @exception Exception the synchronizer can not be used
   */
  public void initialize(Object config) throws Exception;

  /**
   * Release the synchronizer once the proxy has stopped.
   */
  public void terminate();

  /**
   * Check whether passwords of an entry can be synchronized now.
   *
   * @param dn the distinguished name of the entry
   * @return true if the synchronizer is ready
   */
  public boolean readyToSync(String dn);

  /**
   * Replace the password values of an entry.
   *
   * @param dn the distinguished name of the entry
   * @param passwords the password strings, or null if none were sent
   * @return true on success
   */
  public boolean syncPassword(String dn, Vector passwords);

  /**
   * Add password values to an entry.
   *
   * @param dn the distinguished name of the entry
   * @param passwords the password strings, or null if none were sent
   * @return true on success
   */
  public boolean addPasswordValues(String dn, Vector passwords);

  /**
   * Delete password values of an entry.
   *
   * @param dn the distinguished name of the entry
   * @param passwords the password strings, or null if none were sent
   * @return true on success
   */
  public boolean deletePasswordValues(String dn, Vector passwords);
}
