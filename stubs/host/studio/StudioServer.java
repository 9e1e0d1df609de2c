/*
 * Stand-in for the studio's servers, which can't be had here: on 127.0.0.1 port 80 it serves the
 * live stream (url_streaming's path) and takes the message form's posts. stubs/hosts points the
 * app's host names here. Start it from the project's root: java stubs/host/studio/StudioServer.java
 */
package studio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class StudioServer {

    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};

    /** The forms posted, in order. */
    public final BlockingQueue<Map<String, String>> messages = new LinkedBlockingQueue<>();
    private final byte[] tone;
    private final HttpServer http;

    public StudioServer() throws IOException {
        tone = Files.readAllBytes(Paths.get("stubs/tone.aac"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/live.aac", this::stream);
        http.createContext("/app_mensaje.php", this::message);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Sends the ADTS tone again and again, each frame when its audio is due, until the client leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/aac");
        exchange.sendResponseHeaders(200, 0);
        long frameMicros = 1024L * 1000000 / RATES[(tone[2] >> 2) & 0xF];
        long start = System.nanoTime(), sent = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                for (int at = 0; at < tone.length; ) {
                    int length = (tone[at + 3] & 3) << 11 | (tone[at + 4] & 0xFF) << 3 | (tone[at + 5] & 0xFF) >> 5;
                    out.write(tone, at, length);
                    out.flush();
                    at += length;
                    sent += frameMicros;
                    long ahead = sent / 1000 - (System.nanoTime() - start) / 1000000;
                    if (ahead > 0) {
                        Thread.sleep(ahead);
                    }
                }
            }
        } catch (IOException | InterruptedException left) {
            // the client closed the stream, or the server stops
        }
    }

    /** Reads the URL-encoded form in the charset that its Content-Type names (HTTP's ISO-8859-1 when none), prints n, m and c, and answers 200. */
    private void message(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("charset=");
        Charset charset = at < 0 ? StandardCharsets.ISO_8859_1 : Charset.forName(type.substring(at + 8).split(";")[0].trim());
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], charset), URLDecoder.decode(field[1], charset));
            }
        }
        System.out.println("mensaje: n=" + form.get("n") + " m=" + form.get("m") + " c=" + form.get("c"));
        messages.add(form);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new StudioServer();
        System.out.println("Studio stand-in on http://127.0.0.1:80: /live.aac and /app_mensaje.php");
    }
}
