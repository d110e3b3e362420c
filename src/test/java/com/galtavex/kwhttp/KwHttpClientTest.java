/*
 * Runs the HTTP client against an in-process HttpServer on a loopback port. setUp initialises the
 * client singleton and starts the server once per JVM, then builds a fresh TestApi proxy for each
 * test. Requests go out through send or download, which record callbacks in Recorder or
 * DownloadRecorder while await pumps the main looper until a result arrives. The handler serves
 * JSON envelopes and a fixed 20000-byte FILE per path, and logs each download's Range header in
 * ranges so tests can check resuming. The last tests drive HttpStack and RequestQueue directly.
 */
package com.galtavex.kwhttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galtavex.http.RequestCall;
import com.galtavex.http.ServiceProxy;
import com.galtavex.http.annotation.Body;
import com.galtavex.http.annotation.Get;
import com.galtavex.http.annotation.Name;
import com.galtavex.http.annotation.Post;
import com.galtavex.http.annotation.Query;
import com.galtavex.kwhttp.download.DownloadRequest;
import com.galtavex.kwhttp.download.DownloadResult;
import com.galtavex.kwhttp.error.ClientErrorException;
import com.galtavex.kwhttp.error.JsonParseErrorException;
import com.galtavex.kwhttp.error.KwRequestException;
import com.galtavex.kwhttp.error.ServerErrorException;
import com.galtavex.sdk.SdkTestSupport;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;

/**
 * The HTTP core end to end: ServiceProxy, RequestCall and DownloadRequest through KwHttpClient
 * against a local server, with callbacks taken from the main looper.
 */
@RunWith(SdkTestSupport.ProvidersAtStartRunner.class)
public class KwHttpClientTest {

    /**
     * JSON model whose field names match the keys the server echoes back.
     */
    static class Item {
        String name;
        int count;

        Item(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    interface TestApi {
        @Get("/item")
        RequestCall<Item> item(@Query("name") String name, @Query("count") int count);

        /**
         * The server answers with the body's name as msg and its data inside an array, so the
         * "addItem" message the test reads back shows the body is sent as an object holding this
         * name and the Item as data.
         */
        @Post("/items")
        @Name("addItem")
        RequestCall<List<Item>> add(@Body Item item);

        /**
         * No handler branch matches this path, so the server answers 404.
         */
        @Get("/missing")
        RequestCall<Object> missing();

        @Get("/bad")
        RequestCall<Item> bad();

        /**
         * Answers 410 with no body.
         */
        @Get("/gone")
        RequestCall<Object> gone();

        /**
         * The server delays this reply by 300 ms, which leaves time to cancel it.
         */
        @Get("/slow")
        RequestCall<Object> slow();
    }

    /**
     * onMain stays true only if every onNext and onFailure call ran on the main looper, because
     * each call ANDs in its own check.
     */
    static class Recorder<T> implements ResponseCallback<T> {
        boolean started;
        ResponseEnvelope<T> response;
        KwRequestException error;
        boolean onMain = true;

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onNext(ResponseEnvelope<T> r) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            response = r;
        }

        @Override
        public void onFailure(KwRequestException e) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            error = e;
        }

        boolean done() {
            return response != null || error != null;
        }
    }

    /**
     * Keeps every progress report as a pair of total and current bytes, in arrival order.
     */
    static class DownloadRecorder implements DownloadRequest.DownloadCallback {
        final List<long[]> progress = new ArrayList<>();
        DownloadResult completed;
        DownloadResult failed;

        @Override
        public void onProgress(long total, long current) {
            progress.add(new long[]{total, current});
        }

        @Override
        public void onCompleted(DownloadResult result) {
            completed = result;
        }

        @Override
        public void onFailure(DownloadResult result) {
            failed = result;
        }
    }

    /**
     * Filled with the varying pattern i * 31, so a byte written at a wrong offset fails the array
     * comparison.
     */
    private static final byte[] FILE = new byte[20000];
    private static HttpServer server;
    private static String baseUrl;
    /**
     * Range header of each non-HEAD request to /file or /whole, in order; null when there was none
     * or the path was /whole.
     */
    private static final List<String> ranges = new ArrayList<>();
    private TestApi api;

    @Before
    public void setUp() throws IOException {
        // KwHttpClient starts its workers on init, and the server lives as long as the JVM.
        if (KwHttpClient.getInstance().getContext() == null) {
            // The guard makes init run once, since getContext returns null only before the first
            // init.
            KwHttpClient.getInstance().init(RuntimeEnvironment.getApplication(),
                    new ClientConfig.Builder().build());
        }
        if (server == null) {
            for (int i = 0; i < FILE.length; i++) {
                FILE[i] = (byte) (i * 31);
            }
            // Port 0 lets the system pick a free port, which baseUrl then reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool serves requests in parallel, so a sleeping /slow reply does not hold
            // up the other requests.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", KwHttpClientTest::handle);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        api = service(baseUrl);
    }

    // A fresh ServiceProxy: a method's host is fixed on its first call.
    private static TestApi service(String url) {
        ServiceProxy proxy = new ServiceProxy();
        proxy.setBaseUrl(url);
        return proxy.createService(TestApi.class);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/item")) {
            JsonObject data = new JsonObject();
            // The raw query is split before decoding, so an encoded & or = inside a value stays
            // within its pair, as the "a b&c=d#e" check needs.
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=");
                data.addProperty(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            // The name "nobody" gives code 7; every other name gives code 0.
            boolean bad = data.get("name").getAsString().equals("nobody");
            // Values are echoed as JSON strings, so count arrives as "3" and still parses into the
            // int field.
            reply(ex, 200, "{\"code\":" + (bad ? 7 : 0) + ",\"msg\":\"" + (bad ? "no such item" : "ok")
                    + "\",\"data\":" + data + "}");
        } else if (path.equals("/items")) {
            JsonObject body = new Gson().fromJson(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8), JsonObject.class);
            reply(ex, 200, "{\"code\":0,\"msg\":\"" + body.get("name").getAsString()
                    + "\",\"data\":[" + body.get("data") + "]}");
        } else if (path.equals("/bad")) {
            reply(ex, 200, "not json");
        } else if (path.equals("/gone")) {
            // A length of -1 sends the status with no body.
            ex.sendResponseHeaders(410, -1);
            ex.close();
        } else if (path.equals("/echo")) {
            reply(ex, 200, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } else if (path.equals("/deflate") || path.equals("/compress")) {
            // Both paths send the same zlib deflate stream and differ only in the declared
            // encoding, so the client has to decode "deflate" and refuse "compress".
            ex.getResponseHeaders().set("Content-Encoding", path.substring(1));
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = new DeflaterOutputStream(ex.getResponseBody())) {
                os.write(FILE);
            }
        } else if (path.equals("/slow")) {
            sleep(300);
            reply(ex, 200, "{\"code\":0,\"msg\":\"late\"}");
        } else if (path.equals("/file") || path.equals("/whole")) {
            // "/whole" ignores Range and always sends the whole file.
            String range = path.equals("/file") ? ex.getRequestHeaders().getFirst("Range") : null;
            // HEAD gets only the length and is not logged in ranges.
            if (ex.getRequestMethod().equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(FILE.length));
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            ranges.add(range);
            // Every digit in the header is read as the start offset, so "bytes=7000-" gives 7000;
            // only open-ended ranges are served.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) {
                ex.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (FILE.length - 1) + "/" + FILE.length);
            }
            // A resumed request gets 206 and only the remaining bytes: 13000 of them from offset
            // 7000.
            ex.sendResponseHeaders(range == null ? 200 : 206, FILE.length - from);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(FILE, from, FILE.length - from);
            }
        } else {
            reply(ex, 404, "{}");
        }
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 seconds.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of 10 ms; each idle runs the callbacks the worker threads have posted
        // to the main looper.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    private static <T> Recorder<T> send(RequestCall<T> call) throws Exception {
        Recorder<T> r = new Recorder<>();
        call.enqueue(r);
        // onStart runs within enqueue, before any response.
        assertTrue(r.started);
        await(r::done);
        assertTrue(r.onMain);
        return r;
    }

    @Test
    public void getAndPostAreParsedIntoTheirDataTypes() throws Exception {
        Recorder<Item> get = send(api.item("apple", 3));
        assertTrue(get.response.isSuccess());
        assertEquals("apple", get.response.getResult().name);
        assertEquals(3, get.response.getResult().count);

        // The cached method sends the new query; a non-zero code reaches onNext as an error.
        Recorder<Item> error = send(api.item("nobody", 1));
        assertFalse(error.response.isSuccess());
        assertEquals(7, error.response.getCode());
        assertEquals("no such item", error.response.getMessage());

        Recorder<List<Item>> post = send(api.add(new Item("pear", 5)));
        assertNull(post.error);
        assertEquals("addItem", post.response.getMessage());
        assertEquals(1, post.response.getResult().size());
        assertEquals("pear", post.response.getResult().get(0).name);
        assertEquals(5, post.response.getResult().get(0).count);

        // Query values are encoded, so the server reads them back whole.
        assertEquals("a b&c=d#e", send(api.item("a b&c=d#e", 2)).response.getResult().name);
    }

    @Test
    public void failuresReachOnFailure() throws Exception {
        // A 404 arrives as a ClientErrorException that carries the status code.
        Recorder<Object> status = send(api.missing());
        assertTrue(status.error instanceof ClientErrorException);
        assertEquals(404, status.error.basicResponse.getStatusCode());

        assertTrue(send(api.bad()).error instanceof JsonParseErrorException);

        // Binding port 0 and closing the socket leaves a port with nothing listening, so the
        // connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Recorder<Item> refused = send(service("http://127.0.0.1:" + closedPort).item("a", 1));
        assertTrue(refused.error instanceof ServerErrorException);
        assertNull(refused.response);

        // An error status without a body.
        Recorder<Object> gone = send(api.gone());
        assertNotNull(gone.error);
        assertNull(gone.response);
    }

    @Test
    public void cancelByTagDropsTheCallback() throws Exception {
        Object tag = "screen";
        Recorder<Object> canceled = new Recorder<>();
        // Tagged and canceled at once, while the server is still sleeping on it.
        api.slow().enqueue(tag, canceled);
        KwHttpClient.getInstance().cancelAll(tag);

        // A later request with no tag still completes, and by then the canceled one has too.
        Recorder<Object> other = send(api.slow());
        assertTrue(other.response.isSuccess());
        // Waits out the canceled reply and drains the looper, so any callback it posted would have
        // run by now.
        sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(canceled.started);
        assertFalse(canceled.done());
    }

    @Test
    public void downloadsAndResumesWithProgress() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File fresh = new File(dir, "fresh.bin");
        DownloadRecorder full = download("/file", fresh);
        assertArrayEquals(FILE, Files.readAllBytes(fresh.toPath()));
        assertEquals(fresh.getPath(), full.completed.getFile().getPath());
        // A fresh target sends no Range header.
        assertNull(ranges.get(ranges.size() - 1));
        assertProgress(full, 0);

        // A partial file, under its own name or the temp name, is kept and completed.
        for (String name : Arrays.asList("partial.bin", "partial2.bin.tmp")) {
            File part = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(part)) {
                // 7000 of the 20000 bytes are written, so the download must resume from there.
                out.write(FILE, 0, 7000);
            }
            // "partial2.bin.tmp" maps to target "partial2.bin", so a leftover file named target +
            // ".tmp" is resumed too.
            File target = new File(dir, name.replace(".tmp", ""));
            assertProgress(download("/file", target), 7000);
            assertEquals("bytes=7000-", ranges.get(ranges.size() - 1));
            assertArrayEquals(FILE, Files.readAllBytes(target.toPath()));
            // The temp file is gone once the download completes.
            assertFalse(new File(target.getPath() + ".tmp").exists());
        }

        // A server that ignores Range sends the whole file, which replaces the partial one.
        File whole = new File(dir, "whole.bin");
        try (FileOutputStream out = new FileOutputStream(whole.getPath() + ".tmp")) {
            out.write(FILE, 0, 7000);
        }
        // Progress restarts from 0, since the whole file replaces the 7000 partial bytes.
        assertProgress(download("/whole", whole), 0);
        assertArrayEquals(FILE, Files.readAllBytes(whole.toPath()));
    }

    @Test
    public void downloadsDecodeTheirContentEncoding() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File inflated = new File(dir, "inflated.bin");
        download("/deflate", inflated);
        assertArrayEquals(FILE, Files.readAllBytes(inflated.toPath()));

        // An encoding it cannot decode fails instead of saving the encoded bytes.
        DownloadRecorder r = new DownloadRecorder();
        // The client is expected to report failure rather than save the deflate bytes under the
        // compress encoding.
        KwHttpClient.getInstance().add(DownloadRequest.create(baseUrl + "/compress",
                new File(dir, "compressed.bin").getPath(), r));
        await(() -> r.completed != null || r.failed != null);
        assertNotNull(r.failed);
    }

    private DownloadRecorder download(String path, File target) throws Exception {
        DownloadRecorder r = new DownloadRecorder();
        KwHttpClient.getInstance().add(DownloadRequest.create(baseUrl + path,
                target.getPath(), r));
        await(() -> r.completed != null || r.failed != null);
        assertNull(r.failed);
        assertNotNull(r.completed);
        return r;
    }

    /**
     * Each report must give total FILE.length and a current value above the one before; a resume
     * from 7000 must report more than 7000 first, keep total at 20000 rather than 13000, and end
     * at 20000.
     */
    private static void assertProgress(DownloadRecorder r, long from) {
        long last = from;
        for (long[] p : r.progress) {
            assertEquals(FILE.length, p[0]);
            assertTrue(p[1] > last);
            last = p[1];
        }
        assertEquals(FILE.length, last);
    }

    /**
     * POSTs to /echo, which returns the raw body; parseResponse returns null because these tests
     * read the stream directly.
     */
    private static Request<Object> multipart(Map<String, String> params) {
        return new Request<Object>(RequestMethodType.POST, baseUrl + "/echo", params, null, null,
                "multipart/form-data;charset=utf-8;boundary=kwboundary", null) {
            @Override
            protected ResponseEnvelope<Object> parseResponse(HttpResponse response) {
                return null;
            }
        };
    }

    @Test
    public void multipartPartsEndBeforeTheClosingBoundary() throws Exception {
        // Calls HttpStack directly, so no queue or callback is involved.
        NetworkResponse r = new HttpStack().perform(multipart(Collections.singletonMap("note", "hi")));
        String body = new String(r.getStream().readAllBytes(), StandardCharsets.UTF_8);
        r.getStream().close();
        // The part's value must be followed by CRLF before the closing "--kwboundary--" line.
        assertTrue(body, body.endsWith("\r\n\r\nhi\r\n--kwboundary--\r\n"));
    }

    @Test
    public void aListenerFailingAfterConnectLeavesAPlainRequestItsResponse() throws Exception {
        HttpStack stack = new HttpStack();
        // The listener throws only after the connection is made, and the status must still be 200.
        stack.setListener(new ConnectionListener() {
            @Override
            public void beforeConnect(Request request, HttpURLConnection conn) {
            }

            @Override
            public void afterConnect(Request request, HttpURLConnection conn) throws IOException {
                throw new IOException("listener failed");
            }
        });
        NetworkResponse r = stack.perform(multipart(Collections.singletonMap("note", "hi")));
        r.getStream().close();
        assertEquals(200, r.getStatusCode());
    }

    @Test
    public void addWaitsWhileTheQueueIsScanned() throws Exception {
        RequestQueue queue = new RequestQueue(0);
        queue.add(DownloadRequest.create(baseUrl + "/file", "a.bin", null));
        Thread[] adder = new Thread[1];
        // Starts a second add from inside the scan and spins until that thread blocks or ends;
        // returning false lets the scan finish and release the queue.
        queue.contains(request -> {
            adder[0] = new Thread(() -> queue.add(DownloadRequest.create(baseUrl + "/file", "b.bin", null)));
            adder[0].start();
            while (adder[0].isAlive() && adder[0].getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            // If add did not wait for the scan, the thread would already have finished.
            assertTrue("add changed the set during the scan", adder[0].isAlive());
            return false;
        });
        // After the scan ends, the blocked add must be able to complete.
        adder[0].join();
    }
}
