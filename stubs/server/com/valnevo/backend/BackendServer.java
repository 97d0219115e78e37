/*
 * Stand-in for the Controla2 backend (mobile-services), which can't be reached here. A small
 * working server on 127.0.0.1: users come from stubs/server/users.json, logins issue tokens,
 * accepted actions are recorded with their time, location and customer, and the monthly report is
 * a PDF of those records. See README.md.
 */
package com.valnevo.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {
    public static final int ENTER = 1, PAUSE = 2, RESUME = 3, EXIT = 4;
    private static final String[] ACTION_NAMES = {"", "Entrada", "Pausa", "Reanudación", "Salida"};
    private static final ObjectMapper JSON = new ObjectMapper();

    public static class Record {
        public final int action;
        public final LocalDateTime time;
        public final String location;
        public final int customerId;

        Record(int action, LocalDateTime time, String location, int customerId) {
            this.action = action;
            this.time = time;
            this.location = location;
            this.customerId = customerId;
        }
    }

    public static class User {
        final JsonNode data;
        public final List<Record> records = new ArrayList<>();
        public final List<String> deviceTokens = new ArrayList<>();

        User(JsonNode data) {
            this.data = data;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BackendServer(File usersFile, int port) throws IOException {
        for (JsonNode user : JSON.readTree(usersFile).get("users"))
            users.put(user.get("login").asText(), new User(user));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public User user(String login) {
        return users.get(login);
    }

    /** A new session token when the password is the user's, else null. */
    public String login(String login, String password) {
        User user = users.get(login);
        if (user == null || !user.data.get("password").asText().equals(password))
            return null;
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return token;
    }

    /** Records the action when it is a valid next step after the user's last one. */
    public synchronized boolean addAction(User user, int action, String location, int customerId) {
        int last = user.records.isEmpty() ? EXIT : user.records.get(user.records.size() - 1).action;
        boolean valid = action == ENTER ? last == EXIT
                : action == PAUSE || action == EXIT ? last == ENTER || last == RESUME
                : action == RESUME && last == PAUSE;
        if (valid)
            user.records.add(new Record(action, LocalDateTime.now(), location, customerId));
        return valid;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        ObjectNode reply = JSON.createObjectNode().put("success", false);
        byte[] pdf = null;
        try {
            if (path.equals("/login")) {
                String token = login(params.get("login"), params.get("password"));
                if (token != null)
                    reply.put("success", true).put("token", token);
            } else {
                User user = sessions.get(params.getOrDefault("token", ""));
                if (user != null) {
                    synchronized (this) {
                        pdf = answer(path, user, params, reply);
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply.put("success", false);
        }
        byte[] body = pdf != null ? pdf : JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", pdf != null ? "application/pdf" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] answer(String path, User user, Map<String, String> params, ObjectNode reply) throws IOException {
        if (params.containsKey("deviceToken"))
            user.deviceTokens.add(params.get("deviceToken"));
        switch (path) {
            case "/getUserConfiguration":
                reply.put("success", true)
                        .put("allowGenerateReports", user.data.get("allowGenerateReports").asBoolean());
                reply.set("customers", user.data.get("customers"));
                reply.set("template", user.data.get("template"));
                break;
            case "/getLastAction":
                reply.put("success", true).set("lastAction", lastAction(user));
                break;
            case "/setAccessControl":
                boolean added = addAction(user, Integer.parseInt(params.get("action")), params.get("location"),
                        Integer.parseInt(params.getOrDefault("customerId", "0")));
                reply.put("success", added).set("lastAction", lastAction(user));
                break;
            case "/generateReport":
                reply.remove("success");
                reply.put("Success", false);
                return user.data.get("allowGenerateReports").asBoolean()
                        ? report(user, Integer.parseInt(params.get("month")), Integer.parseInt(params.get("year"))) : null;
        }
        return null;
    }

    private ObjectNode lastAction(User user) {
        ObjectNode node = JSON.createObjectNode();
        Record last = user.records.isEmpty() ? null : user.records.get(user.records.size() - 1);
        node.put("Action", last == null ? null : last.action);
        node.put("lastActionDay", last == null ? "" : String.valueOf(last.time.getDayOfMonth()));
        node.put("lastActionMonth", last == null ? "" : String.valueOf(last.time.getMonthValue()));
        node.put("lastActionYear", last == null ? "" : String.valueOf(last.time.getYear()));
        node.put("lastActionHour", last == null ? "" : String.valueOf(last.time.getHour()));
        node.put("lastActionMinute", last == null ? "" : String.valueOf(last.time.getMinute()));
        node.put("CompanyCustomerId", last == null ? null : last.customerId);
        return node;
    }

    /** The month's records of the user as a PDF, or null when there are none. */
    private byte[] report(User user, int month, int year) throws IOException {
        List<String> lines = new ArrayList<>();
        for (Record r : user.records) {
            if (r.time.getMonthValue() == month && r.time.getYear() == year)
                lines.add(String.format("%02d/%02d/%d %02d:%02d  %s  cliente %d  %s", r.time.getDayOfMonth(), month, year,
                        r.time.getHour(), r.time.getMinute(), ACTION_NAMES[r.action], r.customerId, r.location));
        }
        if (lines.isEmpty())
            return null;
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        try (PDDocument document = new PDDocument()) {
            for (int first = 0; first < lines.size(); first += 40) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(font, 11);
                    content.setLeading(16);
                    content.newLineAtOffset(50, 740);
                    content.showText(String.format("Informe de horas %02d/%d - %s", month, year, user.data.get("login").asText()));
                    content.newLine();
                    for (String line : lines.subList(first, Math.min(first + 40, lines.size()))) {
                        content.newLine();
                        content.showText(line);
                    }
                    content.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** Starts the server: [port] [users file]; port 0 takes a free one. */
    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(new File(args.length > 1 ? args[1] : "stubs/server/users.json"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Controla2 backend stand-in on " + server.url());
    }
}
