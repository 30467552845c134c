/*
 * Runs a local HTTP server on the loopback address that answers the app's REST paths from files in
 * stubs/backend/data and writes incoming bodies under a received folder. routes maps each path to
 * a handler wrapped by logged, which appends the request line to requests.log and turns exceptions
 * into 500. Consumer checks, submissions and assistor uploads answer with codes whose texts come
 * from responses.json. presubmission creates the folder that upload and postsubmission later
 * check. The static data and received paths are set by start, which must run before any request.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's REST backend (api/MissingInformationApi), which cannot be had here: a plain HTTP
 * server on this machine that answers the app's calls from the data files in stubs/backend/data and keeps
 * everything it receives in a folder of its own, readable back through GET /received/...
 *
 * Start: {@code mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer -Dbackend.port=8080}
 * (0 = a free port), or {@link #start(int)} from a test.
 * Setting (system property): backend.received (folder for what arrives, default a new temporary folder).
 */
public final class BackendServer {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Path data;
    private static Path received;

    private BackendServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = start(Integer.getInteger("backend.port", 8080));
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/ (data " + data + ", received " + received + ")");
    }

    /** Starts a server on the loopback address; port 0 takes a free port. Returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        data = Paths.get("stubs/backend/data").toAbsolutePath();
        received = System.getProperty("backend.received") != null
                ? Files.createDirectories(Paths.get(System.getProperty("backend.received")))
                : Files.createTempDirectory("backend-received");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        routes(server);
        server.start();
        return server.getAddress().getPort();
    }

    /** Every path the server answers: further handlers are registered here, one line each. */
    private static void routes(HttpServer server) {
        server.createContext("/configuration", logged(BackendServer::configuration));
        server.createContext("/reference/", logged(BackendServer::reference));
        server.createContext("/consumer", logged(BackendServer::consumer));
        server.createContext("/submission", logged(BackendServer::submission));
        server.createContext("/presubmission", logged(BackendServer::presubmission));
        server.createContext("/upload/", logged(BackendServer::upload));
        server.createContext("/postsubmission", logged(BackendServer::postsubmission));
        AnalyticsEndpoints.register(server, data, received);
        server.createContext("/received", BackendServer::receivedFiles);
    }

    // GET /configuration: {"configProperties":[{"configKey","configValue"}]} from data/configuration.json
    private static void configuration(HttpExchange exchange) throws IOException {
        Map<String, String> settings = GSON.fromJson(readData("configuration.json"),
                new TypeToken<LinkedHashMap<String, String>>() { }.getType());
        List<Map<String, String>> properties = new ArrayList<>();
        settings.forEach((key, value) -> {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("configKey", key);
            entry.put("configValue", value);
            properties.add(entry);
        });
        sendJson(exchange, 200, Map.of("configProperties", properties));
    }

    // GET /reference/{language}: document types, display texts and FAQs from data/reference-{language}.json
    private static void reference(HttpExchange exchange) throws IOException {
        String language = exchange.getRequestURI().getPath().substring("/reference/".length());
        Path file = data.resolve("reference-" + language + ".json");
        if (!language.matches("[a-z]{2}") || !Files.exists(file)) {
            sendJson(exchange, 404, Map.of("message", "unknown language " + language));
            return;
        }
        send(exchange, 200, "application/json", Files.readAllBytes(file));
    }

    // POST /consumer: the posted person checked against data/consumers.json
    private static void consumer(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        store("consumer/" + UUID.randomUUID() + ".json", body);
        JsonObject person = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        List<JsonObject> consumers = GSON.fromJson(readData("consumers.json"), new TypeToken<List<JsonObject>>() { }.getType());
        List<String> given = Stream.of("dob", "ssn", "accountId", "hixId", "medicaidId")
                .filter(key -> !field(person, key).isEmpty()).collect(Collectors.toList());
        List<JsonObject> matches = consumers.stream()
                .filter(c -> field(c, "firstName").equals(field(person, "firstName"))
                        && field(c, "lastName").equals(field(person, "lastName"))
                        && given.stream().allMatch(key -> field(c, key).equals(field(person, key))))
                .collect(Collectors.toList());
        int code = given.isEmpty() || matches.isEmpty() ? 300200
                : matches.size() == 1 ? 300100
                : given.contains("accountId") ? 300200 : 300300;
        if (!exchange.getRequestHeaders().containsKey("Cookie")) {
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/; HttpOnly");
        }
        Map<String, Object> reply = response(code);
        if (code == 300100) {
            reply.put("person", matches.get(0));
        }
        sendJson(exchange, 200, reply);
    }

    // POST /submission (multipart): part submissionData plus one encrypted photo per part "images"
    private static void submission(HttpExchange exchange) throws IOException {
        String id = UUID.randomUUID().toString();
        boolean hasData = false;
        boolean photosRead = true;
        List<Part> parts = Part.read(exchange);
        for (int i = 0; i < parts.size(); i++) {
            Part part = parts.get(i);
            if (part.name.equals("submissionData")) {
                store("submission/" + id + "/submissionData.json", part.body);
                hasData = JsonParser.parseString(new String(part.body, StandardCharsets.UTF_8)).isJsonObject();
            } else if (part.name.equals("images")) {
                byte[] photo = decrypt(part.body);
                String name = part.fileName.isEmpty() ? "photo-" + i + ".jpg" : part.fileName;
                store("submission/" + id + "/" + name + (photo == null ? ".undecryptable" : ""), photo == null ? part.body : photo);
                photosRead &= photo != null;
            }
        }
        sendJson(exchange, 200, response(hasData && photosRead ? 400100 : 400200));
    }

    // GET /presubmission: a new submission id and the URL on this server that takes its zip
    private static void presubmission(HttpExchange exchange) throws IOException {
        String id = UUID.randomUUID().toString();
        Files.createDirectories(received.resolve("presubmission/" + id));
        String host = exchange.getRequestHeaders().getFirst("Host");
        sendJson(exchange, 200, Map.of("submissionId", id, "url", "http://" + host + "/upload/" + id));
    }

    // PUT /upload/{submissionId}: the zip of an assistor's submission
    private static void upload(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/upload/".length());
        if (!exchange.getRequestMethod().equals("PUT") || !Files.isDirectory(received.resolve("presubmission/" + id))) {
            send(exchange, 404, "text/plain", "no such upload".getBytes(StandardCharsets.UTF_8));
            return;
        }
        store("presubmission/" + id + "/upload.zip", exchange.getRequestBody().readAllBytes());
        send(exchange, 200, "text/plain", new byte[0]);
    }

    // POST /postsubmission (multipart part assistorSubmissionData): 700100 once that submission's zip arrived
    private static void postsubmission(HttpExchange exchange) throws IOException {
        String id = "";
        byte[] submissionData = null;
        for (Part part : Part.read(exchange)) {
            if (part.name.equals("assistorSubmissionData")) {
                submissionData = part.body;
                id = text(JsonParser.parseString(new String(part.body, StandardCharsets.UTF_8)).getAsJsonObject(), "submissionId");
            }
        }
        boolean zipArrived = !id.isEmpty() && Files.exists(received.resolve("presubmission/" + id + "/upload.zip"));
        if (submissionData != null) {
            store((zipArrived ? "presubmission/" + id : "postsubmission/" + UUID.randomUUID()) + "/assistorSubmissionData.json", submissionData);
        }
        Map<String, Object> reply = response(zipArrived ? 700100 : 700200);
        reply.put("responseCode", String.valueOf(reply.get("responseCode")));
        reply.put("submissionId", id);
        sendJson(exchange, 200, reply);
    }

    // GET /received: the list of stored files; GET /received/{path}: one of them
    private static void receivedFiles(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/received/?", "");
        Path file = received.resolve(path).normalize();
        if (path.isEmpty()) {
            try (Stream<Path> files = Files.walk(received)) {
                sendJson(exchange, 200, files.filter(Files::isRegularFile)
                        .map(f -> received.relativize(f).toString().replace('\\', '/')).sorted().collect(Collectors.toList()));
            }
        } else if (file.startsWith(received) && Files.isRegularFile(file)) {
            send(exchange, 200, path.endsWith(".json") ? "application/json" : "application/octet-stream", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "not received".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One photo as ImageEncryptor writes it: RSA/ECB/PKCS1 block with the AES key, 16-byte IV, AES/CBC. */
    private static byte[] decrypt(byte[] encrypted) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Files.readAllBytes(data.resolve("photo-encryption-private-key.der"))));
            int keyBlock = (((RSAPrivateKey) key).getModulus().bitLength() + 7) / 8;
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            byte[] aesKey = rsa.doFinal(encrypted, 0, keyBlock);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(encrypted, keyBlock, keyBlock + 16)));
            return aes.doFinal(encrypted, keyBlock + 16, encrypted.length - keyBlock - 16);
        } catch (Exception e) {
            return null;
        }
    }

    /** DefaultResponse fields for a code, with its description and message keys from data/responses.json. */
    private static Map<String, Object> response(int code) throws IOException {
        Map<String, Map<String, String>> texts = GSON.fromJson(readData("responses.json"),
                new TypeToken<Map<String, Map<String, String>>>() { }.getType());
        Map<String, Object> reply = new LinkedHashMap<>(texts.getOrDefault(String.valueOf(code), Map.of()));
        reply.put("responseCode", code);
        return reply;
    }

    /** A person's field as compared: trimmed, upper case, a date cut to yyyy-MM-dd; "" when absent. */
    private static String field(JsonObject person, String key) {
        String value = text(person, key).toUpperCase(Locale.ROOT);
        return key.equals("dob") && value.length() > 10 ? value.substring(0, 10) : value;
    }

    private static String text(JsonObject object, String key) {
        return !object.has(key) || object.get(key).isJsonNull() ? "" : object.get(key).getAsString().trim();
    }

    private static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    private static void store(String path, byte[] content) throws IOException {
        Path file = received.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    /** Wraps a handler: the request line goes to requests.log and a failure answers 500. */
    private static HttpHandler logged(HttpHandler handler) {
        return exchange -> {
            try {
                synchronized (BackendServer.class) {
                    Files.write(received.resolve("requests.log"),
                            (exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        };
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        String name = "";
        String fileName = "";
        byte[] body;

        static List<Part> read(HttpExchange exchange) throws IOException {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            byte[] delimiter = ("\r\n--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
            byte[] all;
            try (InputStream in = exchange.getRequestBody()) {
                all = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), in.readAllBytes());
            }
            List<Part> parts = new ArrayList<>();
            int start = indexOf(all, delimiter, 0);
            while (start >= 0) {
                int from = start + delimiter.length;
                int next = indexOf(all, delimiter, from);
                int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
                if (next < 0 || headersEnd < 0 || headersEnd > next) {
                    break;
                }
                Part part = new Part();
                for (String header : new String(all, from, headersEnd - from, StandardCharsets.UTF_8).split("\r\n")) {
                    if (header.toLowerCase(Locale.ROOT).startsWith("content-disposition")) {
                        part.name = header.replaceFirst(".*[; ]name=\"([^\"]*)\".*", "$1");
                        part.fileName = header.contains("filename=")
                                ? Paths.get(header.replaceFirst(".*filename=\"([^\"]*)\".*", "$1")).getFileName().toString() : "";
                    }
                }
                part.body = Arrays.copyOfRange(all, headersEnd + 4, next);
                parts.add(part);
                start = next;
            }
            return parts;
        }

        private static byte[] concat(byte[] a, byte[] b) {
            byte[] both = Arrays.copyOf(a, a.length + b.length);
            System.arraycopy(b, 0, both, a.length, b.length);
            return both;
        }

        private static int indexOf(byte[] all, byte[] wanted, int from) {
            outer:
            for (int i = from; i <= all.length - wanted.length; i++) {
                for (int j = 0; j < wanted.length; j++) {
                    if (all[i + j] != wanted[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
