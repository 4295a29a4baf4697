package example.pwsync;

import com.ibm.di.plugin.pwsync.IPasswordSynchronizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for a user's synchronizer: an example IPasswordSynchronizer to
 * name with -DsyncClass.  It keeps each DN's password values in the
 * properties file that the "syncStore" system property names, one
 * line a DN, its values separated by new lines.
 */
public class FilePasswordSynchronizer implements IPasswordSynchronizer
{
  /** Separator of the values of one DN */
  private static final String SEPARATOR = "\n";

  /** The store file, or null while not initialized */
  private File mStoreFile = null;

  /** The password values of each DN */
  private Properties mStore = new Properties();

  public synchronized void initialize(Object config) throws Exception
  {
    String name = System.getProperty("syncStore");
    if (name == null) {
      throw new Exception("System property 'syncStore' not set.");
    }
    mStoreFile = new File(name);
    if (mStoreFile.exists()) {
      FileInputStream in = new FileInputStream(mStoreFile);
      try {
	mStore.load(in);
      } finally {
	in.close();
      }
    }
  }

  public synchronized void terminate()
  {
    mStoreFile = null;
  }

  /**
   * Ready while initialized and the store file can be written.
   */
  public synchronized boolean readyToSync(String dn)
  {
    if (mStoreFile == null) {
      return false;
    }
    File dir = mStoreFile.getAbsoluteFile().getParentFile();
    return mStoreFile.exists() ? mStoreFile.canWrite() : dir.canWrite();
  }

  public synchronized boolean syncPassword(String dn, Vector passwords)
  {
    return save(dn, passwords == null ? new Vector() : passwords);
  }

  public synchronized boolean addPasswordValues(String dn, Vector passwords)
  {
    Vector values = getValues(dn);
    for (int i = 0; passwords != null && i < passwords.size(); i++) {
      if (!values.contains(passwords.get(i))) {
	values.add(passwords.get(i));
      }
    }
    return save(dn, values);
  }

  /**
   * Removes the given values, or all of them when none are given.
   * Fails when the DN holds none of them.
   */
  public synchronized boolean deletePasswordValues(String dn, Vector passwords)
  {
    Vector values = getValues(dn);
    int count = values.size();
    if (passwords == null) {
      values.clear();
    } else {
      values.removeAll(passwords);
    }
    return values.size() < count && save(dn, values);
  }

  private Vector getValues(String dn)
  {
    Vector values = new Vector();
    String stored = mStore.getProperty(dn);
    if (stored != null && stored.length() > 0) {
      String[] parts = stored.split(SEPARATOR, -1);
      for (int i = 0; i < parts.length; i++) {
	values.add(parts[i]);
      }
    }
    return values;
  }

  private boolean save(String dn, Vector values)
  {
    if (mStoreFile == null) {
      return false;
    }
    if (values.isEmpty()) {
      mStore.remove(dn);
    } else {
      StringBuffer joined = new StringBuffer();
      for (int i = 0; i < values.size(); i++) {
	if (i > 0) {
	  joined.append(SEPARATOR);
	}
	joined.append(values.get(i));
      }
      mStore.setProperty(dn, joined.toString());
    }
    try {
      FileOutputStream out = new FileOutputStream(mStoreFile);
      try {
	mStore.store(out, "Password values of each DN");
      } finally {
	out.close();
      }
    } catch (IOException e) {
      return false;
    }
    return true;
  }
}
