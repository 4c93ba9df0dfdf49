/*
 * Stand-in for a network label printer (raw TCP / JetDirect, port 9100), a device that can't be had here.
 * It listens on 127.0.0.1, accepts connections one after another and appends every byte it receives (the
 * TSPL jobs of print/NetworkPrinterHelper) to a file; it prints nothing and never answers.
 *
 * Run: mvn -q -o test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.ralbeto.stubs.StubPrinter -Dstub.port=9100 -Dstub.file=printer.out
 * (port and file: arguments, else the stub.port / stub.file system properties, else 9100 and printer.out).
 * In tests: StubPrinter p = new StubPrinter(file); int port = p.start(0); ... p.received(); p.stop();
 */
package com.ralbeto.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class StubPrinter {

    private final Path file;
    private ServerSocket server;

    public StubPrinter(Path file) {
        this.file = file;
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "stub-printer");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void stop() {
        try { server.close(); } catch (IOException ignored) {}
    }

    /** Everything received so far, one byte per character (TSPL is sent as ISO-8859-1). */
    public String received() throws IOException {
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1) : "";
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    synchronized (this) {
                        try (OutputStream out = Files.newOutputStream(file,
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                            out.write(buf, 0, n);
                        }
                    }
                }
            } catch (IOException ignored) {
                // a closed server or a dropped client: wait for the next connection
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "9100"));
        Path file = Paths.get(args.length > 1 ? args[1] : System.getProperty("stub.file", "printer.out"));
        new StubPrinter(file).start(port);
        System.out.println("Stand-in printer on 127.0.0.1:" + port + ", writing to " + file.toAbsolutePath());
        System.out.println("Ctrl+C stops it.");
        // The accept thread is a daemon: keep the JVM alive.
        try { Thread.currentThread().join(); } catch (InterruptedException ignored) {}
    }
}
