package stubs.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Starts the host once per test run as the README does, with the shipped settings on free ports,
 * and posts to it.
 */
public class HostFixture {

    public static final String TENANT = "demo";

    private static final ObjectMapper mapper = new ObjectMapper();
    private static final HttpClient client = HttpClient.newHttpClient();
    private static String base;

    public record Answer(int status, JsonNode body) {
    }

    public static synchronized String start() throws Exception {
        if (base == null) {
            ObjectNode settings;
            try (InputStream in = Host.class.getResourceAsStream("/deployment.json")) {
                settings = (ObjectNode) mapper.readTree(in);
            }
            int port = freePort();
            ((ObjectNode) settings.get("http")).put("port", port);
            ((ObjectNode) settings.get("mongo")).put("port", freePort());
            File file = File.createTempFile("deployment", ".json");
            file.deleteOnExit();
            mapper.writeValue(file, settings);
            Host.main(new String[] { file.getPath() });
            base = "http://127.0.0.1:" + port;
        }
        return base;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static Answer post(String path, String body) throws Exception {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(start() + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        return new Answer(response.statusCode(), response.body().isEmpty() ? null : mapper.readTree(response.body()));
    }

    public static Answer adapter(String name, String get, String body) throws Exception {
        return post("/navajo/adapter/" + name + "?tenant=" + TENANT + "&get=" + get, body);
    }
}
