/*
 * STAND-IN for one stream of one CDN node of the live service, part of LiveService: a TCP port
 * on loopback that writes its video size as a line "WIDTHxHEIGHT", then bytes, to each player
 * that connects, until the player or the node closes the connection. While it is silent it
 * takes connections and sends nothing on them. It is no real video.
 */
package livestub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class StreamEndpoint {
    private static final int CHUNK = 4096;
    private static final int CHUNK_INTERVAL_MS = 40;

    private final ServerSocket server;
    private final byte[] sizeLine;
    private final List<Socket> streams = new CopyOnWriteArrayList<>();
    private boolean silent;

    StreamEndpoint(int width, int height) throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        sizeLine = (width + "x" + height + "\n").getBytes(StandardCharsets.US_ASCII);
        daemon(this::accept);
    }

    int port() {
        return server.getLocalPort();
    }

    int openStreams() {
        return streams.size();
    }

    void closeStreams() {
        for (Socket stream : streams) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    synchronized void silence(boolean silent) {
        this.silent = silent;
        notifyAll();
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        closeStreams();
        silence(false);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket stream = server.accept();
                streams.add(stream);
                daemon(() -> play(stream));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void play(Socket stream) {
        byte[] chunk = new byte[CHUNK];
        try (Socket s = stream; OutputStream out = s.getOutputStream()) {
            synchronized (this) {
                while (silent) {
                    wait();
                }
            }
            out.write(sizeLine);
            while (true) {
                out.write(chunk);
                out.flush();
                Thread.sleep(CHUNK_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            streams.remove(stream);
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stream-endpoint");
        thread.setDaemon(true);
        thread.start();
    }
}
