/*
 * Drives MQeConfig end to end in child JVMs. Each test writes a properties file into a JUnit
 * temporary folder, with the server and client root folders inside it and a loopback port that was
 * free a moment earlier. It then starts MQeConfig with that file, a mode and a type. A Run thread
 * collects the child's merged output, so the test can wait for prompts, answer them with Enter,
 * and finally check the exit status and the text. The tests share no state beyond the rule's
 * folder, which is fresh for each test.
 */
package com.ibm.di.plugin.mqe.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs MQeConfig as its users do, in child JVMs, on a temporary folder and a free loopback port.
 */
public class MQeConfigTest {

    /**
     * The rule makes a new folder before each test and deletes it afterwards, so queue managers
     * and registries created by one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** One run of MQeConfig; its output is gathered as it comes. */
    private static class Run extends Thread {
        private final Process process;
        /**
         * The reader thread appends while await and exit read on the test thread, so a
         * synchronized StringBuffer is used.
         */
        private final StringBuffer out = new StringBuffer();

        Run(String... args) throws Exception {
            List<String> cmd = new ArrayList<String>();
            // Uses the JRE and class path of the test JVM, so the child loads MQeConfig and the
            // MQe classes just as the test does.
            cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            cmd.add("-cp");
            cmd.add(System.getProperty("java.class.path"));
            cmd.add(MQeConfig.class.getName());
            for (int i = 0; i < args.length; i++) {
                cmd.add(args[i]);
            }
            // Merging stderr into stdout leaves one stream to drain; the thread started below
            // reads it so the child cannot block on a full pipe.
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // As a daemon, a reader whose child never ends cannot keep the test JVM alive.
            setDaemon(true);
            start();
        }

        public void run() {
            try {
                InputStream in = process.getInputStream();
                // Reads until end of stream, which comes when the child exits; each byte becomes
                // one char without charset decoding.
                for (int c = in.read(); c >= 0; c = in.read()) {
                    out.append((char)c);
                }
            } catch (Exception e) {
                // A read failure is appended to the output, so a later failing assertion shows it.
                out.append(e);
            }
        }

        /** Waits for the text in the output. */
        void await(String text) throws Exception {
            // Polls every 50 ms for up to 30 seconds; on timeout the child is killed before the
            // test fails, so it does not outlive the test.
            long end = System.currentTimeMillis() + 30000;
            while (out.indexOf(text) < 0) {
                if (System.currentTimeMillis() > end) {
                    process.destroy();
                    fail("no '" + text + "' in: " + out);
                }
                Thread.sleep(50);
            }
        }

        /** Waits for the text in the output, then presses Enter. */
        void enterAfter(String text) throws Exception {
            await(text);
            // The child's stdin: one newline answers one Press Enter prompt, and flush sends it
            // through the pipe at once.
            OutputStream in = process.getOutputStream();
            in.write('\n');
            in.flush();
        }

        /** Waits for the end, checks the exit value and gives the output. */
        String exit(int exitValue) throws Exception {
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroy();
                fail("did not end: " + out);
            }
            // Joining lets the reader drain what the child printed before exiting, so the returned
            // text and the assertion message are complete.
            join(5000);
            assertEquals(out.toString(), exitValue, process.exitValue());
            return out.toString();
        }
    }

    /**
     * For runs that need no input: closing stdin at once makes any wait for Enter see end of
     * stream instead of hanging.
     */
    private static String run(int exitValue, String... args) throws Exception {
        Run run = new Run(args);
        run.process.getOutputStream().close();
        return run.exit(exitValue);
    }

    private Properties base() throws Exception {
        // Port 0 lets the OS pick a free loopback port; the socket is closed before returning so
        // MQeConfig can bind that port itself.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Properties properties = new Properties();
        properties.setProperty("serverIP", "127.0.0.1");
        properties.setProperty("communicationPort", String.valueOf(free.getLocalPort()));
        properties.setProperty("serverRootFolder", new File(tmp.getRoot(), "server").getPath());
        properties.setProperty("clientRootFolder", new File(tmp.getRoot(), "client").getPath());
        free.close();
        return properties;
    }

    /** Writes the base properties, with key set to value or left out when value is null. */
    private String write(String key, String value) throws Exception {
        // Starts from base so each file gets its own port and root folders; a null value tests a
        // missing property, an empty string an empty one.
        Properties properties = base();
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        File file = tmp.newFile();
        OutputStream out = new FileOutputStream(file);
        // store escapes what load needs, so a value such as ' 80' keeps its leading space when
        // MQeConfig reads it.
        properties.store(out, null);
        out.close();
        return file.getPath();
    }

    private static void assertHas(String text, String part) {
        assertTrue(text, text.indexOf(part) >= 0);
    }

    @Test
    public void createsServerAndClientAndTheClientsTestMessageReachesTheServer() throws Exception {
        String cfg = write("debug", "false");
        // mode and type compare without case
        assertHas(run(0, cfg, "Create", "SERVER"), "Server MQe configiguration successfully completed.");
        assertHas(run(0, cfg, "create", "client"), "Client MQe configiguration successfully completed.");

        Run server = new Run(cfg, "test", "server");
        // the server listens once it asks for Enter
        server.await("Press Enter to receive test message ...");
        // The client starts only after the server prompt; its first Enter sends the message and
        // its second closes the client.
        Run client = new Run(cfg, "test", "client");
        client.enterAfter("Press Enter to send test message ...");
        client.enterAfter("Press Enter to close ...");
        assertHas(client.exit(0), "Test message sent.");
        // The server's first Enter receives the message the client already sent, and its second
        // ends the run.
        server.enterAfter("Press Enter to receive test message ...");
        server.enterAfter("Press Enter to close ...");
        assertHas(server.exit(0), "Success: test MQe message successfully received.");

        // the server's admin queue refuses a second listener of the same name
        String again = run(0, cfg, "create", "server");
        // The exit status is still 0: a failed create is reported in the text, not by the exit
        // value.
        assertHas(again, "Error: Server MQe configiration failed; exception: java.lang.Exception: "
            + "'StorageListener' already exists");
    }

    @Test
    public void testWithoutCreateReportsTheFailure() throws Exception {
        String cfg = write("debug", "false");
        // Without a prior create, test mode fails on a missing file yet exits 0 and reports the
        // failure in its output.
        String server = run(0, cfg, "test", "server");
        assertHas(server, "Test failed.");
        assertHas(server, "Exception thrown: java.io.FileNotFoundException");
        assertHas(run(0, cfg, "test", "client"), "Test failed: Could not send test message.");
    }

    @Test
    public void argumentAndPropertyErrorsExitWithMinusOne() throws Exception {
        // No arguments prints the usage. An exit value of -1 reads back as 255 where the OS keeps
        // only the low eight bits of the status.
        assertHas(run(255), "MQeConfig usage:");
        // A path in the temporary folder that was never created serves as a missing configuration
        // file.
        assertHas(run(255, new File(tmp.getRoot(), "none").getPath(), "create", "server"),
            "Colud not load configuration file");
        String cfg = write("debug", "false");
        assertHas(run(255, cfg, "delete", "server"), "Invalid mode 'delete'.");
        assertHas(run(255, cfg, "create", "proxy"), "Invalid type 'proxy'.");
        // Each case below changes one property of a valid base, so the message can only name that
        // property.
        assertHas(run(255, write("communicationPort", null), "create", "server"),
            "Property 'communicationPort' is NULL or empty.");
        // The leading space survives store and load, and the value is refused as a number rather
        // than trimmed.
        assertHas(run(255, write("communicationPort", " 80"), "create", "server"),
            "Invalid numeric value for property 'communicationPort': ' 80'.");
        assertHas(run(255, write("serverIP", ""), "create", "client"), "Property 'serverIP' is NULL or empty.");
        assertHas(run(255, write("clientRootFolder", null), "test", "client"),
            "Client QueueManager root folder property 'clientRootFolder' not specified");
        assertHas(run(255, write("serverRootFolder", null), "test", "server"),
            "Server QueueManager root folder property 'serverRootFolder' not specified");
    }
}
