/*
 * Measures download speed from a test URL and shows the result in a text view. onCreate reads the
 * URL from the "prefs" store, or from a string resource if none is saved. It downloads on a
 * background thread so the UI thread is not blocked, then posts the formatted result back with
 * runOnUiThread, since views may only be changed on the UI thread.
 */
package com.ixlerix.kululuiptv;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SpeedTestActivity extends AppCompatActivity {
    TextView speed_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedtest);
        speed_text = findViewById(R.id.speed_text);

        //Test file from the settings
        final String url = getSharedPreferences("prefs", MODE_PRIVATE)
                .getString("speedtest_url", getString(R.string.speedtest_url));

        //Download off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = measure(url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        speed_text.setText(result);
                    }
                });
            }
        }).start();
    }

    //Download the test file and give its speed in Mbit/s
    private String measure(String url) {
        try {
            // The timer starts before the connection opens, so connection setup counts toward the
            // measured time.
            long start = System.nanoTime();
            InputStream in = new URL(url).openStream();
            byte[] buffer = new byte[8192];
            long bytes = 0;
            for (int n; (n = in.read(buffer)) != -1; ) bytes += n;
            in.close();
            double seconds = (System.nanoTime() - start) / 1e9;
            // Example: 1,048,576 bytes in 0.5 s gives 8,388,608 bits / 0.5 = 16,777,216 bit/s,
            // shown as "16.8 Mbit/s". The format uses the default locale, so the decimal separator
            // may be a comma.
            return String.format("%.1f Mbit/s", bytes * 8 / seconds / 1e6);
        } catch (IOException e) {
            // Any IOException gives this message instead of a speed, whether opening or reading
            // failed.
            return getString(R.string.network_error_message);
        }
    }
}
