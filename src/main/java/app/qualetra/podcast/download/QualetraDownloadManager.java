/*
 * Downloads podcast episodes for offline playback into a per-episode folder under the app's files
 * directory. An episode is saved either as an HLS package or as a single audio file, plus optional
 * cover art and extra episode images. The HLS package is a rewritten local playlist with numbered
 * segment and key files. Work runs on static background executors, so callers learn the outcome
 * only through listener callbacks, which arrive on worker threads. Every HTTP request goes through
 * openConnectionWithRedirects, which follows redirects by hand, adds the ticket, browser-style
 * headers and cookies from the WebView cookie store, and writes Set-Cookie responses back into
 * that store. Cancellation is shared state: cancelDownload marks an episode id, the download loops
 * poll that mark and abort with InterruptedException, and the episode folder is then deleted.
 */
package app.qualetra.podcast.download;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QualetraDownloadManager {

    /**
     * Upper bound on how many images one saveImages call attempts; URLs at index 100 or later are
     * never looked at.
     */
    private static final int MAX_EPISODE_IMAGES = 100;
    /**
     * saveImages stops the batch after this many failures in a row; any download that completes
     * resets the streak to zero.
     */
    private static final int MAX_IMAGE_FAILURES_IN_A_ROW = 3;

    /**
     * Receives only the images that were saved, keyed by remote URL with the local file URI as
     * value; it is called exactly once per saveImages call, on the image worker thread, even when
     * the map is empty.
     */
    public interface ImagesListener {
        void onDone(Map<String, String> uriByUrl);
    }

    private static final String TAG = "QualetraDownloadManager";
    /**
     * Sent as the User-Agent header on every hop made by openConnectionWithRedirects, including
     * segment, key and image requests.
     */
    private static final String BROWSER_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 PodcastApp/1.0";

    /**
     * Callbacks run on executor threads, not the caller's thread. Each startDownload run ends with
     * exactly one onSuccess or one onError, and the onProgress values within a run only ever
     * increase.
     */
    public static interface DownloadProgressListener {
        void onProgress(int percent);
        void onSuccess(String localUri, String localCoverUri);
        void onError(String errorMessage);
    }

    /**
     * At most two whole-episode downloads run at once; further startDownload calls wait in this
     * pool's queue. The pool is static and is never shut down.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    // Episode IDs whose downloads were cancelled
    private static final Set<String> cancelledDownloads = Collections.synchronizedSet(new HashSet<>());

    /**
     * Only sets the mark; a running job notices it at its next check. The mark is cleared by the
     * running job's finally block or by the next startDownload for the same id, so a cancel sent
     * while nothing is running stays in place until then.
     */
    public static void cancelDownload(String episodeId) {
        cancelledDownloads.add(episodeId);
    }

    /**
     * Called between steps and after each read buffer. It throws a checked InterruptedException so
     * that startDownload can tell a cancellation apart from a network or disk failure.
     */
    private static void checkCancelled(String episodeId) throws InterruptedException {
        if (cancelledDownloads.contains(episodeId)) {
            throw new InterruptedException("Download was cancelled");
        }
    }

    /**
     * Plain string replacement of the scheme, host and port prefix; path and query are kept. For
     * example, a local development URL on port 8000 ending in /a/b.m3u8 becomes the API host over
     * https with /a/b.m3u8. Null input passes through as null.
     */
    private static String normalizeHost(String url) {
        if (url == null) return null;
        // Map local development hosts to the API host
        return url.replace("http://localhost:8000", "https://api.podcast.example")
                  .replace("http://127.0.0.1:8000", "https://api.podcast.example")
                  .replace("https://localhost:8000", "https://api.podcast.example")
                  .replace("https://127.0.0.1:8000", "https://api.podcast.example");
    }

    /**
     * Returns "" for a blank path. Absolute http(s) paths ignore the base. Anything else uses
     * java.net.URL relative resolution: base ".../hls/master.m3u8" with "v1/a.ts" gives
     * ".../hls/v1/a.ts", while "/k.bin" replaces the whole path.
     */
    private static String resolveUrl(String baseUrl, String relativePath) {
        if (relativePath == null || relativePath.trim().isEmpty()) return "";
        String path = relativePath.trim();
        
        // If path is absolute URL, return normalized
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return normalizeHost(path);
        }
        
        try {
            URL base = new URL(baseUrl);
            // Resolve path properly against base url
            URL resolved = new URL(base, path);
            return normalizeHost(resolved.toString());
        } catch (Exception e) {
            // Fallback for simple concatenation
            if (baseUrl.endsWith("/") && path.startsWith("/")) {
                return normalizeHost(baseUrl.substring(0, baseUrl.length() - 1) + path);
            }
            // When URL parsing fails, the fallback joins the two parts with exactly one slash:
            // "x/" + "/y" becomes "x/y", and "x" + "y" becomes "x/y".
            if (!baseUrl.endsWith("/") && !path.startsWith("/")) {
                return normalizeHost(baseUrl + "/" + path);
            }
            // Remaining case: exactly one side carries the slash, so plain concatenation already
            // yields a single one.
            return normalizeHost(baseUrl + path);
        }
    }

    /**
     * Turns per-segment completion fractions into one overall percent in [basePercent, basePercent
     * + range], capped at maxPercent. Only increases are forwarded to the listener. Several
     * segment worker threads call update, which is why it is synchronized.
     */
    static class SegmentProgress {
        private final double[] fractions;
        private final int total;
        private final float basePercent;
        private final float range;
        private final int maxPercent;
        private final DownloadProgressListener listener;
        private double sum = 0d;
        private int lastEmitted;

        SegmentProgress(int segmentCount, float basePercent, float range, int maxPercent, DownloadProgressListener listener) {
            // Reserves at least one slot, and total matches it, so a playlist with zero segments
            // cannot divide by zero.
            this.fractions = new double[Math.max(segmentCount, 1)];
            this.total = Math.max(segmentCount, 1);
            this.basePercent = basePercent;
            this.range = range;
            this.maxPercent = maxPercent;
            this.listener = listener;
            // Starts at the base so the first emitted value must exceed it; the HLS path has
            // already reported 8 by the time this object is used.
            this.lastEmitted = Math.round(basePercent);
        }

        /**
         * segmentIndex must lie in [0, total); an index outside that range throws
         * ArrayIndexOutOfBoundsException.
         */
        synchronized void update(int segmentIndex, double fraction) {
            double newFraction = Math.max(0d, Math.min(1d, fraction));
            // Ignores values that do not grow. A retry restarting at 0 therefore never moves
            // progress backwards, and sum always equals the total of the stored fractions.
            if (newFraction <= fractions[segmentIndex]) return;
            sum += newFraction - fractions[segmentIndex];
            fractions[segmentIndex] = newFraction;
            // Example: base 8, range 90, 10 segments and sum 2.5 gives 8 + 90 * 0.25 = 30.5, which
            // rounds to 31. The cap of 98 keeps 100 for startDownload to report after everything
            // has finished.
            int percent = Math.min(maxPercent, (int) Math.round(basePercent + range * (sum / total)));
            if (percent > lastEmitted) {
                lastEmitted = percent;
                listener.onProgress(percent);
            }
        }
    }

    // Limit how many .ts segments download at the same time.
    private static final int SEGMENT_PARALLELISM = 4;
    /**
     * Counts every try, including the first; the waits between tries are 400 ms and then 800 ms.
     */
    private static final int SEGMENT_MAX_ATTEMPTS = 3;

    /**
     * A single thread, so image batches run one after another and never compete with the episode
     * download pool.
     */
    private static final ExecutorService imageExecutor =
            Executors.newSingleThreadExecutor();

    /** Get the directory for a specific episode. */
    public static File getEpisodeDirectory(Context context, String episodeId) {
        // The layout is filesDir/podcasts/<episodeId>, and the id is used unchanged as the folder
        // name.
        File baseDir = new File(context.getFilesDir(), "podcasts");
        return new File(baseDir, episodeId);
    }

    /**
     * Either file counts as downloaded. local_playlist.m3u8 is only written after every segment
     * has succeeded, but audio.mp3 is created as soon as a direct download starts streaming, so
     * this returns true while that download is still running.
     */
    public static boolean isEpisodeDownloaded(Context context, String episodeId) {
        File dir = getEpisodeDirectory(context, episodeId);
        if (!dir.exists() || !dir.isDirectory()) return false;
        File m3u8 = new File(dir, "local_playlist.m3u8");
        File mp3 = new File(dir, "audio.mp3");
        return m3u8.exists() || mp3.exists();
    }

    /**
     * Prefers the HLS playlist over audio.mp3 and returns null when neither exists.
     */
    public static String getLocalEpisodeUri(Context context, String episodeId) {
        File dir = getEpisodeDirectory(context, episodeId);
        File m3u8 = new File(dir, "local_playlist.m3u8");
        if (m3u8.exists()) return Uri.fromFile(m3u8).toString();
        File mp3 = new File(dir, "audio.mp3");
        if (mp3.exists()) return Uri.fromFile(mp3).toString();
        return null;
    }

    public static String getLocalArtworkUri(Context context, String episodeId) {
        File dir = getEpisodeDirectory(context, episodeId);
        File cover = new File(dir, "cover.jpg");
        if (cover.exists()) return Uri.fromFile(cover).toString();
        return null;
    }

    /**
     * Marks the id as cancelled first so a running job stops at its next check, then deletes the
     * folder. The result reflects only the top folder's deletion and is true when the folder was
     * already absent.
     */
    public static boolean deleteEpisode(Context context, String episodeId) {
        cancelDownload(episodeId);
        File dir = getEpisodeDirectory(context, episodeId);
        return deleteRecursive(dir);
    }

    /**
     * Results of deleting the children are ignored; the returned value comes from the final
     * delete, which fails if any child could not be removed.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return true;
        }
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * The shorter overloads fill in the missing fallback URL, cookies and ticket with null.
     */
    public static void startDownload(Context context, String episodeId, String streamUrl, String artworkUrl, DownloadProgressListener listener) {
        startDownload(context, episodeId, streamUrl, null, artworkUrl, listener);
    }

    public static void startDownload(Context context, String episodeId, String streamUrl, String fallbackUrl, String artworkUrl, DownloadProgressListener listener) {
        startDownload(context, episodeId, streamUrl, fallbackUrl, artworkUrl, null, listener);
    }

    public static void startDownload(Context context, String episodeId, String streamUrl, String fallbackUrl, String artworkUrl, String userCookies, DownloadProgressListener listener) {
        startDownload(context, episodeId, streamUrl, fallbackUrl, artworkUrl, userCookies, null, listener);
    }

    public static void startDownload(Context context, String episodeId, String streamUrl, String fallbackUrl, String artworkUrl, String userCookies, String downloadTicket, DownloadProgressListener listener) {
        // Clears any stale cancel mark before queueing, so a cancel left over from an earlier run
        // does not stop this one. The mark is keyed only by episode id, so two queued runs for the
        // same id share it.
        cancelledDownloads.remove(episodeId);
        executor.execute(() -> {
            // Everything from here on runs on the shared executor, and every listener call for
            // this run comes from this thread.
            File targetDir = getEpisodeDirectory(context, episodeId);
            if (!targetDir.exists()) {
                if (!targetDir.mkdirs()) {
                    listener.onError("امکان ساخت پوشه ذخیره‌سازی آفلاین وجود ندارد.");
                    return;
                }
            }

            try {
                // Reports a small value before any network work, so the caller sees the download
                // has started.
                listener.onProgress(3);
                
                try {
                    // Asks the WebView cookie store to persist its pending cookies before requests
                    // start reading from it; any failure is ignored and the download carries on.
                    CookieManager.getInstance().flush();
                } catch (Exception e) {
                    // Ignore
                }

                String localStreamUri = null;

                // Any URL containing ".m3u8" anywhere, including in the query, takes the HLS path,
                // and that path has no fallback URL.
                if (streamUrl != null && streamUrl.contains(".m3u8")) {
                    localStreamUri = downloadHlsPackage(episodeId, streamUrl, userCookies, downloadTicket, targetDir, listener);
                } else {
                    // Non-HLS direct MP3 download with fallback support
                    try {
                        localStreamUri = downloadDirectFile(episodeId, streamUrl, userCookies, downloadTicket, targetDir, listener);
                    } catch (Exception e) {
                        // The fallback is tried only when it is non-empty and differs from the
                        // stream URL. It uses the same listener and rewrites audio.mp3 from the
                        // start, and its own failure propagates to the outer catch.
                        if (fallbackUrl != null && !fallbackUrl.isEmpty() && !fallbackUrl.equals(streamUrl)) {
                            localStreamUri = downloadDirectFile(episodeId, fallbackUrl, userCookies, downloadTicket, targetDir, listener);
                        } else {
                            throw e;
                        }
                    }
                }

                String localArtworkUri = null;
                if (artworkUrl != null && !artworkUrl.isEmpty()) {
                    try {
                        File coverFile = new File(targetDir, "cover.jpg");
                        // An existing cover file is reused. Downloads are fetched with null user
                        // cookies and no ticket, so only the WebView cookie store applies.
                        if (!coverFile.exists()) {
                            downloadBinary(artworkUrl, coverFile, null);
                        }
                        // A missing or empty cover yields a null artwork URI but never fails the
                        // episode download.
                        if (coverFile.exists() && coverFile.length() > 0) {
                            localArtworkUri = Uri.fromFile(coverFile).toString();
                        }
                    } catch (Exception e) {
                        // Cover art is optional
                    }
                }

                // 100 is only reported here, after both the audio and the optional cover are done.
                listener.onProgress(100);
                listener.onSuccess(localStreamUri, localArtworkUri);

            } catch (InterruptedException e) {
                // Cancellation removes the whole folder, partial files included, so
                // isEpisodeDownloaded is false afterwards.
                deleteRecursive(targetDir);
                listener.onError("دانلود لغو شد.");
            } catch (Exception e) {
                // Any other failure also deletes everything, and the user message falls back to a
                // generic connection text when the exception has no message.
                deleteRecursive(targetDir);
                String errorMsg = "خطا در دانلود فایل آفلاین: " + (e.getMessage() != null ? e.getMessage() : "خطا در اتصال به سرور دانلود.");
                listener.onError(errorMsg);
            } finally {
                // Clears the mark on success, error and cancellation alike, so a later run of the
                // same id starts clean.
                cancelledDownloads.remove(episodeId);
            }
        });
    }

    /**
     * Pairs the open 2xx connection with the URL reached after redirects; callers use that URL as
     * the base for relative playlist paths.
     */
    private static class ConnectionResult {
        final HttpURLConnection connection;
        final String finalUrl;
        ConnectionResult(HttpURLConnection connection, String finalUrl) {
            this.connection = connection;
            this.finalUrl = finalUrl;
        }
    }

    private static class FetchResult {
        final String content;
        final String finalUrl;
        FetchResult(String content, String finalUrl) {
            this.content = content;
            this.finalUrl = finalUrl;
        }
    }

    /**
     * Follows up to 10 redirects by hand so each hop gets the headers, cookies and ticket again,
     * and each hop's Set-Cookie is stored. It returns a connected 2xx connection whose body the
     * caller must read; any other outcome throws IOException with a user-facing message.
     */
    private static ConnectionResult openConnectionWithRedirects(String urlString, String userCookies, String downloadTicket) throws Exception {
        String currentUrl = normalizeHost(urlString);
        // The ticket is appended once, URL-encoded, unless the URL already contains "ticket=". For
        // example, "...?x=1" becomes "...?x=1&ticket=abc". Redirect targets do not get the
        // parameter added again; they only receive the header.
        if (downloadTicket != null && !downloadTicket.trim().isEmpty() && !currentUrl.contains("ticket=")) {
            String sep = currentUrl.contains("?") ? "&" : "?";
            currentUrl += sep + "ticket=" + URLEncoder.encode(downloadTicket.trim(), "UTF-8");
        }
        int redirectCount = 0;
        while (redirectCount < 10) {
            URL url = new URL(currentUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Allows 15 seconds to connect and 30 seconds of silence between reads before the
            // request fails.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Turned off so this loop handles redirects itself and can re-send headers and cookies
            // on every hop.
            connection.setInstanceFollowRedirects(false);

            // Browser-like request headers
            connection.setRequestProperty("User-Agent", BROWSER_USER_AGENT);
            connection.setRequestProperty("Accept", "application/json, text/plain, */*");
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            connection.setRequestProperty("Origin", "https://play.podcast.example");
            connection.setRequestProperty("Referer", "https://play.podcast.example/");

            // The header goes to every hop, including redirect targets on other hosts.
            if (downloadTicket != null && !downloadTicket.trim().isEmpty()) {
                connection.setRequestProperty("X-Download-Ticket", downloadTicket.trim());
            }

            // Cookies are chosen again for each hop's URL, so a redirect to another host gets that
            // host's cookies.
            attachCookies(connection, currentUrl, userCookies);

            connection.connect();
            // getResponseCode returns -1 when the reply is not valid HTTP; the error branch below
            // handles that value.
            int status = connection.getResponseCode();

            // Store the server's Set-Cookie headers in the WebView's CookieManager.
            try {
                // Stored under the current hop's URL before the redirect check, so cookies set by
                // a redirect response are visible to attachCookies on the next hop.
                java.util.List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
                if (setCookies != null) {
                    for (String setCookie : setCookies) {
                        android.webkit.CookieManager.getInstance().setCookie(currentUrl, setCookie);
                    }
                }
            } catch (Exception ignore) {
            }

            // Treats 301, 302, 303, 307 and 308 the same way: every redirect is followed with a
            // fresh GET.
            if (status == HttpURLConnection.HTTP_MOVED_PERM ||
                status == HttpURLConnection.HTTP_MOVED_TEMP ||
                status == HttpURLConnection.HTTP_SEE_OTHER ||
                status == 307 || status == 308) {
                String redirectUrl = connection.getHeaderField("Location");
                connection.disconnect();
                if (redirectUrl == null || redirectUrl.isEmpty()) {
                    throw new IOException("پاسخ ریدایرکت سرور فاقد هدر Location است.");
                }
                // Location may be relative; it is resolved against the hop that sent it and passed
                // through host normalization.
                currentUrl = resolveUrl(currentUrl, redirectUrl);
                redirectCount++;
            } else if (status >= 200 && status < 300) {
                return new ConnectionResult(connection, currentUrl);
            } else {
                // Read error body
                String errorBody = "";
                try {
                    InputStream errorStream = connection.getErrorStream();
                    if (errorStream != null) {
                        BufferedReader errReader = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8));
                        StringBuilder errBuilder = new StringBuilder();
                        String errLine;
                        // The length check runs before each append, so the body stops after
                        // roughly 1000 characters and may overshoot by one line.
                        while ((errLine = errReader.readLine()) != null && errBuilder.length() < 1000) {
                            errBuilder.append(errLine).append("\n");
                        }
                        errReader.close();
                        errorBody = errBuilder.toString().trim();
                    }
                } catch (Exception ignore) {
                }
                connection.disconnect();
                // Log the URL without its query so the download ticket is not logged
                int queryStart = currentUrl.indexOf('?');
                String loggedUrl = queryStart >= 0 ? currentUrl.substring(0, queryStart) : currentUrl;
                Log.e(TAG, "Server error " + status + " on " + loggedUrl + " => " + errorBody);

                // A 401, or a -1 status whose body mentions "unauthenticated", gets the dedicated
                // sign-in message instead of the generic one.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED || (status == -1 && errorBody.toLowerCase().contains("unauthenticated"))) {
                    throw new IOException("برای دانلود این اپیزود لطفاً وارد حساب کاربری خود شوید.");
                }
                // The server text is cut to its first 100 characters plus "...". The reported code
                // shows a -1 status as 401.
                String serverMessage = errorBody.isEmpty() ? "" : ": " + (errorBody.length() > 100 ? errorBody.substring(0, 100) + "..." : errorBody);
                throw new IOException("خطای سرور (" + (status == -1 ? 401 : status) + ")" + serverMessage);
            }
        }
        // Reached only when the tenth redirect has been followed and yet another would be needed.
        throw new IOException("تعداد ریدایرکت‌های بیش از حد مجاز (10).");
    }

    /**
     * Only these hosts get the extra cookie lookups, the caller's cookies and the bearer header. A
     * URL that fails to parse counts as third-party.
     */
    private static boolean isFirstPartyUrl(String url) {
        try {
            String host = new URL(url).getHost();
            return "localhost".equalsIgnoreCase(host)
                    || "127.0.0.1".equals(host)
                    || "play.podcast.example".equalsIgnoreCase(host)
                    || "api.podcast.example".equalsIgnoreCase(host);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds one Cookie header. For first-party URLs it merges the cookie store's values for
     * several origin variants plus the URL itself, later sources overwriting earlier names, and
     * then the caller's cookies override all of them. Third-party URLs get only the store's
     * cookies for that URL. Pairs without "=", or with an empty name or value, are dropped. Any
     * failure is logged and the request goes out without cookies.
     */
    private static void attachCookies(HttpURLConnection connection, String url, String userCookies) {
        try {
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            java.util.Map<String, String> combinedCookies = new java.util.LinkedHashMap<>();
            boolean firstParty = isFirstPartyUrl(url);
            String[] urlsToQuery = firstParty ? new String[] {
                "http://localhost",
                "http://localhost/",
                "https://localhost",
                "https://localhost/",
                "https://play.podcast.example",
                "https://play.podcast.example/",
                "https://api.podcast.example",
                "https://api.podcast.example/",
                url
            } : new String[] { url };
            for (String queryUrl : urlsToQuery) {
                if (queryUrl != null && !queryUrl.trim().isEmpty()) {
                    String webCookies = cookieManager.getCookie(queryUrl);
                    if (webCookies != null && !webCookies.trim().isEmpty()) {
                        String[] pairs = webCookies.split(";");
                        for (String pair : pairs) {
                            String trimmed = pair.trim();
                            int idx = trimmed.indexOf('=');
                            if (idx > 0) {
                                String k = trimmed.substring(0, idx).trim();
                                String v = trimmed.substring(idx + 1).trim();
                                if (!k.isEmpty() && !v.isEmpty()) {
                                    // LinkedHashMap keeps each name at its first position while
                                    // later values overwrite it. For example, store "a=1; b=2"
                                    // merged with user "b=3" gives "a=1; b=3".
                                    combinedCookies.put(k, v);
                                }
                            }
                        }
                    }
                }
            }
            if (firstParty && userCookies != null && !userCookies.trim().isEmpty()) {
                String[] pairs = userCookies.split(";");
                for (String pair : pairs) {
                    String trimmed = pair.trim();
                    int idx = trimmed.indexOf('=');
                    if (idx > 0) {
                        String k = trimmed.substring(0, idx).trim();
                        String v = trimmed.substring(idx + 1).trim();
                        if (!k.isEmpty() && !v.isEmpty()) {
                            combinedCookies.put(k, v);
                        }
                    }
                }
            }
            if (!combinedCookies.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (java.util.Map.Entry<String, String> entry : combinedCookies.entrySet()) {
                    if (sb.length() > 0) sb.append("; ");
                    sb.append(entry.getKey()).append("=").append(entry.getValue());
                }
                connection.setRequestProperty("Cookie", sb.toString());
                
                // For first-party hosts, access_token is also sent as a bearer token. It is
                // percent-decoded only when it contains an encoded "|" (%7C), and it is sent
                // unchanged if decoding fails.
                if (firstParty && combinedCookies.containsKey("access_token")) {
                    String token = combinedCookies.get("access_token");
                    if (token != null && !token.trim().isEmpty()) {
                        String decodedToken = token;
                        if (token.contains("%7C") || token.contains("%7c")) {
                            try {
                                decodedToken = URLDecoder.decode(token, "UTF-8");
                            } catch (Exception ignored) {}
                        }
                        connection.setRequestProperty("Authorization", "Bearer " + decodedToken);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error attaching cookies: " + e.getMessage());
        }
    }

    /**
     * Reads the whole body as UTF-8 line by line, so every line ending becomes "\n", including a
     * trailing one.
     */
    private static FetchResult fetchText(String urlString, String userCookies, String downloadTicket) throws Exception {
        ConnectionResult result = openConnectionWithRedirects(urlString, userCookies, downloadTicket);
        HttpURLConnection connection = result.connection;
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line).append("\n");
            }
        }
        return new FetchResult(response.toString(), result.finalUrl);
    }

    /**
     * Fetches the playlist and, for a master playlist, switches to its first variant. It downloads
     * keys immediately while rewriting lines to local file names, then downloads the segments in
     * parallel. local_playlist.m3u8 is written last and its file URI returned.
     */
    private static String downloadHlsPackage(String episodeId, String streamUrl, String userCookies, String downloadTicket, File targetDir, DownloadProgressListener listener) throws Exception {
        checkCancelled(episodeId);
        FetchResult masterFetch = fetchText(streamUrl, userCookies, downloadTicket);
        String playlistContent = masterFetch.content;
        String masterUrl = masterFetch.finalUrl;

        // Only checks that "#EXTM3U" appears somewhere in the text; anything else is rejected
        // before any file is written.
        if (playlistContent == null || !playlistContent.contains("#EXTM3U")) {
            throw new IOException("پلی‌لیست معتبر HLS از سرور دریافت نشد.");
        }

        // Keeps the final URL's folder with its trailing slash, so ".../hls/master.m3u8" gives
        // ".../hls/".
        String baseUrl = masterUrl.substring(0, masterUrl.lastIndexOf('/') + 1);

        // Check if it's a master playlist
        if (playlistContent.contains("#EXT-X-STREAM-INF")) {
            String[] lines = playlistContent.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String variantUrl = resolveUrl(baseUrl, line);
                    FetchResult variantFetch = fetchText(variantUrl, userCookies, downloadTicket);
                    playlistContent = variantFetch.content;
                    String variantFinalUrl = variantFetch.finalUrl;
                    baseUrl = variantFinalUrl.substring(0, variantFinalUrl.lastIndexOf('/') + 1);
                    break;
                }
            }
        }

        checkCancelled(episodeId);
        listener.onProgress(5);

        String[] lines = playlistContent.split("\n");
        List<String> rewrittenLines = new ArrayList<>();

        List<String> segmentUris = new ArrayList<>();
        List<String> segmentLocalNames = new ArrayList<>();

        int segmentCount = 0;

        Pattern uriPattern = Pattern.compile("URI=\"([^\"]+)\"");
        Map<String, String> downloadedKeys = new LinkedHashMap<>();
        int keyCount = 0;

        // Every non-empty line is kept in its original order: tags are copied, except that key
        // URIs are replaced, and URI lines become local segment names.
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) continue;

            // Keys are downloaded one at a time here, before any segment. Because no episode id is
            // passed, a key download cannot be cancelled partway through a file.
            if (line.startsWith("#EXT-X-KEY")) {
                Matcher matcher = uriPattern.matcher(line);
                if (matcher.find()) {
                    String keyUri = matcher.group(1);
                    String absoluteKeyUrl = resolveUrl(baseUrl, keyUri);

                    String localKeyName;
                    // The same absolute key URL is downloaded only once; for example, two key tags
                    // pointing to one URL both become key_0.bin.
                    if (downloadedKeys.containsKey(absoluteKeyUrl)) {
                        localKeyName = downloadedKeys.get(absoluteKeyUrl);
                    } else {
                        localKeyName = "key_" + keyCount + ".bin";
                        File keyFile = new File(targetDir, localKeyName);
                        downloadBinary(absoluteKeyUrl, keyFile, userCookies, downloadTicket);
                        downloadedKeys.put(absoluteKeyUrl, localKeyName);
                        keyCount++;
                    }

                    // The whole URI="..." match is replaced with a bare file name, which a player
                    // resolves next to the local playlist.
                    line = line.replace(matcher.group(0), "URI=\"" + localKeyName + "\"");
                    rewrittenLines.add(line);
                } else {
                    rewrittenLines.add(line);
                }
            } else if (!line.startsWith("#")) {
                // Every non-tag line is treated as a segment, whatever its extension, and named by
                // position: segment_0.ts, segment_1.ts and so on.
                String segmentUrl = resolveUrl(baseUrl, line);
                String localName = "segment_" + segmentCount + ".ts";
                segmentUris.add(segmentUrl);
                segmentLocalNames.add(localName);
                rewrittenLines.add(localName);
                segmentCount++;
            } else {
                rewrittenLines.add(line);
            }
        }

        checkCancelled(episodeId);
        listener.onProgress(8);

        final int totalSegments = segmentUris.size();

        // Segment progress starts at 8% and is capped at 98%
        final SegmentProgress progress = new SegmentProgress(totalSegments, 8f, 90f, 98, listener);

        final AtomicReference<Throwable> failure = new AtomicReference<>();
        if (totalSegments > 0) {
            // A pool is created for each episode, sized min(4, segment count), separate from the
            // two-thread episode executor.
            ExecutorService pool = Executors.newFixedThreadPool(Math.min(SEGMENT_PARALLELISM, totalSegments));
            try {
                List<Future<?>> futures = new ArrayList<>();
                for (int i = 0; i < totalSegments; i++) {
                    final int idx = i;
                    final String uri = segmentUris.get(i);
                    final File file = new File(targetDir, segmentLocalNames.get(i));
                    futures.add(pool.submit(() -> {
                        try {
                            downloadSegmentWithRetry(episodeId, idx, uri, file, userCookies, downloadTicket, progress, failure);
                        } catch (Throwable t) {
                            // Tasks never let an exception escape; compareAndSet keeps only the
                            // first failure, and later ones are discarded.
                            failure.compareAndSet(null, t);
                        }
                    }));
                }
                // Waits for every task. ExecutionException is ignored because failures are
                // collected in failure, while an InterruptedException from get propagates out.
                for (Future<?> f : futures) {
                    try {
                        f.get();
                    } catch (ExecutionException ignore) {
                    }
                }
            } finally {
                // shutdownNow interrupts any task still running, for example when the wait above
                // was interrupted.
                pool.shutdownNow();
            }
            Throwable t = failure.get();
            if (t != null) {
                // The first recorded failure is rethrown. A cancellation is an
                // InterruptedException, so startDownload still reports it as a cancel.
                if (t instanceof Exception) throw (Exception) t;
                throw new RuntimeException(t);
            }
        }

        // Written only after all segments succeed, so this file's existence marks a complete HLS
        // download. FileWriter uses the platform default charset.
        File localPlaylist = new File(targetDir, "local_playlist.m3u8");
        BufferedWriter writer = new BufferedWriter(new FileWriter(localPlaylist));
        for (String line : rewrittenLines) {
            writer.write(line);
            writer.newLine();
        }
        writer.close();

        return Uri.fromFile(localPlaylist).toString();
    }

    /**
     * A single segment download with automatic retries.
     * After each failure, waits a fraction of a second and tries again.
     */
    private static void downloadSegmentWithRetry(String episodeId, int segmentIndex, String uri, File segmentFile,
                                                 String userCookies, String downloadTicket, SegmentProgress progress,
                                                 AtomicReference<Throwable> failure) throws Exception {
        // The loop only ends by returning or throwing, and the cancel mark is checked before each
        // attempt.
        for (int attempt = 1; ; attempt++) {
            checkCancelled(episodeId);
            try {
                downloadBinary(episodeId, uri, segmentFile, userCookies, downloadTicket,
                        (received, total) -> {
                            // Once another segment has failed, this read callback throws, so the
                            // other downloads stop at their next buffer instead of running to
                            // completion.
                            if (failure.get() != null) throw new IOException("Download aborted");
                            if (total > 0) progress.update(segmentIndex, (double) received / total);
                        });
                // Marks the segment complete even when the server sent no length and no partial
                // progress was reported.
                progress.update(segmentIndex, 1d);
                return;
            } catch (InterruptedException ie) {
                throw ie; // Propagate interrupt immediately
            } catch (Exception e) {
                // No retry once another segment has failed, or after the third try. For example,
                // try 1 fails and waits 400 ms, try 2 fails and waits 800 ms, and a failing try 3
                // is rethrown.
                if (failure.get() != null || attempt >= SEGMENT_MAX_ATTEMPTS) {
                    throw e;
                }
                Thread.sleep(400L * attempt);
            }
        }
    }

    /**
     * Streams the response into audio.mp3, overwriting any earlier file, and reports progress
     * between 5 and 98.
     */
    private static String downloadDirectFile(String episodeId, String streamUrl, String userCookies, String downloadTicket, File targetDir, DownloadProgressListener listener) throws Exception {
        checkCancelled(episodeId);
        File audioFile = new File(targetDir, "audio.mp3");
        ConnectionResult directResult = openConnectionWithRedirects(streamUrl, userCookies, downloadTicket);
        HttpURLConnection connection = directResult.connection;
        long fileLength = connection.getContentLengthLong();
        // Falls back to the int length when the long value is not positive; both are -1 when the
        // server sends no length.
        if (fileLength <= 0) {
            fileLength = connection.getContentLength();
        }

        int currentProgress = 5;
        try (InputStream inputStream = connection.getInputStream();
             FileOutputStream fos = new FileOutputStream(audioFile)) {
            byte[] buffer = new byte[16384];
            int bytesRead;
            long totalRead = 0;
            long lastUpdateTime = System.currentTimeMillis();

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                checkCancelled(episodeId);
                fos.write(buffer, 0, bytesRead);
                totalRead += bytesRead;

                int newProgress;
                if (fileLength > 0) {
                    // Use the whole 5% to 98% range if file size is known
                    newProgress = Math.min(98, Math.round(((float) totalRead / fileLength) * 93f + 5f));
                } else {
                    // Unknown length: estimate progress against 20 MB
                    float estimatedSizeMb = Math.min(20f, (float) totalRead / (1024f * 1024f));
                    // Example: 5 MB read gives 5 / 20 * 90 + 5 = 27.5, which rounds to 28. From 20 MB
                    // on the value stays at 95.
                    newProgress = Math.min(95, Math.round((estimatedSizeMb / 20f) * 90f + 5f));
                }

                // Report progress only when it advances
                long currentTime = System.currentTimeMillis();
                // Only values above the last one sent are reported, so the listener always sees a
                // strictly rising sequence.
                if (newProgress > currentProgress) {
                    if (currentTime - lastUpdateTime >= 120 || newProgress >= currentProgress + 1) {
                        currentProgress = newProgress;
                        listener.onProgress(currentProgress);
                        lastUpdateTime = currentTime;
                    }
                }
            }

            fos.flush();
        } finally {
            connection.disconnect();
        }

        return Uri.fromFile(audioFile).toString();
    }

    /**
     * These two overloads pass a null episode id and no listener, so the download has no cancel
     * checks and no progress reports.
     */
    private static void downloadBinary(String urlString, File targetFile, String userCookies) throws Exception {
        downloadBinary(null, urlString, targetFile, userCookies, null, null);
    }

    private static void downloadBinary(String urlString, File targetFile, String userCookies, String downloadTicket) throws Exception {
        downloadBinary(null, urlString, targetFile, userCookies, downloadTicket, null);
    }

    /**
     * total is the Content-Length or -1 when it is unknown. Throwing from onBytesRead aborts the
     * download, and the exception propagates out of downloadBinary.
     */
    public interface StreamProgressListener {
        void onBytesRead(long received, long total) throws Exception;
    }

    /**
     * Overwrites targetFile and checks the cancel mark after every read, but only when an episode
     * id is given. On failure the partial file is left for the caller to remove.
     */
    private static void downloadBinary(String episodeId, String urlString, File targetFile, String userCookies, String downloadTicket, StreamProgressListener streamListener) throws Exception {
        ConnectionResult directResult = openConnectionWithRedirects(urlString, userCookies, downloadTicket);
        HttpURLConnection connection = directResult.connection;
        // -1 when the server gives no length; the value is passed as-is to the listener.
        long fileLength = connection.getContentLengthLong();

        boolean success = false;
        try (InputStream inputStream = connection.getInputStream();
             FileOutputStream fos = new FileOutputStream(targetFile)) {
            byte[] buffer = new byte[32768];
            int bytesRead;
            long totalRead = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if (episodeId != null) {
                    checkCancelled(episodeId);
                }
                fos.write(buffer, 0, bytesRead);
                totalRead += bytesRead;
                if (streamListener != null) {
                    streamListener.onBytesRead(totalRead, fileLength);
                }
            }
            fos.flush();
            success = true;
        } finally {
            if (!success) {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves up to 100 images one after another into the episode folder. Each image is written to a
     * .part file that is renamed to nawaqab_<index>.jpg only when it is non-empty. The listener
     * then gets a map of remote URL to local URI.
     */
    public static void saveImages(Context context, String episodeId, List<String> remoteUrls, ImagesListener listener) {
        imageExecutor.execute(() -> {
            Map<String, String> uriByUrl = new LinkedHashMap<>();
            File targetDir = getEpisodeDirectory(context, episodeId);
            int consecutiveFailures = 0;
            for (int i = 0; i < Math.min(remoteUrls.size(), MAX_EPISODE_IMAGES); i++) {
                // Stops if the folder is missing, for example after the episode was deleted
                // mid-batch; this method never creates the folder.
                if (!targetDir.isDirectory()) break;
                String url = remoteUrls.get(i);
                // Entries that are not http(s) are skipped without counting as failures. Files are
                // named by list index, so the names keep their list positions even with gaps.
                if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) continue;

                File target = new File(targetDir, "nawaqab_" + i + ".jpg");
                File part = new File(targetDir, "nawaqab_" + i + ".part");
                try {
                    downloadBinary(url, part, null);
                    // An empty download or a failed rename adds no map entry, yet it still counts
                    // as a success and resets the failure streak.
                    if (part.length() > 0 && part.renameTo(target)) {
                        uriByUrl.put(url, Uri.fromFile(target).toString());
                    }
                    consecutiveFailures = 0;
                } catch (Exception e) {
                    Log.w(TAG, "Could not save an episode image: " + e.getMessage());
                    // After three failures in a row the batch ends, and the listener still
                    // receives whatever was saved.
                    if (++consecutiveFailures >= MAX_IMAGE_FAILURES_IN_A_ROW) break;
                } finally {
                    // Removes a leftover .part file whether the download failed or the rename did
                    // not happen.
                    if (part.exists()) part.delete();
                }
            }
            // Called exactly once per batch, on the image thread, even when nothing was saved.
            listener.onDone(uriByUrl);
        });
    }
}
