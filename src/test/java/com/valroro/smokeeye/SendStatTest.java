package com.valroro.smokeeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SendStatTest {

    @Test
    public void startSendsPackageAndVersion() throws Exception {
        Uri statUrl = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.stat_url));
        final BlockingQueue<String> queries = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", statUrl.getPort()), 0);
        server.createContext(statUrl.getPath(), exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            // The length of 2 matches the "1\n" body, so SendStat's readLine gets "1".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("1\n".getBytes());
            exchange.close();
        });
        server.start();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            String query = queries.poll(10, TimeUnit.SECONDS);
            assertTrue(query, query != null);
            // Only the raw query was captured, so it is put behind a dummy URL for Uri to decode
            // the parameters.
            Uri request = Uri.parse("http://host/?" + query);
            assertEquals("com.valroro.smokeeye", request.getQueryParameter("app"));
            // "1.0" is the versionName the test build is expected to carry.
            assertEquals("1.0", request.getQueryParameter("version"));
        } finally {
            server.stop(0);
        }
    }
}
