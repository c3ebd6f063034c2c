/*
 * Stand-in for the spreader's ECU, the controller that the work screens poll over HTTP. It is not
 * the ECU: it only answers the app's refreshData request with the next point of a GPS track.
 *
 *   java stubs/EcuStub.java PORT TRACK.csv      (from the project's root)
 *
 * TRACK.csv holds one "lat,lon" point a line (lines that are not two numbers are skipped). Each
 * POST whose JSON postID is refreshData (src/main/res/values/integers.xml) gets the next point as
 * {"gpsLat":"...","gpsLon":"..."}; the last point is held once the track ends. Anything else gets
 * 400. It listens on 127.0.0.1 only.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EcuStub {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        List<String[]> track = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            String[] point = line.trim().split("\\s*,\\s*");
            try {
                Double.parseDouble(point[0]);
                Double.parseDouble(point[1]);
                track.add(point);
            } catch (RuntimeException notAPoint) {
                // a header or a blank line
            }
        }
        if (track.isEmpty()) throw new IllegalArgumentException("no lat,lon points in " + args[1]);

        Matcher value = Pattern.compile("name=\"refreshData\">\\s*(\\d+)")
                .matcher(Files.readString(Path.of("src/main/res/values/integers.xml")));
        if (!value.find()) throw new IllegalStateException("no refreshData in integers.xml");
        int refreshData = Integer.parseInt(value.group(1));
        Pattern postID = Pattern.compile("\"postID\"\\s*:\\s*(\\d+)");

        int[] next = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher id = postID.matcher(request);
            byte[] body = new byte[0];
            if (exchange.getRequestMethod().equals("POST") && id.find() && Integer.parseInt(id.group(1)) == refreshData) {
                String[] point;
                synchronized (next) {
                    point = track.get(next[0]);
                    if (next[0] < track.size() - 1) next[0]++;
                }
                body = ("{\"gpsLat\":\"" + point[0] + "\",\"gpsLon\":\"" + point[1] + "\"}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 400, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("ECU stand-in on http://127.0.0.1:" + port + "/ with " + track.size() + " points");
    }
}
