/*
 * Stand-in for the school server (the real one cannot be had here): plain HTTP/1.1 on the loopback
 * address, answering the endpoints of code.common.model.Connection as ../shared/notes/SERVER.md
 * describes them. Every answer is computed from one JSON store (accounts, students, schools and what
 * the *Api classes add) and the request's parameters; writes change what later reads return.
 * It reads the request line by hand because the app sends raw spaces in some query strings.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SchoolServer {

    /** The error of a request whose token the server does not know. */
    public static final int ERROR_TOKEN = 10001;

    public interface Endpoint {
        Response handle(Request request) throws Exception;
    }

    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> params = new HashMap<>();
        public String cookieToken;
        public byte[] body = new byte[0];

        public String get(String key) {
            return params.get(key);
        }

        public int getInt(String key, int fallback) {
            String value = params.get(key);
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
        }
    }

    public static class Response {
        int status = 200;
        String contentType = "application/json;charset=UTF-8";
        byte[] body;
        String cookie;

        public static Response json(JSONObject object) {
            Response response = new Response();
            response.body = object.toString().getBytes(StandardCharsets.UTF_8);
            return response;
        }

        public static Response bytes(String contentType, byte[] body) {
            Response response = new Response();
            response.contentType = contentType;
            response.body = body;
            return response;
        }

        public static Response status(int status) {
            Response response = new Response();
            response.status = status;
            response.body = new byte[0];
            return response;
        }

        public Response cookie(String token) {
            cookie = token;
            return this;
        }
    }

    /** Raised by a handler to answer with an error envelope. */
    public static class ApiError extends Exception {
        final int code;

        public ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public final JSONObject store;
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket serverSocket;

    public SchoolServer(JSONObject store) {
        this.store = store;
        AccountApi.register(this);
        CourseApi.register(this);
        ProfileApi.register(this);
        LeaveApi.register(this);
        HomeworkApi.register(this);
        ClassesApi.register(this);
    }

    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    public void start(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread worker = new Thread(() -> serve(socket), "school-server-request");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "school-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    // ---- HTTP ----

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            Request request = new Request();
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            int first = line.indexOf(' ');
            int last = line.lastIndexOf(' ');
            request.method = line.substring(0, first);
            String target = line.substring(first + 1, last);
            int contentLength = 0;
            String header;
            while ((header = readLine(in)) != null && !header.isEmpty()) {
                int colon = header.indexOf(':');
                String name = header.substring(0, colon).trim();
                String value = header.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(value);
                } else if (name.equalsIgnoreCase("Cookie")) {
                    for (String part : value.split(";")) {
                        if (part.trim().startsWith("JSESSIONID=")) {
                            request.cookieToken = part.trim().substring("JSESSIONID=".length());
                        }
                    }
                }
            }
            request.body = in.readNBytes(contentLength);
            int question = target.indexOf('?');
            request.path = question < 0 ? target : target.substring(0, question);
            if (question >= 0) parseForm(target.substring(question + 1), request.params);
            if (!request.method.equals("PUT")) {
                parseForm(new String(request.body, StandardCharsets.UTF_8), request.params);
            }
            Response response = dispatch(request);
            write(s.getOutputStream(), response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response dispatch(Request request) {
        try {
            Endpoint endpoint = endpoints.get(request.path);
            if (endpoint == null) {
                for (Map.Entry<String, Endpoint> entry : endpoints.entrySet()) {
                    if (entry.getKey().endsWith("/") && request.path.startsWith(entry.getKey())) {
                        endpoint = entry.getValue();
                    }
                }
            }
            if (endpoint == null) return Response.status(404);
            synchronized (store) {
                return endpoint.handle(request);
            }
        } catch (ApiError e) {
            return Response.json(envelope(e.code, e.getMessage(), new JSONArray()));
        } catch (Exception e) {
            e.printStackTrace();
            return Response.status(500);
        }
    }

    private static void write(OutputStream out, Response response) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status).append(response.status == 200 ? " OK" : " Error").append("\r\n");
        head.append("Content-Type: ").append(response.contentType).append("\r\n");
        head.append("Content-Length: ").append(response.body.length).append("\r\n");
        if (response.cookie != null) {
            head.append("Set-Cookie: JSESSIONID=").append(response.cookie).append("; Path=/\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(response.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        if (c == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.UTF_8);
    }

    /** Splits on '&', skips empty pieces, cuts at the first '=', form-decodes. */
    static void parseForm(String form, Map<String, String> params) {
        for (String piece : form.split("&")) {
            if (piece.isEmpty()) continue;
            int eq = piece.indexOf('=');
            String key = eq < 0 ? piece : piece.substring(0, eq);
            String value = eq < 0 ? "" : piece.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    // ---- envelopes and store helpers, shared by the *Api classes ----

    public static JSONObject envelope(int error, String msg, Object data) {
        try {
            return new JSONObject().put("error", error).put("msg", msg).put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Response ok(Object data) {
        return Response.json(envelope(0, "", data));
    }

    /** D2: data[0] is the row array. */
    public static Response rows(JSONArray rows) {
        return ok(new JSONArray().put(rows));
    }

    /** D3: one page of rows, 20 a page unless pageSize says otherwise; all rows without page. */
    public static Response page(Request request, JSONArray rows) throws JSONException {
        int page = request.getInt("page", 1);
        int size = request.get("page") == null ? Math.max(rows.length(), 1) : request.getInt("pageSize", 20);
        JSONArray pageRows = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(rows.length(), page * size); i++) {
            pageRows.put(rows.get(i));
        }
        JSONObject body = new JSONObject().put("total", rows.length()).put("currentPage", page).put("data", pageRows);
        return ok(new JSONArray().put(body));
    }

    public JSONArray array(String key) throws JSONException {
        if (!store.has(key)) store.put(key, new JSONArray());
        return store.getJSONArray(key);
    }

    public JSONObject object(String key) throws JSONException {
        if (!store.has(key)) store.put(key, new JSONObject());
        return store.getJSONObject(key);
    }

    /** The first element of the array whose key has this value (compared as text), or null. */
    public JSONObject find(String arrayKey, String key, Object value) throws JSONException {
        JSONArray arr = array(arrayKey);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.getJSONObject(i);
            if (item.has(key) && item.get(key).toString().equals(String.valueOf(value))) return item;
        }
        return null;
    }

    public String newToken() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    public String digits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) digits.append(random.nextInt(10));
        return digits.toString();
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The account of the request's token (parameter, else cookie); ApiError when unknown. */
    public JSONObject account(Request request) throws Exception {
        String token = request.get("token") != null ? request.get("token") : request.cookieToken;
        JSONObject session = token == null ? null : object("sessions").optJSONObject(token);
        JSONObject account = session == null ? null : AccountApi.accountOf(this, session.optString("areaCode"), session.optString("phone"));
        if (account == null) {
            throw new ApiError(ERROR_TOKEN, "登录已失效，请重新登录");
        }
        return account;
    }

    /** The student of the request's studentId, which must be bound to the token's account. */
    public JSONObject student(Request request) throws Exception {
        JSONObject account = account(request);
        JSONArray bound = account.optJSONArray("students");
        for (int i = 0; bound != null && i < bound.length(); i++) {
            if (bound.get(i).toString().equals(request.get("studentId"))) {
                return find("students", "studentId", request.get("studentId"));
            }
        }
        throw new ApiError(10002, "学员不存在");
    }
}
