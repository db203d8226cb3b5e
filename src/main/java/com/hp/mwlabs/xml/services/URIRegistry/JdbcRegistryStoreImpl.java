package com.hp.mwlabs.xml.services.URIRegistry;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.xml.services.URIRegistry.RegistryException;
import com.hp.mw.xml.services.URIRegistry.RegistryStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Reference implementation of RegistryStore using JDBC to a database. The
 * driver, URL, user, password and table DDL are taken from the configuration.
 *
 * @see RegistryStore
 */

public class JdbcRegistryStoreImpl implements RegistryStore {

  // JDBC connection fields
  private String m_table, m_driver, m_url, m_user, m_password, m_DDL;

  // Current database connection
  private Connection m_conn = null;

  // Prepared statements
  private PreparedStatement m_keysPstmt, m_insertPstmt, m_deletePstmt,
      m_updatePstmt, m_getPstmt, m_countPstmt, m_keyCheckPstmt, m_dropPstmt,
      m_deleteAllPstmt;

  /** Get the current connection to the database. */
  private Connection getConnection() throws RegistryException {

    // One connection at a time is opened, lazily, and every method shares it. The prepared statements
    // from startup belong to this connection, so replacing m_conn would leave them on the old one.
    if (m_conn == null) {
      try {

        // Loading the driver class lets it register with DriverManager before the connection is
        // requested.
        Class.forName(m_driver);
        m_conn = DriverManager.getConnection(m_url, m_user, m_password);

      } catch (ClassNotFoundException e) {
        throw new RegistryException(e);
      } catch (SQLException e) {
        throw new RegistryException(e);
      }
    }

    return m_conn;
  }

  /** Close a connection to the database. */
  private void releaseConnection(Connection conn) throws RegistryException {
    try {

      conn.close();

    } catch (SQLException e) {
      throw new RegistryException(e);
    }
  }

  private synchronized Vector getKeysFromStore() throws RegistryException {

    Vector keys = new Vector();
    ResultSet res;
    // Called only to make sure the connection exists. startup must already have run, because
    // m_keysPstmt and the other statements are null until then.
    getConnection();

    try {

      res = m_keysPstmt.executeQuery();

      while (res.next()) {
        // Keys are trimmed, so padding from a fixed-width column is dropped. For example, "abc   "
        // is returned as "abc".
        keys.addElement(((res.getString(1)).trim()));
      }
      res.close();

    } catch (SQLException e) {
      throw new RegistryException(e);
    }

    return keys;
  }

  /**
   * Synchronized so that two writers cannot interleave setting parameters and executing on the
   * shared prepared statement.
   */
  private synchronized void insertInDB(String publicId, byte[] content)
      throws RegistryException {

    Connection conn = getConnection();

    try {

      // With auto-commit off, the single statement takes effect only at commit and can be undone
      // by rollback below. The setting stays off on the shared connection for every later call.
      conn.setAutoCommit(false);
      m_insertPstmt.setString(1, publicId);
      m_insertPstmt.setBytes(2, content);
      m_insertPstmt.executeUpdate();
      conn.commit();

    } catch (SQLException e) {

      // If the rollback itself fails, its exception is thrown in place of the original SQL error.
      try {
        conn.rollback();
      } catch (SQLException sqle) {
        throw new RegistryException(sqle);
      }
      throw new RegistryException(e);
    }
  }

  private synchronized void updateDB(String publicId, byte[] content)
      throws RegistryException {

    Connection conn = getConnection();

    try {

      conn.setAutoCommit(false);
      m_updatePstmt.setBytes(1, content);
      m_updatePstmt.setString(2, publicId);
      m_updatePstmt.executeUpdate();
      conn.commit();

    } catch (SQLException e) {

      try {
        conn.rollback();
      } catch (SQLException sqle) {
        throw new RegistryException(sqle);
      }
      throw new RegistryException(e);
    }
  }

  private synchronized void removeFromDB(String publicId)
      throws RegistryException {

    Connection conn = getConnection();

    try {

      conn.setAutoCommit(false);
      m_deletePstmt.setString(1, publicId);
      m_deletePstmt.executeUpdate();
      conn.commit();
    } catch (SQLException e) {
      try {
        conn.rollback();
      } catch (SQLException sqle) {
        throw new RegistryException(sqle);
      }
      throw new RegistryException(e);
    }
  }

  /**
   * Add an item to the Store. Will add an item if the ID is not currently in
   * the store.
   *
   * @param name
   *          A ID that uniquely identifies an XML object in the store.
   * @param item
   *          The byte array to be stored with the key.
   * @exception RegistryException
   *              Thrown if the ID already exists in the store, or if a store is
   *              not set up.
   */
  public synchronized void addItem(String name, byte[] item) throws RegistryException {
    // A duplicate name fails before anything is written; synchronized, so no other add comes
    // between the check and the insert.
    if (isInStore(name)) {
      throw new RegistryException(name + " already exists in the store.");
    } else {
      insertInDB(name, item);
    }
  }

  /**
   * Add an item from a file on the local machine.
   *
   * @param name
   *          A ID that uniquely identifies an XML object in the store.
   * @param localName
   *          The local location of the resource.
   */
  public synchronized void addItemFromLocal(String name, String localName)
      throws RegistryException {
    BufferedInputStream bfi;
    ByteArrayOutputStream baos;

    try {

      File f = new File(localName);

      // The file is checked before the store, so a missing file is reported even when the name is
      // already taken.
      if (!f.exists()) {
        throw new RegistryException(localName + " does not exist");
      }

      if (isInStore(name)) {
        throw new RegistryException(name + " already exists in the store.");
      }

      FileInputStream fis = new FileInputStream(f);
      bfi = new BufferedInputStream(fis);
      // The whole resource is read one byte at a time into memory. read returns -1 at the end of
      // the stream.
      try {
        int val = bfi.read();
        baos = new ByteArrayOutputStream();

        while (val != -1) {
          baos.write((byte) val);
          val = bfi.read();
        }
      } finally {
        bfi.close();
      }

      insertInDB(name, baos.toByteArray());
    } catch (Exception ioe) {
      throw new RegistryException(ioe);
    }

  }

  /**
   * Add an item from a URL. Will retrieve the XML object from the URL and
   * store it under the given name.
   *
   * @param name
   *          The key to use.
   * @param URL
   *          The URL to retrieve the byte array from.
   * @exception RegistryException
   *              Thrown if an XML object with the given name is already in the
   *              store or if any networking or IO exceptions occur while
   *              retrieving the resource.
   */
  public void addItemFromURL(String name, String URL) throws RegistryException {
    URL url;
    BufferedInputStream bfi;
    ByteArrayOutputStream baos;

    // The duplicate check runs before any network access and outside the try block, so its
    // exception reaches the caller unwrapped.
    if (isInStore(name)) {
      throw new RegistryException(name + " already exists in the store.");
    }

    try {

      url = new URL(URL);
      bfi = new BufferedInputStream(url.openStream());
      try {
        int val = bfi.read();
        baos = new ByteArrayOutputStream();

        while (val != -1) {
          baos.write((byte) val);
          val = bfi.read();
        }
      } finally {
        bfi.close();
      }

      insertInDB(name, baos.toByteArray());
    } catch (Exception ioe) {
      throw new RegistryException(ioe);
    }

  }

  /**
   * Remove an item from the Store.
   */
  public void removeItem(String key) throws RegistryException {

    // isInStore returns false for a null key, so null keys and absent keys are both ignored
    // without an exception.
    if (isInStore(key)) {
      if (null != key) {
        removeFromDB(key);
      }
    }
  }

  /**
   * Update an item in the store if the key is already in the store. If it is
   * not, then you are supposed to get an exception telling you that your entry
   * is not in the store.
   *
   * @param key
   *          of the item to be updated
   * @param newValue
   *          the byte array that is the new content of the item
   * @exception RegistryException
   *              if the item is not in the registry
   */
  public void updateItem(String key, byte[] newValue) throws RegistryException {
    // A missing or null key is rejected here, before any update is attempted.
    if (isInStore(key)) {
      updateDB(key, newValue);
    } else {
      throw new RegistryException(key + " is not in the registry store");
    }
  }

  /**
   * Update an item in the store from a local machine.
   *
   * @param name
   *          The key that uniquely identifies the XML object in the store.
   * @param localName
   *          The local file name of the resource.
   */
  public void updateItemFromLocal(String name, String localName)
      throws RegistryException {
    BufferedInputStream bfi;
    ByteArrayOutputStream baos;

    try {

      File f = new File(localName);

      if (!f.exists()) {
        throw new RegistryException(localName + " does not exist");
      }

      // The file check comes first, then the store check. Both failures are wrapped by the catch
      // below.
      if (!isInStore(name)) {
        throw new RegistryException(name + " item is not in the store.");
      }

      FileInputStream fis = new FileInputStream(f);
      bfi = new BufferedInputStream(fis);
      try {
        int val = bfi.read();
        baos = new ByteArrayOutputStream();

        while (val != -1) {
          baos.write((byte) val);
          val = bfi.read();
        }
      } finally {
        bfi.close();
      }

      updateDB(name, baos.toByteArray());
    } catch (Exception ioe) {
      throw new RegistryException(ioe);
    }
  }

  /**
   * Update an item in the store from a URL. Will update an item in the store
   * from a specified URL. Invoking this method assumes that the store contains
   * an XML object with the given name.
   *
   * @param name
   *          The key that uniquely idenitifies the XML object.
   * @param URL
   *          The URL to retrieve the XML object from.
   * @exception RegistryException
   *              Thrown if there is no XML object in the store for a given
   *              sysid, if a network disconnect occurs, or if an IO exception
   *              occurs when retrieving the resource.
   */
  public void updateItemFromURL(String name, String URL)
      throws RegistryException {
    URL url;
    BufferedInputStream bfi;
    ByteArrayOutputStream baos;

    // The missing-key check runs before the URL is opened, and its exception is not wrapped.
    if (!isInStore(name)) {
      throw new RegistryException(name + " item is not in the store.");
    }

    try {

      url = new URL(URL);
      bfi = new BufferedInputStream(url.openStream());
      try {
        int val = bfi.read();
        baos = new ByteArrayOutputStream();

        while (val != -1) {
          baos.write((byte) val);
          val = bfi.read();
        }
      } finally {
        bfi.close();
      }

      updateDB(name, baos.toByteArray());
    } catch (Exception ioe) {
      throw new RegistryException(ioe);
    }

  }

  /**
   * Get a previously stored item.
   *
   * @param key
   *          for the lookup.
   * @return the byte array associated with the key.
   */
  public synchronized byte[] getItem(String key) throws RegistryException {
    ResultSet rs;
    byte[] value = null;
    getConnection();

    // The result is null when the key is null or absent. isInStore has already confirmed a row
    // exists, which is why the result of rs.next is not checked.
    if ((isInStore(key)) && (null != key)) {

      try {

        m_getPstmt.setString(1, key);
        rs = m_getPstmt.executeQuery();
        rs.next();
        // The column label must match the CONTENT column selected by m_getPstmt.
        value = rs.getBytes("CONTENT");
        rs.close();

      } catch (SQLException e) {
        throw new RegistryException(e);
      }
    }

    return value;
  }

  /**
   * Checks to see if store has no items associated with it.
   * @return true if store is empty, false if not.
   */
  public synchronized boolean isEmpty() throws RegistryException {

    boolean empty = true;
    ResultSet rs;
    getConnection();

    try {

      rs = m_countPstmt.executeQuery();
      rs.next();

      // The count is read as text and trimmed before parsing. For example, " 0" parses to 0, which
      // means empty. A NumberFormatException from this parse is not caught here.
      if (!(Integer.parseInt((rs.getString(1)).trim()) == 0)) {
        empty = false;
      }
      rs.close();

    } catch (SQLException e) {
      throw new RegistryException(e);
    }

    return empty;
  }

  /**
   * Check to see if key is found in the store.
   */
  public synchronized boolean isInStore(String key) throws RegistryException {
    boolean found = false;
    ResultSet rs;
    getConnection();

    if (null != key) {
      try {

        m_keyCheckPstmt.setString(1, key);
        rs = m_keyCheckPstmt.executeQuery();

        // Any matching row sets found, so more than one row with the same key still yields true.
        while (rs.next()) {
          found = true;
        }
        rs.close();

      } catch (SQLException e) {
        throw new RegistryException(e);
      }
    }

    return found;
  }

  /**
   * Get an enumeration of keys in the Store.
   */
  public Enumeration keys() throws RegistryException {
    Vector v = getKeysFromStore();
    return v.elements();
  }

  /**
   * Deletes this store by dropping its table.
   */
  public synchronized void removeStore() throws RegistryException {
    // After the table is dropped, the prepared statements refer to a missing table until
    // createStore runs again.
    Connection conn = getConnection();

    try {

      conn.setAutoCommit(false);
      m_dropPstmt.executeUpdate();
      conn.commit();

    } catch(SQLException e) {
      throw new RegistryException(e);
    }
  }

  /** Clears the store by deleting all rows of the table */
  public synchronized void clearStore() throws RegistryException {
    Connection conn = getConnection();

    try {

      conn.setAutoCommit(false);
      m_deleteAllPstmt.executeUpdate();
      conn.commit();

    } catch (SQLException e) {
      throw new RegistryException(e);
    }
  }

  /**
   * Create an item store for this registry. A store contains items identified by
   * a unique key.
   */
  public void createStore() throws RegistryException {

    Connection conn = getConnection();

    try {

      // The DDL runs only when getTables finds no table named m_table. Whether that lookup matches
      // can depend on how the database stores the case of identifiers.
      DatabaseMetaData dbmd = conn.getMetaData();
      ResultSet result = dbmd.getTables(null, null, m_table,
          new String[] { "TABLE" });

      if (!result.next()) {
         PreparedStatement statement = conn.prepareStatement(m_DDL);
         statement.executeUpdate();
         statement.close();
      }
      result.close();

    } catch (SQLException e) {
      throw new RegistryException(e);
    }

  }

  /**
   * Set the store informations.
   * @param item The configuration parameters for the jdbc store.
   * @exception RegistryException if there is a jdbc exception.
   */
  public void setConfig(Node item) throws RegistryException {

    if (item == null) {
      throw new RegistryException("no configuration passed");
    }

    // Each attribute falls back to its current value, so calling setConfig again keeps earlier
    // settings for any attribute that is absent.
    m_driver = DomUtils.getAttributeValue(item, "driver", m_driver);
    m_url = DomUtils.getAttributeValue(item, "url", m_url);
    m_password = DomUtils.getAttributeValue(item, "password", m_password);
    m_table = DomUtils.getAttributeValue(item, "table-name", m_table);
    m_user = DomUtils.getAttributeValue(item, "user", m_user);
    m_DDL = DomUtils.getAttributeValue(item, "create-ddl", m_DDL);

    // table-name is not checked here, unlike the other parameters.
    if (m_driver == null) {
      throw new RegistryException("missing configuration parameters.driver");
    }
    if (m_url == null) {
      throw new RegistryException("missing configuration parameters.url");
    }
    if (m_password == null) {
      throw new RegistryException("missing configuration parameters.password");
    }
    if (m_user == null) {
      throw new RegistryException("missing configuration parameters.user");
    }
    if (m_DDL == null) {
      throw new RegistryException(
          "missing configuration parameters.create-ddl");
    }

    // createStore needs the connection fields, m_table and m_DDL, so it must run after all of them
    // are set.
    createStore();

  }

  /**
   * Start-up a JDBC form of the Registry.
   */
  public void startup() throws RegistryException {

    Connection conn = getConnection();

    try {

      // Every statement assumes the table has PUBLIC_ID and CONTENT columns, so the create-ddl
      // must define both.
      m_keysPstmt = conn.prepareStatement("SELECT PUBLIC_ID FROM " + m_table);

      m_insertPstmt = conn.prepareStatement("INSERT INTO " + m_table
          + " (PUBLIC_ID,CONTENT) VALUES (?,?)");

      m_deletePstmt = conn.prepareStatement("DELETE FROM " + m_table
          + " WHERE PUBLIC_ID = ?");

      m_updatePstmt = conn.prepareStatement("UPDATE " + m_table
          + " SET CONTENT = ? WHERE PUBLIC_ID =?");

      m_getPstmt = conn.prepareStatement("SELECT CONTENT FROM " + m_table
          + " WHERE PUBLIC_ID =?");

      m_countPstmt = conn.prepareStatement("SELECT count(PUBLIC_ID) FROM "
          + m_table);

      m_keyCheckPstmt = conn.prepareStatement("SELECT PUBLIC_ID FROM "
          + m_table + " WHERE PUBLIC_ID = ?");

      m_dropPstmt = conn.prepareStatement("DROP TABLE " + m_table);

      m_deleteAllPstmt  = conn.prepareStatement("DELETE FROM " + m_table);

    } catch (SQLException e) {
      throw new RegistryException(e);
    }
  }

  /**
   * Shutdown the store.
   */
  public void shutdown() throws RegistryException {
    // Closing the shared connection closes the prepared statements from startup too; the next
    // getConnection, as in startup, opens a new one.
    if (m_conn != null) {
      releaseConnection(m_conn);
      m_conn = null;
    }
  }
}
