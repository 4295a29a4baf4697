package com.ibm.mqe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the MQe library's MQeQueueManager. A queue manager exists
 * once define has written its registry, a file named after it in the
 * folder that the Registry section's DirName gives. The registry holds its
 * connections, queues and listeners, which admin messages put to its
 * AdminQ create. A local queue keeps each message as a file in the folder
 * that its disk adapter names; a put to a remote queue goes over TCP to the
 * listener at the address of the connection to the owning manager.
 */
public class MQeQueueManager {

    private static final String ADMIN_QUEUE = "AdminQ";
    private static final String ADMIN_REPLY_QUEUE = "AdminReplyQ";
    private static final String DISK_ADAPTER = "com.ibm.mqe.adapters.MQeDiskFieldsAdapter:";

    /** The fields of an admin message that name its reply-to queue and its queue manager. */
    private static final String REPLY_TO_QUEUE = "\u00b5";
    private static final String REPLY_TO_QMGR = "\u00b6";

    private String name;
    private File registryFile;
    private MQeFields registry;
    private Vector listeners = new Vector();

    /**
     * Makes the queue manager that the QueueManager section names exist in
     * the registry that the Registry section names, with its admin queue and
     * admin reply queue keeping their messages under queueStore. A registry
     * already there is kept as it is.
     */
    public static void define(MQeFields sections, String queueStore) throws Exception {
        MQeQueueManager manager = new MQeQueueManager();
        manager.open(sections);
        if (manager.registryFile.exists()) {
            return;
        }
        manager.registry = new MQeFields();
        manager.registry.putFields(MQeAdminMsg.CONNECTIONS, new MQeFields());
        manager.registry.putFields(MQeAdminMsg.LISTENERS, new MQeFields());
        MQeFields queues = new MQeFields();
        manager.registry.putFields(MQeAdminMsg.QUEUES, queues);
        MQeFields store = new MQeFields();
        store.putAscii("qfd", DISK_ADAPTER + queueStore);
        queues.putFields(manager.name + "+" + ADMIN_QUEUE, store);
        queues.putFields(manager.name + "+" + ADMIN_REPLY_QUEUE, store);
        manager.registryFile.getParentFile().mkdirs();
        manager.save();
    }

    private void open(MQeFields sections) {
        name = sections.getFields("QueueManager").getAscii("Name");
        registryFile = new File(sections.getFields("Registry").getAscii("DirName"), name);
    }

    private void save() throws Exception {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(registryFile));
        out.writeObject(registry);
        out.close();
    }

    private static MQeFields read(File file) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return (MQeFields)in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * Starts the queue manager that the sections name, and its listeners.
     * @throws Exception when it was never defined or a listener cannot listen
     */
    public void activate(MQeFields sections) throws Exception {
        open(sections);
        if (!registryFile.isFile()) {
            throw new Exception("Queue manager '" + name + "' does not exist in registry "
                + registryFile.getParent());
        }
        registry = read(registryFile);
        MQeFields defined = registry.getFields(MQeAdminMsg.LISTENERS);
        Enumeration names = defined.fields();
        try {
            while (names.hasMoreElements()) {
                listen(defined.getFields((String)names.nextElement()));
            }
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    public String getName() {
        return name;
    }

    /** Stops the listeners. */
    public void close() throws Exception {
        for (int i = 0; i < listeners.size(); i++) {
            ((ServerSocket)listeners.elementAt(i)).close();
        }
        listeners.removeAllElements();
    }

    /** The registry entry of the queue that queueManager owns, or an exception. */
    private MQeFields queue(String queueManager, String queueName) throws Exception {
        MQeFields queues = registry.getFields(MQeAdminMsg.QUEUES);
        if (!queues.contains(queueManager + "+" + queueName)) {
            throw new Exception("Queue '" + queueManager + "+" + queueName + "' not found on "
                + name + ".");
        }
        return queues.getFields(queueManager + "+" + queueName);
    }

    /** The folder of the messages of one of this manager's own queues. */
    private File folder(String queueManager, String queueName) throws Exception {
        String adapter = queue(queueManager, queueName).getAscii("qfd");
        if (!queueManager.equals(name)) {
            throw new Exception("Queue '" + queueName + "' is not local to " + name + ".");
        }
        return new File(adapter.substring(adapter.indexOf(':') + 1), name + File.separator + queueName);
    }

    /**
     * Puts a message to a queue: a local one keeps it (its admin queue
     * carries out an admin message and answers it instead), a remote one
     * sends it to the owner's listener.
     */
    public void putMessage(String queueManager, String queueName, MQeFields msg,
        Object attribute, long confirmId) throws Exception {
        queue(queueManager, queueName);
        if (!queueManager.equals(name)) {
            send(queueManager, queueName, msg);
        } else if (queueName.equals(ADMIN_QUEUE) && msg instanceof MQeAdminMsg) {
            administer((MQeAdminMsg)msg);
        } else {
            File folder = folder(queueManager, queueName);
            folder.mkdirs();
            String id = String.valueOf(MQe.uniqueValue());
            File part = new File(folder, id + ".tmp");
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(part));
            out.writeObject(msg);
            out.close();
            if (!part.renameTo(new File(folder, id + ".msg"))) {
                throw new Exception("Could not store message in " + folder);
            }
        }
    }

    /**
     * Takes the first message on a local queue that holds every field of
     * match with the same value (any message when match is null), waiting
     * for one at most timeout milliseconds.
     * @return the message, or null when none came in time
     */
    public MQeFields waitForMessage(String queueManager, String queueName, MQeFields match,
        Object attribute, long confirmId, long timeout) throws Exception {
        File folder = folder(queueManager, queueName);
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            String[] files = folder.list();
            if (files != null) {
                Arrays.sort(files);
                for (int i = 0; i < files.length; i++) {
                    File file = new File(folder, files[i]);
                    if (files[i].endsWith(".msg")) {
                        MQeFields msg = read(file);
                        if (matches(msg, match) && file.delete()) {
                            return msg;
                        }
                    }
                }
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            Thread.sleep(50);
        }
    }

    private static boolean matches(MQeFields msg, MQeFields match) {
        if (match == null) {
            return true;
        }
        Enumeration names = match.fields();
        while (names.hasMoreElements()) {
            String field = (String)names.nextElement();
            if (!msg.contains(field)
                || !Arrays.deepEquals(new Object[] {msg.get(field)}, new Object[] {match.get(field)})) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the resource that an admin message asks for in the registry,
     * unless one of that name is there already, and puts the message back,
     * with its outcome, to its reply-to queue.
     */
    private synchronized void administer(MQeAdminMsg msg) throws Exception {
        String kind = msg.getAscii(MQeAdminMsg.KIND);
        String resource = msg.getAscii(MQeAdminMsg.NAME);
        MQeFields parameters = msg.getFields(MQeAdminMsg.PARAMETERS);
        MQeFields defined = registry.getFields(kind);
        int rc = 0;
        String reason = "";
        if (defined.contains(resource)) {
            rc = 1;
            reason = "'" + resource + "' already exists in " + kind + " of " + name + ".";
        } else {
            try {
                if (kind.equals(MQeAdminMsg.LISTENERS)) {
                    listen(parameters);
                }
                defined.putFields(resource, parameters);
                save();
            } catch (Exception e) {
                rc = 1;
                reason = "'" + resource + "' not created in " + kind + " of " + name + ": " + e;
            }
        }
        msg.putInt(MQeAdminMsg.RC, rc);
        msg.putAscii(MQeAdminMsg.REASON, reason);
        msg.putFields(MQeAdminMsg.ERRORS, new MQeFields());
        msg.putFields(MQeAdminMsg.OUTPUT, rc == 0 ? parameters : new MQeFields());
        if (msg.contains(REPLY_TO_QMGR)) {
            putMessage(msg.getAscii(REPLY_TO_QMGR), msg.getAscii(REPLY_TO_QUEUE), msg, null, 0L);
        }
    }

    /** Sends a message through the connection to its queue manager ("adapter:host:port"). */
    private void send(String queueManager, String queueName, MQeFields msg) throws Exception {
        MQeFields connections = registry.getFields(MQeAdminMsg.CONNECTIONS);
        if (!connections.contains(queueManager)) {
            throw new Exception("No connection to queue manager '" + queueManager + "' on " + name + ".");
        }
        String address = connections.getFields(queueManager).getFieldsArray("cads")[0].getAscii("cad");
        String host = address.substring(address.indexOf(':') + 1, address.lastIndexOf(':'));
        int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.setSoTimeout(30000);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeUTF(queueManager);
            out.writeUTF(queueName);
            out.writeObject(msg);
            out.flush();
            String error = new ObjectInputStream(socket.getInputStream()).readUTF();
            if (error.length() > 0) {
                throw new Exception(error);
            }
        } finally {
            socket.close();
        }
    }

    /** Listens on the listener's port until close, one connection at a time. */
    private void listen(MQeFields listener) throws Exception {
        final ServerSocket server = new ServerSocket(listener.getInt("port"));
        final int timeout = (int)listener.getLong("timeout");
        listeners.addElement(server);
        Thread thread = new Thread("Listener " + name + ":" + server.getLocalPort()) {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        try {
                            socket.setSoTimeout(timeout);
                            receive(socket);
                        } finally {
                            socket.close();
                        }
                    } catch (Exception e) {
                        // closed, or a connection broken off: the next one is taken
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** Puts the message that came in on a connection, and answers "" or what went wrong. */
    private void receive(Socket socket) throws Exception {
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
        String queueManager = in.readUTF();
        String queueName = in.readUTF();
        String error = "";
        try {
            putMessage(queueManager, queueName, (MQeFields)in.readObject(), null, 0L);
        } catch (Exception e) {
            error = e.toString();
        }
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.writeUTF(error);
        out.flush();
    }
}
