/*
 * Stand-in for the MA upload service (a remote server that cannot be had here): a small local
 * HTTP server answering the four calls the app makes. Account/Authorize gives a token to the one
 * user it was started with (401 otherwise); Transfer/InitSessionByProjectInfo opens a session for
 * a complete project info with a known token; Transfer/UploaVideoPartial?id= stores each part of a
 * video and joins the parts once the part named "_last" has come; video/DeleteVideoSession drops a
 * session. Start it with: java -cp target/classes uploadserver.UploadServer PORT USER PASSWORD [FOLDER]
 * and point the app at it with -Dwelsazo.upload.server=http://127.0.0.1:PORT/api
 */
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    private final HttpServer server;
    private final String user;
    private final String password;
    private final File folder;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public UploadServer(int port, String user, String password, File folder) throws IOException {
        this.user = user;
        this.password = password;
        this.folder = folder;
        // Binds to the loopback address only, so unlike the remote service it stands in for, it
        // can be reached only from the same machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/Account/Authorize", this::authorize);
        server.createContext("/api/Transfer/InitSessionByProjectInfo", this::initSession);
        server.createContext("/api/Transfer/UploaVideoPartial", this::uploadPart);
        server.createContext("/api/video/DeleteVideoSession", this::deleteSession);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The joined video a phone uploaded under the given index for the project. */
    public File video(String projectId, int videoIndex) {
        return new File(new File(folder, projectId), videoIndex + ".mp4");
    }

    public boolean hasSession(String projectId) {
        return sessions.contains(projectId);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(read(exchange), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        if (user.equals(form.get("Login")) && password.equals(form.get("Password"))) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(exchange, 200, "{\"Token\":\"" + token + "\"}");
        } else {
            answer(exchange, 401, "{\"Message\":\"wrong login or password\"}");
        }
    }

    private void initSession(HttpExchange exchange) throws IOException {
        String info = new String(read(exchange), StandardCharsets.UTF_8);
        String token = field(info, "Token");
        String projectId = field(info, "ProjectId");
        boolean complete = token != null && tokens.contains(token) && projectId != null && field(info, "Name") != null;
        if (complete) {
            sessions.add(projectId);
        }
        answer(exchange, 200, String.valueOf(complete));
    }

    private void uploadPart(HttpExchange exchange) throws IOException {
        String projectId = exchange.getRequestURI().getQuery().replaceFirst("^id=", "");
        String videoIndex = exchange.getRequestHeaders().getFirst("video-index");
        byte[] body = read(exchange);
        if (!sessions.contains(projectId) || videoIndex == null) {
            answer(exchange, 404, "no such session");
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        int partStart = indexOf(body, boundary, 0);
        int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), partStart);
        int partEnd = indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), headersEnd);
        Matcher name = Pattern.compile("filename=\"([^\"]+)\"").matcher(new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8));
        if (partStart < 0 || headersEnd < 0 || partEnd < 0 || !name.find()) {
            answer(exchange, 400, "no file in the request");
            return;
        }
        File parts = new File(new File(folder, projectId), videoIndex + ".parts");
        parts.mkdirs();
        String fileName = name.group(1);
        int number = Integer.parseInt(fileName.replaceAll(".*\\.part(\\d+)(_last)?$", "$1"));
        Files.write(new File(parts, String.valueOf(number)).toPath(), Arrays.copyOfRange(body, headersEnd + 4, partEnd));
        if (fileName.endsWith("_last")) {
            File video = video(projectId, Integer.parseInt(videoIndex));
            File joining = new File(video.getPath() + ".joining");
            try (OutputStream out = new FileOutputStream(joining)) {
                for (int i = 0; i <= number; i++) {
                    out.write(Files.readAllBytes(new File(parts, String.valueOf(i)).toPath()));
                }
            }
            joining.renameTo(video);
        }
        answer(exchange, 200, "");
    }

    private void deleteSession(HttpExchange exchange) throws IOException {
        String projectId = field(new String(read(exchange), StandardCharsets.UTF_8), "ProjectId");
        answer(exchange, 200, String.valueOf(projectId != null && sessions.remove(projectId)));
    }

    private static String field(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() && !matcher.group(1).isEmpty() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        return bytes.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 3 ? args[3] : "target/upload-server");
        UploadServer server = new UploadServer(Integer.parseInt(args[0]), args[1], args[2], folder);
        server.start();
        System.out.println("Upload server on http://127.0.0.1:" + args[0] + "/api for " + args[1] + ", storing in " + folder);
    }
}
