/*
 * The app's start for a try: it starts MainActivity under Robolectric and does the web layer's and the
 * device's part from a calls file, one a line, printing in order every answer and event that the bridge
 * sends back to the web layer and every activity that the app starts. Left out of the plain test run:
 *
 *   mvn test -Dtest=WebLayerExample -Dcalls=FILE
 *
 * Lines of the calls file:
 *   PluginId.method {json options}   a call as the web layer makes it, addListener included;
 *                                    the example runs the device until it is answered, at most 2 s
 *   wait SECONDS                     runs the device for that long, so playback, timers and downloads go on
 *   sms TEXT                         the SMS User Consent broadcast, then the consent screen's RESULT_OK with TEXT
 *   key KEYCODE_NAME                 a media button delivered to the playback service
 *   installer PACKAGE                the package that installed the app ("none" for none)
 * Blank lines and lines starting with # are skipped.
 */
package app.qualetra.podcast;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebLayerExample {

    @Rule
    public WebLayer web = new WebLayer();

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("Give the calls file: -Dcalls=FILE");
        }
        List<String> lines = Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8);
        int printed = print(web, 0);
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "wait":
                    web.run(Math.round(Double.parseDouble(rest) * 1000));
                    break;
                case "sms":
                    web.sms(rest, Activity.RESULT_OK);
                    break;
                case "key":
                    web.key(rest);
                    break;
                case "installer":
                    WebLayer.installer("none".equals(rest) ? null : rest);
                    break;
                default:
                    String[] call = parts[0].split("\\.", 2);
                    web.await(web.post(call[0], call[1], rest), 2_000);
            }
            printed = print(web, printed);
        }
    }

    private static int print(WebLayer web, int from) {
        for (int i = from; i < web.log.size(); i++) {
            System.out.println(web.log.get(i));
        }
        return web.log.size();
    }
}
