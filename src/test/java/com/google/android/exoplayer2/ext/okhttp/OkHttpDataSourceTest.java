/*
 * Tests the OkHttp data source against a small local HTTP server that serves the ten bytes
 * "0123456789". Each request's user agent and Range header are recorded, so the tests can check
 * what was sent. Reading from an offset has to give the same bytes whether the server answers 206
 * with only the range or 200 with the whole body. A 429 answer has to surface as an exception that
 * carries the code.
 */
package com.google.android.exoplayer2.ext.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class OkHttpDataSourceTest {

    private static final byte[] CONTENT = "0123456789".getBytes(StandardCharsets.US_ASCII);
    /**
     * The handler runs on server threads, so a thread-safe list collects "agent range" per
     * request, with "null" when no Range is sent.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /ranged answers 206 from the Range header; /whole ignores it and answers 200; /busy answers 429.
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(exchange.getRequestHeaders().getFirst("User-Agent") + " " + range);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/busy")) {
                // A length of -1 sends headers only, with no body.
                exchange.sendResponseHeaders(429, -1);
            } else if (path.equals("/ranged") && range != null) {
                // Takes the start of an open-ended range: "bytes=4-" gives 4, answered as bytes
                // 4-9 of 10 with a 6-byte body.
                int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-9/10");
                exchange.sendResponseHeaders(206, CONTENT.length - from);
                exchange.getResponseBody().write(CONTENT, from, CONTENT.length - from);
            } else {
                exchange.sendResponseHeaders(200, CONTENT.length);
                exchange.getResponseBody().write(CONTENT);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String readFrom(String path, long position) throws Exception {
        HttpDataSource source = new OkHttpDataSource.Factory(new OkHttpClient()).setUserAgent("test-agent").createDataSource();
        // open must report the bytes left from the position, 10 - 4 = 6 for /ranged, even when
        // /whole's 200 answer carries all 10.
        assertEquals(CONTENT.length - position, source.open(new DataSpec(Uri.parse(base + path), position, C.LENGTH_UNSET)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[3];
        int n;
        while ((n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) out.write(buffer, 0, n);
        source.close();
        return out.toString("US-ASCII");
    }

    @Test
    public void readsFromThePositionWhetherOrNotTheServerHonoursTheRange() throws Exception {
        assertEquals("456789", readFrom("/ranged", 4));
        // The 200 answer sends all 10 bytes, so the source itself has to skip the first 3.
        assertEquals("3456789", readFrom("/whole", 3));
        // Open-ended ranges show the length was left unset, and the agent set on the factory
        // reached both requests.
        assertEquals(List.of("test-agent bytes=4-", "test-agent bytes=3-"), ranges);
    }

    @Test
    public void a429AnswerThrowsWithTheCodeInTheMessage() throws Exception {
        HttpDataSource source = new OkHttpDataSource.Factory(new OkHttpClient()).createDataSource();
        try {
            source.open(new DataSpec(Uri.parse(base + "/busy")));
            fail("no exception");
        } catch (HttpDataSource.InvalidResponseCodeException e) {
            assertEquals(429, e.responseCode);
            // The message is passed to assertTrue so a failure shows what it said.
            assertTrue(e.getMessage(), e.getMessage().contains("429"));
        }
    }
}
