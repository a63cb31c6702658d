/*
 * Starts the backend stand-in (stubs/backend.py) on this machine for the start and the tests:
 * a fresh process with the seed state on the port that R.string.api_base names.
 */
package com.belvelin.stubs;

import java.io.File;
import java.net.Socket;

public class BackendStandIn {
    public static final int PORT = 18080;
    private static Process process;

    public static synchronized void start() throws Exception {
        if (process != null) { process.destroy(); process.waitFor(); }
        process = new ProcessBuilder("python3", new File("stubs/backend.py").getAbsolutePath(), "--port", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100; i++) {
            if (!process.isAlive()) throw new IllegalStateException("backend stand-in exited, see target/backend.log");
            try (Socket s = new Socket("127.0.0.1", PORT)) { return; } catch (Exception notYet) { Thread.sleep(100); }
        }
        throw new IllegalStateException("backend stand-in did not start");
    }

    /** Stops (true) or resumes (false) the stand-in's process: a request sent meanwhile waits for its answer. */
    public static synchronized void hold(boolean stop) throws Exception {
        new ProcessBuilder("kill", stop ? "-STOP" : "-CONT", String.valueOf(process.pid())).start().waitFor();
    }
}
