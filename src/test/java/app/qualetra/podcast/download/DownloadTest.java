/*
 * Drives the audio bridge end to end against an in-process HTTP server on an ephemeral port of
 * 127.0.0.1. Each test sends bridge calls through the WebLayer rule, and the server, routed by
 * path in answer, plays the remote side. Each request the server handles is logged into requests,
 * so tests can check query strings and headers in arrival order, while listen and answers collect
 * bridge events such as progress and errors. Results are then checked as files under
 * podcasts/<episodeId> in the activity's files directory. A fresh server starts before each test
 * and stops after it, so request indexes begin at zero in every test.
 */
package app.qualetra.podcast.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.CookieManager;

import app.qualetra.podcast.WebLayer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

/** Through the bridge, against a local HTTP server: downloads, managing them, images. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Served by /audio.mp3 and /slow.mp3 and compared byte for byte with the saved file.
     */
    private static final byte[] AUDIO = new byte[300_000];
    /**
     * Body of every image path, so a saved cover or episode image can be compared against it.
     */
    private static final byte[] COVER = "cover".getBytes(StandardCharsets.UTF_8);

    static {
        // A fixed seed gives the same 300,000 bytes on every run.
        new Random(7).nextBytes(AUDIO);
    }

    @Rule
    public WebLayer web = new WebLayer();

    private HttpServer server;
    private String base;
    /** Each request the server saw: path?query, then its Cookie, Authorization and ticket headers. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets several requests be served at once, so one slow stream does not
        // hold back the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServing() {
        // A delay of 0 closes at once and cuts off any stream still running, such as an unfinished
        // /slow.mp3.
        server.stop(0);
    }

    /**
     * Logs the request before answering, so redirected and failing requests appear in requests
     * too. The response is chosen by path alone, so a query such as the ticket parameter does not
     * affect routing.
     */
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI() + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie")
            + " authorization=" + exchange.getRequestHeaders().getFirst("Authorization")
            + " ticket=" + exchange.getRequestHeaders().getFirst("X-Download-Ticket"));
        switch (path) {
            case "/audio.mp3":
                send(exchange, 200, AUDIO);
                break;
            case "/cover.jpg":
            case "/img1.jpg":
            case "/img2.jpg":
                send(exchange, 200, COVER);
                break;
            case "/moved":
                // The relative Location /gone falls to the default branch and gets a 404, so
                // following it yields no audio; the redirect test relies on the download then
                // going to its proxyUrl.
                exchange.getResponseHeaders().add("Location", "/gone");
                send(exchange, 302, new byte[0]);
                break;
            case "/private":
                // A JSON 401 body, which the test expects the bridge to turn into its sign-in
                // error message.
                send(exchange, 401, "{\"message\":\"Unauthenticated.\"}".getBytes(StandardCharsets.UTF_8));
                break;
            case "/slow.mp3":
                // The full length is announced up front, but the body arrives in 10,000-byte
                // chunks with a 100 ms pause after each: 300,000 / 10,000 = 30 chunks, about 3 s
                // in all, leaving time to cancel after the first progress event.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < AUDIO.length; i += 10_000) {
                        out.write(AUDIO, i, Math.min(10_000, AUDIO.length - i));
                        out.flush();
                        Thread.sleep(100);
                    }
                } catch (IOException | InterruptedException e) {
                    // the app went away mid-download
                }
                break;
            case "/hls/master.m3u8":
                // The master playlist names one variant by a relative path, which resolves against
                // /hls/ to /hls/v/index.m3u8.
                send(exchange, 200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=64000\nv/index.m3u8\n");
                break;
            case "/hls/v/index.m3u8":
                // A media playlist with an AES-128 key and three segments, all relative, so they
                // resolve under /hls/v/ and are answered by the default branch below.
                send(exchange, 200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                    + "#EXTINF:10,\nseg0.ts\n#EXTINF:10,\nseg1.ts\n#EXTINF:10,\nseg2.ts\n#EXT-X-ENDLIST\n");
                break;
            default:
                if (path.startsWith("/hls/v/")) {
                    send(exchange, 200, "bytes of " + path);
                } else {
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // HttpServer reads a length of 0 as a chunked body of unknown size and -1 as no body, so
        // an empty body, as for the 302, is sent as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Merges episodeId and the server-relative url into the extra JSON in more, which must be a
     * valid JSON object string, at least "{}".
     */
    private JSONObject download(String episodeId, String url, String more) throws JSONException {
        JSONObject options = new JSONObject(more).put("episodeId", episodeId).put("url", base + url);
        return web.call("QualetraAudio", "downloadEpisode", options.toString());
    }

    private JSONObject audio(String method, String episodeId) throws JSONException {
        // Returns only the data object, so it suits calls that succeed; getJSONObject throws a
        // JSONException if the answer has no data.
        return web.call("QualetraAudio", method, "{\"episodeId\":\"" + episodeId + "\"}").getJSONObject("data");
    }

    private static byte[] bytes(String fileUri) throws IOException {
        // Each localUri is a file URI; its parsed path turns it back into a readable file.
        return Files.readAllBytes(new File(Uri.parse(fileUri).getPath()).toPath());
    }

    @Test
    public void directDownloadSavesAudioAndCoverWithRisingProgress() throws Exception {
        // Registered before the download, so events from this download are captured.
        String progress = web.listen("QualetraAudio", "downloadProgress");
        String completed = web.listen("QualetraAudio", "downloadCompleted");
        JSONObject done = download("ep1", "/audio.mp3", "{\"artwork\":\"" + base + "/cover.jpg\"}")
            .getJSONObject("data");

        assertTrue(done.getString("localUri").endsWith("/podcasts/ep1/audio.mp3"));
        assertArrayEquals(AUDIO, bytes(done.getString("localUri")));
        assertTrue(done.getString("localArtworkUri").endsWith("/podcasts/ep1/cover.jpg"));
        assertArrayEquals(COVER, bytes(done.getString("localArtworkUri")));
        // Because last starts at 0 and the comparison is strict, each reported percent must rise.
        // For example, a first event of 0 fails, and the final event must be exactly 100.
        int last = 0;
        for (JSONObject event : web.answers(progress)) {
            int percent = event.getJSONObject("data").getInt("progress");
            assertTrue(percent > last);
            last = percent;
        }
        assertEquals(100, last);
        assertEquals("completed", web.answers(completed).get(0).getJSONObject("data").getString("status"));
    }

    @Test
    public void hlsDownloadRewritesThePlaylistToLocalKeyAndSegments() throws Exception {
        String localUri = download("ep1", "/hls/master.m3u8", "{}").getJSONObject("data").getString("localUri");

        // The local playlist takes the master's place. Its key and segments are renamed by
        // position, key.bin to key_0.bin and seg0.ts..seg2.ts to segment_0.ts..segment_2.ts, and
        // are stored beside it in the episode folder.
        assertTrue(localUri.endsWith("/podcasts/ep1/local_playlist.m3u8"));
        String playlist = new String(bytes(localUri), StandardCharsets.UTF_8);
        assertTrue(playlist.contains("#EXT-X-KEY:METHOD=AES-128,URI=\"key_0.bin\""));
        assertTrue(playlist.contains("#EXTINF:10,\nsegment_0.ts\n#EXTINF:10,\nsegment_1.ts\n#EXTINF:10,\nsegment_2.ts\n"));
        File folder = new File(Uri.parse(localUri).getPath()).getParentFile();
        // The stored contents name their source path, tying key_0.bin to /hls/v/key.bin and
        // segment_2.ts to /hls/v/seg2.ts.
        assertEquals("bytes of /hls/v/key.bin", new String(Files.readAllBytes(new File(folder, "key_0.bin").toPath())));
        assertEquals("bytes of /hls/v/seg2.ts", new String(Files.readAllBytes(new File(folder, "segment_2.ts").toPath())));
    }

    @Test
    public void redirectFallbackTicketAndFirstPartyCookiesGoOut() throws Exception {
        // The cookie value is stored URL-encoded. The asserts below expect it to go out unchanged
        // in Cookie, but decoded to abc|def in the Bearer Authorization header.
        CookieManager.getInstance().setCookie(base, "access_token=abc%7Cdef");
        // /moved redirects to a 404, so the download can only succeed through proxyUrl. The ticket
        // contains a space so that its two encodings can be told apart.
        JSONObject done = download("ep1", "/moved",
            "{\"proxyUrl\":\"" + base + "/audio.mp3\",\"downloadTicket\":\"t 1\"}");

        assertTrue(done.getBoolean("success"));
        assertArrayEquals(AUDIO, bytes(done.getJSONObject("data").getString("localUri")));
        // Request order: 0 is /moved with the ticket in the query (space as +) and raw in
        // X-Download-Ticket. 1 is the followed redirect to /gone, without the query. 2 is the
        // proxyUrl fallback, carrying the ticket and both auth headers.
        assertTrue(requests.get(0).startsWith("/moved?ticket=t+1 "));
        assertTrue(requests.get(0).endsWith(" ticket=t 1"));
        assertTrue(requests.get(1).startsWith("/gone "));
        assertTrue(requests.get(2).startsWith("/audio.mp3?ticket=t+1 "));
        assertTrue(requests.get(2).contains("cookie=access_token=abc%7Cdef"));
        assertTrue(requests.get(2).contains("authorization=Bearer abc|def"));
    }

    @Test
    public void unauthorizedEndsInSignInErrorWithoutFolderAndMissingArgumentsReject() throws Exception {
        String errors = web.listen("QualetraAudio", "downloadError");
        JSONObject failed = download("ep1", "/private", "{}");

        // The failure shows up four ways: success is false, a downloadError event carries the
        // Persian text checked below, no download is recorded, and no podcasts/ep1 folder is left
        // behind.
        assertFalse(failed.getBoolean("success"));
        assertTrue(web.answers(errors).get(0).getJSONObject("data").getString("error")
            .contains("برای دانلود این اپیزود لطفاً وارد حساب کاربری خود شوید."));
        assertFalse(audio("checkDownloaded", "ep1").getBoolean("isDownloaded"));
        assertFalse(new File(web.activity.getFilesDir(), "podcasts/ep1").exists());

        // Each required field is checked separately, and each missing field gives its own error
        // message.
        assertEquals("episodeId is required", web.call("QualetraAudio", "downloadEpisode",
            "{\"url\":\"" + base + "/audio.mp3\"}").getJSONObject("error").getString("message"));
        assertEquals("url is required", web.call("QualetraAudio", "downloadEpisode",
            "{\"episodeId\":\"ep1\"}").getJSONObject("error").getString("message"));
    }

    @Test
    public void downloadsAreCheckedFoundDeletedAndCancelled() throws Exception {
        // Before any download, checkDownloaded reports false with a JSON null localUri.
        JSONObject before = audio("checkDownloaded", "ep1");
        assertFalse(before.getBoolean("isDownloaded"));
        assertTrue(before.isNull("localUri"));
        String localUri = download("ep1", "/audio.mp3", "{}").getJSONObject("data").getString("localUri");

        JSONObject checked = audio("checkDownloaded", "ep1");
        assertTrue(checked.getBoolean("isDownloaded"));
        assertEquals(localUri, checked.getString("localUri"));
        JSONObject found = audio("getDownloadedUri", "ep1");
        assertTrue(found.getBoolean("isDownloaded"));
        assertEquals(localUri, found.getString("localUri"));
        // Deleting removes the whole episode folder, not just the audio file.
        assertTrue(audio("deleteDownloaded", "ep1").getBoolean("deleted"));
        assertFalse(new File(Uri.parse(localUri).getPath()).getParentFile().exists());
        assertFalse(audio("getDownloadedUri", "ep1").getBoolean("isDownloaded"));

        String progress = web.listen("QualetraAudio", "downloadProgress");
        // post returns a handle rather than an answer; awaiting that handle later yields the
        // answer, which leaves room to cancel mid-transfer.
        String slow = web.post("QualetraAudio", "downloadEpisode",
            "{\"episodeId\":\"ep2\",\"url\":\"" + base + "/slow.mp3\"}");
        // Waiting for the first progress event puts the cancel inside the roughly 3 s transfer,
        // well within both timeouts.
        web.await(progress, 5_000);
        web.call("QualetraAudio", "cancelDownload", "{\"episodeId\":\"ep2\"}");
        JSONObject cancelled = web.await(slow, 10_000).get(0);
        // The pending download ends with an error carrying the bridge's cancellation text, and the
        // partial ep2 folder is removed.
        assertEquals("دانلود لغو شد.", cancelled.getJSONObject("error").getString("message"));
        assertFalse(new File(web.activity.getFilesDir(), "podcasts/ep2").exists());
    }

    @Test
    public void episodeImagesAreSavedForHttpUrlsOnly() throws Exception {
        // ep1 is downloaded first, and the images are then saved into the same podcasts/ep1
        // folder.
        download("ep1", "/audio.mp3", "{}");
        // Four inputs: a served image, a data: URI, a path the server answers with 404, and a
        // second served image.
        JSONArray urls = new JSONArray().put(base + "/img1.jpg").put("data:image/png;base64,AAAA")
            .put(base + "/missing.jpg").put(base + "/img2.jpg");
        JSONArray images = web.call("QualetraAudio", "saveEpisodeImages",
            new JSONObject().put("episodeId", "ep1").put("urls", urls).toString())
            .getJSONObject("data").getJSONArray("images");

        // Only the two fetched http images come back: the data: URI is skipped and the 404 is
        // dropped. Each local name keeps its input index, so img2 at index 3 becomes
        // nawaqab_3.jpg, not nawaqab_1.jpg.
        assertEquals(2, images.length());
        assertEquals(base + "/img1.jpg", images.getJSONObject(0).getString("url"));
        assertTrue(images.getJSONObject(0).getString("localUri").endsWith("/podcasts/ep1/nawaqab_0.jpg"));
        assertEquals(base + "/img2.jpg", images.getJSONObject(1).getString("url"));
        assertArrayEquals(COVER, bytes(images.getJSONObject(1).getString("localUri")));
        assertTrue(images.getJSONObject(1).getString("localUri").endsWith("/podcasts/ep1/nawaqab_3.jpg"));
    }
}
