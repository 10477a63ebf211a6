/*
 * Runs SpeedTestActivity against local URLs and reads back the text it shows. speedOf stores the
 * URL under the same "prefs" key that the activity reads in onCreate, then polls the view until
 * its text changes from the measuring string. One test serves a fixed 1 MiB body from a local HTTP
 * server, and the other targets a port with no listener to get the error text.
 */
package com.ixlerix.kululuiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    //Run the speed test against the given URL and wait for its result
    private String speedOf(String url) throws InterruptedException {
        // commit() writes the preference synchronously, so the value is stored before the activity
        // reads it in onCreate.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("speedtest_url", url).commit();
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        String measuring = app.getString(R.string.speedtest_measuring);
        // The loop polls up to 200 × 50 ms = 10 s. Each idle runs the result Runnable posted from
        // the background thread. If the text never changes, the measuring string is returned and
        // the assertion fails. If the view does not start with that string, the loop ends at once.
        for (int i = 0; i < 200 && activity.speed_text.getText().toString().equals(measuring); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.speed_text.getText().toString();
    }

    @Test
    public void showsTheSpeedOfADownload() throws Exception {
        // Port 0 lets the system choose a free port. A backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // 1 << 20 = 1,048,576 bytes, sent with a fixed length so the client's read loop ends
            // after exactly that body.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
            }
        });
        server.start();
        try {
            String speed = speedOf("http://127.0.0.1:" + server.getAddress().getPort() + "/test");
            // Either a dot or a comma is accepted because the activity formats in the default
            // locale. The single digit after it matches %.1f.
            assertTrue(speed, speed.matches("\\d+[.,]\\d Mbit/s"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void showsTheErrorWhenTheServerIsDown() throws Exception {
        // Binding to port 0 and then closing the socket gives a port that was just free and now
        // has no listener. Connecting to it fails, which triggers the error text.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        assertEquals(app.getString(R.string.network_error_message), speedOf("http://127.0.0.1:" + port + "/test"));
    }
}
