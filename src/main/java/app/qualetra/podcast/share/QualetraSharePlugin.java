/*
 * Shares text and, optionally, one base64 image to a single named Android app, an SMS app or the
 * system chooser, then resolves the call with whether an activity was started. share builds the
 * intent, and writeImage decodes the image into the cache, clears older images and returns a
 * content URI for it. startIntent launches the intent. It uses the current activity when there is
 * one and falls back to the application context otherwise. Every failure except a missing target
 * app or SMS app becomes a SHARE_FAILED rejection.
 */
package app.qualetra.podcast.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Share plugin: shares text and/or an image to one specific Android app by
 * package name, via SMS, or through the system chooser.
 *
 * The provided image (base64, optionally with a data: prefix) is written into
 * the app cache under shares/ and exposed via a FileProvider content:// URI.
 * Older files in shares/ are deleted before each new image is written.
 * If the targeted package is not installed, the start fails with
 * ActivityNotFoundException, which is mapped to a flat
 * { opened:false, reason:"NOT_INSTALLED" } resolve.
 */
@CapacitorPlugin(name = "QualetraShare")
public class QualetraSharePlugin extends Plugin {

    /**
     * Cache subdirectory for outgoing images; writeImage empties it before each write, so only the
     * newest shared image stays on disk.
     */
    private static final String SHARE_DIR = "shares";

    @PluginMethod
    public void share(PluginCall call) {
        String packageName = call.getString("packageName");
        String text = call.getString("text", "");
        String imageBase64 = call.getString("imageBase64");
        String mimeType = call.getString("mimeType", "image/jpeg");
        String chooserTitle = call.getString("chooserTitle", "اشتراک‌گذاری");
        // getBoolean can yield null; Boolean.TRUE.equals turns that into false instead of risking
        // an unboxing exception.
        boolean sms = Boolean.TRUE.equals(call.getBoolean("sms", false));

        Context context = getContext();
        AppCompatActivity activity = getActivity();

        try {
            Intent intent;

            // The SMS path carries only the text body; imageBase64, mimeType and packageName are
            // all ignored here.
            if (sms) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                intent.putExtra("sms_body", text);
            } else {
                intent = new Intent(Intent.ACTION_SEND);

                if (imageBase64 != null && !imageBase64.isEmpty()) {
                    Uri uri = writeImage(context, imageBase64);
                    intent.setType(mimeType);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // The URI is also put in ClipData so that FLAG_GRANT_READ_URI_PERMISSION
                    // applies to it and the receiving app can open the file.
                    intent.setClipData(ClipData.newRawUri("", uri));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent.setType("text/plain");
                }

                // Text is optional alongside an image; an empty or missing text adds no extra.
                if (text != null && !text.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
            }

            JSObject result = new JSObject();

            // A package is targeted only outside SMS mode: packageName "x" with sms false calls
            // setPackage("x"), while the same call with sms true takes the SMS branch.
            if (packageName != null && !packageName.isEmpty() && !sms) {
                intent.setPackage(packageName);
                try {
                    startIntent(activity, context, intent);
                    result.put("opened", true);
                } catch (ActivityNotFoundException e) {
                    result.put("opened", false);
                    result.put("reason", "NOT_INSTALLED");
                }
            } else if (sms) {
                try {
                    startIntent(activity, context, intent);
                    result.put("opened", true);
                } catch (ActivityNotFoundException e) {
                    result.put("opened", false);
                    result.put("reason", "NO_SMS_APP");
                }
            } else {
                // No app handling a chooser intent is not caught here; it reaches the outer catch
                // and the call is rejected with SHARE_FAILED.
                Intent chooser = Intent.createChooser(intent, chooserTitle);
                startIntent(activity, context, chooser);
                result.put("opened", true);
            }

            call.resolve(result);
        } catch (Exception e) {
            // Some exceptions carry no message, so a fixed text keeps the rejection readable.
            String message = e.getMessage() != null ? e.getMessage() : "Share failed";
            call.reject(message, "SHARE_FAILED");
        }
    }

    private void startIntent(Activity activity, Context context, Intent intent) {
        // Starting from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so that flag is
        // added only on the fallback path.
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private Uri writeImage(Context context, String imageData) throws Exception {
        // "data:image/png;base64,AAAA" becomes "AAAA"; a string without the "data:" prefix is
        // decoded whole, even if it holds a comma.
        int commaIndex = imageData.indexOf(',');
        if (imageData.startsWith("data:") && commaIndex != -1) {
            imageData = imageData.substring(commaIndex + 1);
        }

        // Malformed base64 throws IllegalArgumentException, which the outer catch in share turns
        // into a SHARE_FAILED rejection.
        byte[] bytes = Base64.decode(imageData, Base64.DEFAULT);

        File dir = new File(context.getCacheDir(), SHARE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception("Could not create share directory");
        }

        File[] stale = dir.listFiles();
        if (stale != null) {
            for (File file : stale) {
                // The return value of delete is ignored, so a file that cannot be removed just
                // stays and the new write goes ahead.
                file.delete();
            }
        }

        // The name comes from the current time and always ends in .jpg, whatever mimeType was
        // passed.
        File output = new File(dir, "qualetra-share-" + System.currentTimeMillis() + ".jpg");

        try (FileOutputStream stream = new FileOutputStream(output)) {
            stream.write(bytes);
            stream.flush();
        }

        // getUriForFile throws if no FileProvider with this authority covers the file; that also
        // ends in a SHARE_FAILED rejection.
        return FileProvider.getUriForFile(
            context,
            context.getPackageName() + ".fileprovider",
            output
        );
    }
}
