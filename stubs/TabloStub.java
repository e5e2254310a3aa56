/*
 * Stand-in for a Tablo DVR and Tablo's discovery service: java stubs/TabloStub.java (JDK only).
 * On 127.0.0.1:8885 it answers for the recordings in stubs/recordings.json (one a line), whose
 * media it makes with ffmpeg: a test pattern and a tone.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TabloStub {
    public static void main(String[] args) throws Exception {
        Map<String, String> recordings = new LinkedHashMap<>();
        Path media = Files.createTempDirectory("tablo-stub");
        Pattern recording = Pattern.compile("\"path\": \"([^\"]*/(\\w+))\".*\"duration\": (\\d+)");
        for (String line : Files.readAllLines(Path.of("stubs", "recordings.json"))) {
            Matcher found = recording.matcher(line);
            if (found.find()) {
                recordings.put(found.group(1), line.replaceAll(",$", ""));
                String length = "d=" + found.group(3);
                if (new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=" + length, "-f", "lavfi",
                    "-i", "sine=" + length, "-f", "hls", "-hls_list_size", "0", media.resolve(found.group(2) + ".m3u8").toString())
                    .inheritIO().start().waitFor() != 0) {
                    throw new IllegalStateException("ffmpeg failed on " + found.group(1));
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8885), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String watched = path.replaceFirst("/watch$", "");
            Path file = media.resolve(path.replaceFirst("^/stream/", ""));
            String answer = null;
            if (path.equals("/assocserver/getipinfo/")) {
                answer = "{\"success\": true, \"cpes\": [{\"serverid\": \"SID_1\", \"name\": \"Living room\", \"private_ip\": \"127.0.0.1\"}]}";
            } else if (path.equals("/recordings/airings")) {
                answer = "[\"" + String.join("\", \"", recordings.keySet()) + "\"]";
            } else if (exchange.getRequestMethod().equals("POST") && recordings.containsKey(watched)) {
                answer = "{\"playlist_url\": \"http://127.0.0.1:8885/stream/" + watched.replaceFirst(".*/", "") + ".m3u8\"}";
            } else if (recordings.containsKey(path)) {
                answer = recordings.get(path);
            }
            byte[] body = answer != null ? answer.getBytes()
                : path.startsWith("/stream/") && Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Tablo stand-in ready at http://127.0.0.1:8885");
    }
}
