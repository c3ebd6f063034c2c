package tech.i4m.scotch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Answers the work screens on a loopback port as the ECU does: a refreshData request gets the
 * position set by moveTo, anything else 400. The screens are pointed at it through ecu.url.
 */
final class TestEcu implements AutoCloseable {
    private final HttpServer server;
    private volatile String reply = "{}";

    TestEcu() throws IOException {
        final String refreshData = MyJsonHandler.getJsonString(
                RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.refreshData));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            if (!request.equals(refreshData)) body = new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 400, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("ecu.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    void moveTo(double lat, double lon) {
        reply = "{\"gpsLat\":\"" + lat + "\",\"gpsLon\":\"" + lon + "\"}";
    }

    /**
     * Runs the screens' 450 ms loop, tick by tick, until done holds (10 s at most).
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        }
    }

    @Override
    public void close() {
        server.stop(0);
        System.setProperty("ecu.url", "http://127.0.0.1:9/");
    }
}
