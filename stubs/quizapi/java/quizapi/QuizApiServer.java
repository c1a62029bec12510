/*
 * Small working replacement for the quiz app's web API, whose real server cannot be had here.
 * It answers the same /v1/... requests the app sends (devices, questions, answered questions,
 * games, reported questions, highscores) from its own in-memory state and from the question file
 * /quizapi/questions.json on the class path, and serves the placeholder PNGs under /images/.
 * JDK HttpServer plus Gson; binds 127.0.0.1 only.
 */
package quizapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QuizApiServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final List<String> KINDS = Arrays.asList("answeredQuestions", "games", "reportedQuestions");
    private static final List<String> ROUTES = Arrays.asList("POST /v1/devices", "GET /v1/questions",
            "POST /v1/answeredQuestions", "POST /v1/games", "POST /v1/reportedQuestions",
            "GET /v1/highscores", "POST /v1/highscores");

    private final List<Question> questions;
    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, String> tokens = new HashMap<>();
    private final Map<String, List<JsonObject>> recorded = new HashMap<>();
    private final List<Highscore> highscores = new ArrayList<>();
    private volatile boolean serveImages = true;

    private QuizApiServer(int port) throws IOException {
        questions = loadQuestions();
        for (String kind : KINDS) {
            recorded.put(kind, new ArrayList<>());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
    }

    public static QuizApiServer start(int port) throws IOException {
        return new QuizApiServer(port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // The server's threads are not daemons, so the process runs until it is killed.
        System.out.println(start(port).getUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<JsonObject> getRecorded(String kind) {
        if (!recorded.containsKey(kind)) {
            throw new IllegalArgumentException("Unknown kind: " + kind);
        }
        return new ArrayList<>(recorded.get(kind));
    }

    public void setServeImages(boolean serve) {
        serveImages = serve;
    }

    private static List<Question> loadQuestions() throws IOException {
        InputStream in = QuizApiServer.class.getResourceAsStream("/quizapi/questions.json");
        if (in == null) {
            throw new IOException("/quizapi/questions.json is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return Arrays.asList(GSON.fromJson(reader, Question[].class));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String route = exchange.getRequestMethod() + " " + path;
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (route.startsWith("GET /images/")) {
                byte[] png = loadImage(path.substring("/images/".length()));
                send(exchange, png == null ? 404 : 200, "image/png", png);
            } else if (ROUTES.contains(route)) {
                String rawQuery = exchange.getRequestURI().getRawQuery();
                JsonObject answer = answer(route, rawQuery, new String(body, StandardCharsets.UTF_8));
                send(exchange, 200, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, null, null);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private byte[] loadImage(String name) throws IOException {
        if (!serveImages || !name.matches("[A-Za-z0-9_-]+\\.png")) {
            return null;
        }
        try (InputStream in = QuizApiServer.class.getResourceAsStream("/quizapi/images/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private synchronized JsonObject answer(String route, String rawQuery, String body) {
        try {
            Map<String, String> query = parseQuery(rawQuery);
            if (route.equals("POST /v1/devices")) {
                return reply("SUCCESS", registerDevice(body));
            }
            Integer deviceId = authorise(query);
            if (deviceId == null) {
                return error("401");
            }
            switch (route) {
                case "GET /v1/questions":
                    return reply("SUCCESS", drawQuestions(query));
                case "GET /v1/highscores":
                    return reply("SUCCESS", listHighscores(query));
                case "POST /v1/highscores":
                    return reply("SUCCESS", submitHighscore(deviceId, parseObject(body)));
                default:
                    JsonObject posted = parseObject(body);
                    posted.addProperty("deviceId", deviceId);
                    recorded.get(route.substring("POST /v1/".length())).add(posted);
                    return reply("SUCCESS", JsonNull.INSTANCE);
            }
        } catch (IllegalArgumentException | JsonParseException e) {
            return error("400");
        }
    }

    private static JsonObject reply(String status, JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject error(String errorCode) {
        JsonObject data = new JsonObject();
        data.addProperty("errorCode", errorCode);
        return reply("ERROR", data);
    }

    private JsonObject registerDevice(String body) {
        // The body only carries the player id, which nothing here uses; it must still be JSON.
        if (!body.trim().isEmpty()) {
            parseObject(body);
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        int deviceId = tokens.size() + 1;
        tokens.put(deviceId, token);

        JsonObject data = new JsonObject();
        data.addProperty("deviceId", deviceId);
        data.addProperty("token", token);
        return data;
    }

    /** Returns the device id when deviceId and token match a registered device, otherwise null. */
    private Integer authorise(Map<String, String> query) {
        int deviceId;
        try {
            deviceId = Integer.parseInt(query.get("deviceId"));
        } catch (NumberFormatException e) {
            return null;
        }
        String token = tokens.get(deviceId);
        return token != null && token.equals(query.get("token")) ? deviceId : null;
    }

    private JsonArray drawQuestions(Map<String, String> query) {
        int category = category(intParam(query, "category"));
        int count = nonNegative(intParam(query, "count"));
        String images = query.get("images");
        if (!"true".equals(images) && !"false".equals(images)) {
            throw new IllegalArgumentException("images must be true or false");
        }

        // Category 1 (ALL) draws from every category. Without images, image questions are left out.
        List<Question> pool = new ArrayList<>();
        for (Question question : questions) {
            if ((category == 1 || question.categoryId == category) && (images.equals("true") || question.image == null)) {
                pool.add(question);
            }
        }
        Collections.shuffle(pool, random);

        JsonArray data = new JsonArray();
        for (Question question : pool.subList(0, Math.min(count, pool.size()))) {
            JsonObject json = new JsonObject();
            json.addProperty("questionId", question.questionId);
            json.addProperty("questionText", question.questionText);
            json.addProperty("image", question.image == null ? null : getUrl() + "/images/" + question.image);
            json.addProperty("imageAttribution", question.imageAttribution);
            json.addProperty("difficulty", question.difficulty);
            json.addProperty("answerId", question.answerId);
            json.add("answers", GSON.toJsonTree(question.answers));
            data.add(json);
        }
        return data;
    }

    private JsonObject listHighscores(Map<String, String> query) {
        String type = gameType(query.get("gameType"));
        int categoryId = category(intParam(query, "categoryId"));
        int count = nonNegative(intParam(query, "count"));
        int offset = nonNegative(intParam(query, "offset"));

        List<Highscore> board = board(type, categoryId);
        JsonObject data = new JsonObject();
        data.add("highscores", page(board, offset, count));
        if (query.containsKey("scoreToRank")) {
            data.addProperty("rank", rank(board, intParam(query, "scoreToRank")));
        }
        return data;
    }

    private JsonObject submitHighscore(int deviceId, JsonObject body) {
        Highscore highscore = new Highscore();
        highscore.type = gameType(stringField(body, "type"));
        highscore.categoryId = category(intField(body, "categoryId"));
        highscore.questionCount = intField(body, "questionCount");
        highscore.name = stringField(body, "name");
        highscore.score = intField(body, "score");
        if (highscore.name.isEmpty()) {
            throw new IllegalArgumentException("empty name");
        }
        highscore.highscoreId = highscores.size() + 1;
        highscore.deviceId = deviceId;
        highscores.add(highscore);

        List<Highscore> board = board(highscore.type, highscore.categoryId);
        JsonObject data = new JsonObject();
        data.addProperty("highscoreId", highscore.highscoreId);
        data.add("highscores", page(board, 0, 20));
        data.addProperty("rank", rank(board, highscore.score));
        return data;
    }

    /** The entries of one game type and category, best first; the stable sort keeps ties in entry order. */
    private List<Highscore> board(String type, int categoryId) {
        List<Highscore> board = new ArrayList<>();
        for (Highscore highscore : highscores) {
            if (highscore.type.equals(type) && highscore.categoryId == categoryId) {
                board.add(highscore);
            }
        }
        board.sort((a, b) -> Integer.compare(b.score, a.score));
        return board;
    }

    private static JsonArray page(List<Highscore> board, int offset, int count) {
        JsonArray page = new JsonArray();
        for (int i = offset; i < board.size() && i - offset < count; i++) {
            Highscore highscore = board.get(i);
            JsonObject json = new JsonObject();
            json.addProperty("highscoreId", highscore.highscoreId);
            json.addProperty("deviceId", highscore.deviceId);
            json.addProperty("name", highscore.name);
            json.addProperty("score", highscore.score);
            page.add(json);
        }
        return page;
    }

    private static int rank(List<Highscore> board, int score) {
        int rank = 1;
        for (Highscore highscore : board) {
            if (highscore.score > score) {
                rank++;
            }
        }
        return rank;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** Parses an int query parameter; a missing parameter or one not an int is a client error. */
    private static int intParam(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return Integer.parseInt(value);
    }

    private static int nonNegative(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("negative value " + value);
        }
        return value;
    }

    /** Category ids run 1 (ALL) to 7. */
    private static int category(int id) {
        if (id < 1 || id > 7) {
            throw new IllegalArgumentException("unknown category " + id);
        }
        return id;
    }

    private static String gameType(String type) {
        if (!Arrays.asList("S", "M", "V").contains(type)) {
            throw new IllegalArgumentException("unknown game type " + type);
        }
        return type;
    }

    private static JsonObject parseObject(String body) {
        JsonElement element = new JsonParser().parse(body);
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("body is not a JSON object");
        }
        return element.getAsJsonObject();
    }

    private static JsonPrimitive field(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return element.getAsJsonPrimitive();
    }

    private static int intField(JsonObject object, String name) {
        JsonPrimitive value = field(object, name);
        if (!value.isNumber() || value.getAsDouble() != value.getAsInt()) {
            throw new IllegalArgumentException(name + " is not an int");
        }
        return value.getAsInt();
    }

    private static String stringField(JsonObject object, String name) {
        JsonPrimitive value = field(object, name);
        if (!value.isString()) {
            throw new IllegalArgumentException(name + " is not a string");
        }
        return value.getAsString();
    }

    /** One line of the question file. The image is a file name under /quizapi/images/. */
    private static class Question {
        int questionId, categoryId, difficulty, answerId;
        String questionText, image, imageAttribution;
        List<Answer> answers;
    }

    /** Has exactly the fields the app reads, so it is sent as it is. */
    private static class Answer {
        int answerId;
        String answerText;
    }

    private static class Highscore {
        int highscoreId, deviceId, categoryId, questionCount, score;
        String type, name;
    }
}
