/*
 * Starts the password synchronization Proxy in a child JVM with system properties for the
 * synchronizer class, its store file, the port, the log file and debug. It then talks to the proxy
 * over a socket in a binary format: five header bytes whose third is the opcode, three bytes
 * starting with the password count, then the DN and each password as UTF-8 ended by two zero
 * bytes. Each answered request returns one byte, checked together with what the example
 * synchronizer wrote to its properties store. The tests stop the proxy with StopProxy and check
 * its exit code and log.
 */
package com.ibm.di.plugin.pwsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the proxy as its users start it, in a child JVM, with the example
 * synchronizer of stubs/, sends it requests in its wire format and stops it
 * with StopProxy.
 */
public class ProxyTest {

    /**
     * Judging by the asserts below, this synchronizer keeps each DN's passwords in the store file
     * joined by newlines and removes the key when no password is left.
     */
    private static final String SYNC_CLASS = "example.pwsync.FilePasswordSynchronizer";
    /**
     * The DN holds a non-ASCII letter, so the DN and the store key only match if strings travel as
     * UTF-8 without loss.
     */
    private static final String DN = "cn=J\u00fcrgen,o=test";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The fields below are set by start and read by connect, request, log and stored, so each test
     * must call start first.
     */
    private File log;
    private File store;
    private int port;

    private Process start(String syncClass, boolean withStore, String... extra) throws Exception {
        log = new File(tmp.getRoot(), "proxy.log");
        store = new File(tmp.getRoot(), "store.properties");
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        // A null class leaves syncClass unset and withStore false leaves syncStore unset; the
        // start error test relies on both.
        if (syncClass != null) {
            cmd.add("-DsyncClass=" + syncClass);
        }
        if (withStore) {
            cmd.add("-DsyncStore=" + store);
        }
        cmd.add("-DserverPort=" + port);
        cmd.add("-DjavaLogFile=" + log);
        cmd.add("-Ddebug=true");
        // The extra options go before the class name, so the JVM reads them as options rather than
        // as program arguments.
        for (int i = 0; i < extra.length; i++) {
            cmd.add(extra[i]);
        }
        cmd.add(Proxy.class.getName());
        // Output goes to a file rather than a pipe, so the child never blocks on a pipe nobody
        // reads.
        return new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(new File(tmp.getRoot(), "proxy.out")).start();
    }

    private Socket connect(Process proxy) throws Exception {
        // Retries every 100 ms for about ten seconds while the child lives; a ConnectException
        // only means the proxy is not listening yet. If the child dies or time runs out, the error
        // carries the log.
        for (int i = 0; i < 100 && proxy.isAlive(); i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("proxy not listening; log: " + log());
    }

    private static void header(OutputStream out, int opCode) throws Exception {
        // The opcode is the third of five bytes; the other four are sent as zero.
        out.write(new byte[] {0, 0, (byte)opCode, 0, 0});
    }

    private static void string(OutputStream out, String s) throws Exception {
        out.write(s.getBytes("UTF-8"));
        // Two zero bytes end a string; the test of a missing second zero shows that the proxy
        // closes the connection without it.
        out.write(new byte[] {0, 0});
    }

    private static int request(Socket s, int opCode, String... passwords) throws Exception {
        OutputStream out = s.getOutputStream();
        header(out, opCode);
        // Only the low eight bits of the password count are sent, followed by two zero bytes.
        out.write(new byte[] {(byte)passwords.length, 0, 0});
        string(out, DN);
        for (int i = 0; i < passwords.length; i++) {
            string(out, passwords[i]);
        }
        out.flush();
        // The one-byte reply is 1 or 0; -1 means the proxy closed the connection instead.
        return s.getInputStream().read();
    }

    private String stored() throws Exception {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(store);
        p.load(in);
        in.close();
        // null once the synchronizer has removed the DN's key.
        return p.getProperty(DN);
    }

    private String log() throws Exception {
        // Gives empty text when the proxy never created its log, so failure messages can still be
        // built.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }

    private void assertExits(Process p, int code) throws Exception {
        // An exit of -1 from the proxy reads as 255 where the OS keeps only the low eight bits.
        assertTrue("process did not exit", p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(code, p.exitValue());
    }

    @Test
    public void servesEachRequestAndStopsOnStopProxy() throws Exception {
        Process proxy = start(SYNC_CLASS, true);
        Socket s = connect(proxy);
        // it listens on the loopback address only, not on the machine's other addresses
        try {
            new Socket("127.0.0.2", port).close();
            fail("the proxy answered on 127.0.0.2");
        } catch (ConnectException e) {
        }
        assertEquals(1, request(s, 1));
        // Opcode 2 replaces the stored values, so the store holds exactly these two, in order.
        assertEquals(1, request(s, 2, "old", "sec\u00e9ret"));
        assertEquals("old\nsec\u00e9ret", stored());
        // Opcode 3 adds: 'third' is appended, and 'old', already present, is not stored twice.
        assertEquals(1, request(s, 3, "third", "old"));
        assertEquals("old\nsec\u00e9ret\nthird", stored());
        assertEquals(1, request(s, 4, "old"));
        assertEquals("sec\u00e9ret\nthird", stored());
        // the synchronizer's refusal comes back as 0
        assertEquals(0, request(s, 4, "unknown"));
        // Opcode 4 with no passwords clears the entry, so the key is gone from the store.
        assertEquals(1, request(s, 4));
        assertEquals(null, stored());

        // opcodes 0 and unknown ones get no answer, only a log line
        header(s.getOutputStream(), 0);
        // A bare header is a whole message for these opcodes: the next full request on the same
        // socket still lines up and returns 1.
        header(s.getOutputStream(), 99);
        assertEquals(1, request(s, 1));
        String text = log();
        assertTrue(text, text.contains("INVALID OPCODE: 0"));
        assertTrue(text, text.contains("INVALID OPCODE: 99"));

        // With a port and host, StopProxy reaches the proxy, which then exits with 0 and logs the
        // request.
        StopProxy.main(new String[] {String.valueOf(port), "127.0.0.1"});
        assertExits(proxy, 0);
        assertTrue(log().contains("Proxy Stop Requested"));
        s.close();
    }

    @Test
    public void stringWithoutSecondZeroEndsTheConnection() throws Exception {
        Process proxy = start(SYNC_CLASS, true);
        Socket s = connect(proxy);
        OutputStream out = s.getOutputStream();
        header(out, 2);
        // The count is 1, then the DN 'cn' is followed by one zero byte and 'x' where the second
        // zero should be.
        out.write(new byte[] {1, 0, 0, 'c', 'n', 0, 'x'});
        out.flush();
        assertEquals(-1, s.getInputStream().read());
        assertTrue(log().contains("Invalid password sync string data."));
        assertEquals(false, store.exists());
        StopProxy.main(new String[] {String.valueOf(port)});
        assertExits(proxy, 0);
    }

    @Test
    public void startErrorsAreLoggedAndEndTheProgram() throws Exception {
        // Each start error ends with 255; the log is deleted after each check so the next one
        // reads only its own run's lines.
        assertExits(start(null, true), 255);
        assertTrue(log().contains("Synchronization class not specified."));
        assertTrue(log.delete());

        assertExits(start("example.pwsync.NoSuchSynchronizer", true), 255);
        assertTrue(log().contains("Error while creating Synchronizer: java.lang.ClassNotFoundException"));
        assertTrue(log.delete());

        // Without syncStore, initializing the example synchronizer fails.
        assertExits(start(SYNC_CLASS, false), 255);
        assertTrue(log().contains("Error while initializing Synchronizer"));
    }

    @Test
    public void stopProxyShowsUsageOrThatNoProxyAnswers() throws Exception {
        // The usage case runs StopProxy in this JVM, so System.out is swapped for a buffer and
        // restored in finally.
        PrintStream saved = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try {
            StopProxy.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        assertTrue(text.toString().contains("StopProxy <port> [hostIP]"));

        // A port that was free a moment ago has no proxy behind it; StopProxy runs in a child JVM,
        // prints that it could not connect to its default host, and still exits 0.
        ServerSocket free = new ServerSocket(0);
        String freePort = String.valueOf(free.getLocalPort());
        free.close();
        Process stop = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), StopProxy.class.getName(), freePort)
            .redirectErrorStream(true).start();
        InputStream in = stop.getInputStream();
        // Reading all output before waitFor drains the pipe, so the child cannot block on it.
        String out = new String(in.readAllBytes(), "UTF-8");
        assertExits(stop, 0);
        assertTrue(out, out.contains("Could not connect to 127.0.0.1:" + freePort));
    }
}
