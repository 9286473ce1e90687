/*
 * Stand-in for the ad server and the country-code hosts (ad services, not rebuilt). It answers
 * every request from a folder of answer files that the user writes:
 * - a path naming a file in the folder (a plugin archive, a resource) gets that file;
 * - any other path gets "<first path segment>.json" ("/ad_config/..." gets ad_config.json), as
 *   plain text; a file holding one JSON string gets the string itself. The answers that the SDK
 *   decodes (ad_config, bidding, abtest) are encoded with UpDecode first;
 * - a path with no answer file gets a 500.
 * It keeps each request it got, with its body decoded where it was encoded. The SDK reaches it
 * through the JVM's http.proxyHost/http.proxyPort (useAsProxy), so its fixed hosts stay as they are.
 * Run alone: java -cp target/classes com.up.ads.stub.StandInServer ANSWER_DIR [PORT]
 */
package com.up.ads.stub;

import com.sm.up.decode.UpDecode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StandInServer {
    private static final List<String> ENCODED = Arrays.asList("ad_config", "bidding", "abtest");

    private final File answers;
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private boolean verbose;

    public StandInServer(File answers, int port) throws IOException {
        this.answers = answers;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        server.verbose = true;
        server.start();
        System.out.println("stand-in ad server on 127.0.0.1:" + server.getPort() + ", answers from " + args[0]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Sends this JVM's plain-HTTP requests to this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    /** Each request so far, as "METHOD host/path?query body". */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String decoded = body.isEmpty() ? null : UpDecode.decodeTextForString(body, null);
        if (decoded != null && decoded.chars().allMatch(c -> c >= 0x20 && c != 0xFFFD)) {
            body = decoded;
        }
        String request = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path
                + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        requests.add(request);
        if (verbose) {
            System.out.println(request);
        }

        byte[] answer = null;
        File file = new File(answers, path);
        String segment = path.replaceAll("^/+", "").split("/")[0];
        File json = new File(answers, segment + ".json");
        if (file.isFile()) {
            answer = Files.readAllBytes(file.toPath());
        } else if (!segment.isEmpty() && json.isFile()) {
            String text = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8).trim();
            if (text.startsWith("\"") && text.endsWith("\"")) {
                text = text.substring(1, text.length() - 1);
            }
            if (ENCODED.contains(segment)) {
                text = UpDecode.encodeTextForString(text, null);
            }
            answer = text.getBytes(StandardCharsets.UTF_8);
        }
        int status = answer == null ? 500 : 200;
        if (answer == null) {
            answer = ("no answer file for " + path).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
