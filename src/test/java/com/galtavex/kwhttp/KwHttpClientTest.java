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
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * The HTTP core end to end: ServiceProxy, RequestCall and DownloadRequest through KwHttpClient
 * against a local server, with callbacks taken from the main looper.
 */
@RunWith(SdkTestSupport.ProvidersAtStartRunner.class)
public class KwHttpClientTest {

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

        @Post("/items")
        @Name("addItem")
        RequestCall<List<Item>> add(@Body Item item);

        @Get("/missing")
        RequestCall<Object> missing();

        @Get("/bad")
        RequestCall<Item> bad();

        @Get("/slow")
        RequestCall<Object> slow();
    }

    static class Recorder<T> implements ResponseCallback<T> {
        boolean started;
        HttpResponse2<T> response;
        KwRequestException error;
        boolean onMain = true;

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onNext(HttpResponse2<T> r) {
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

    private static final byte[] FILE = new byte[20000];
    private static HttpServer server;
    private static String baseUrl;
    private static final List<String> ranges = new ArrayList<>();
    private TestApi api;

    @Before
    public void setUp() throws IOException {
        // KwHttpClient starts its workers on init, and the server lives as long as the JVM.
        if (KwHttpClient.getInstance().getContext() == null) {
            KwHttpClient.getInstance().init(RuntimeEnvironment.getApplication(),
                    new ClientConfig.Builder().build());
        }
        if (server == null) {
            for (int i = 0; i < FILE.length; i++) {
                FILE[i] = (byte) (i * 31);
            }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
            for (String pair : ex.getRequestURI().getQuery().split("&")) {
                String[] kv = pair.split("=");
                data.addProperty(kv[0], kv[1]);
            }
            boolean bad = data.get("name").getAsString().equals("nobody");
            reply(ex, 200, "{\"code\":" + (bad ? 7 : 0) + ",\"msg\":\"" + (bad ? "no such item" : "ok")
                    + "\",\"data\":" + data + "}");
        } else if (path.equals("/items")) {
            JsonObject body = new Gson().fromJson(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8), JsonObject.class);
            reply(ex, 200, "{\"code\":0,\"msg\":\"" + body.get("name").getAsString()
                    + "\",\"data\":[" + body.get("data") + "]}");
        } else if (path.equals("/bad")) {
            reply(ex, 200, "not json");
        } else if (path.equals("/slow")) {
            sleep(300);
            reply(ex, 200, "{\"code\":0,\"msg\":\"late\"}");
        } else if (path.equals("/file")) {
            String range = ex.getRequestHeaders().getFirst("Range");
            if (ex.getRequestMethod().equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(FILE.length));
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            ranges.add(range);
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) {
                ex.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (FILE.length - 1) + "/" + FILE.length);
            }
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
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    private static <T> Recorder<T> send(RequestCall<T> call) throws Exception {
        Recorder<T> r = new Recorder<>();
        call.enqueue(r);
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
    }

    @Test
    public void failuresReachOnFailure() throws Exception {
        Recorder<Object> status = send(api.missing());
        assertTrue(status.error instanceof ClientErrorException);
        assertEquals(404, status.error.basicResponse.getStatusCode());

        assertTrue(send(api.bad()).error instanceof JsonParseErrorException);

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Recorder<Item> refused = send(service("http://127.0.0.1:" + closedPort).item("a", 1));
        assertTrue(refused.error instanceof ServerErrorException);
        assertNull(refused.response);
    }

    @Test
    public void cancelByTagDropsTheCallback() throws Exception {
        Object tag = "screen";
        Recorder<Object> canceled = new Recorder<>();
        api.slow().enqueue(tag, canceled);
        KwHttpClient.getInstance().cancelAll(tag);

        // A later request with no tag still completes, and by then the canceled one has too.
        Recorder<Object> other = send(api.slow());
        assertTrue(other.response.isSuccess());
        sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(canceled.started);
        assertFalse(canceled.done());
    }

    @Test
    public void downloadsAndResumesWithProgress() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File fresh = new File(dir, "fresh.bin");
        DownloadRecorder full = download(fresh);
        assertArrayEquals(FILE, Files.readAllBytes(fresh.toPath()));
        assertEquals(fresh.getPath(), full.completed.getFile().getPath());
        assertNull(ranges.get(ranges.size() - 1));
        assertProgress(full, 0);

        // A partial file, under its own name or the temp name, is kept and completed.
        for (String name : Arrays.asList("partial.bin", "partial2.bin.tmp")) {
            File part = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(part)) {
                out.write(FILE, 0, 7000);
            }
            File target = new File(dir, name.replace(".tmp", ""));
            assertProgress(download(target), 7000);
            assertEquals("bytes=7000-", ranges.get(ranges.size() - 1));
            assertArrayEquals(FILE, Files.readAllBytes(target.toPath()));
            assertFalse(new File(target.getPath() + ".tmp").exists());
        }
    }

    private DownloadRecorder download(File target) throws Exception {
        DownloadRecorder r = new DownloadRecorder();
        KwHttpClient.getInstance().add(DownloadRequest.create(baseUrl + "/file",
                target.getPath(), r));
        await(() -> r.completed != null || r.failed != null);
        assertNull(r.failed);
        assertNotNull(r.completed);
        return r;
    }

    private static void assertProgress(DownloadRecorder r, long from) {
        long last = from;
        for (long[] p : r.progress) {
            assertEquals(FILE.length, p[0]);
            assertTrue(p[1] > last);
            last = p[1];
        }
        assertEquals(FILE.length, last);
    }
}
