/*
 * Reports which installer package installed the fixed package ID, reduced to a short label, and
 * opens a chosen store's page for that package. getInstallSource never rejects; any lookup failure
 * is reported as "direct". openMarket accepts only two store keys and resolves opened true or
 * false for any launch outcome.
 */
package app.qualetra.podcast.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Update plugin: lets the web layer find out which Android store (if any)
 * installed this build, and try to open a store's app page.
 *
 * Does not download or install anything itself and does not accept a URL to
 * launch; the caller can only ask to open a store using the fixed package
 * names and VIEW intents in this class.
 */
@CapacitorPlugin(name = "QualetraUpdate")
public class QualetraUpdatePlugin extends Plugin {

    /**
     * Both methods query this fixed ID rather than the running context's package name.
     */
    private static final String PACKAGE_ID = "app.qualetra.podcast";

    @PluginMethod
    public void getInstallSource(PluginCall call) {
        String installer = null;
        try {
            PackageManager pm = getContext().getPackageManager();
            // API 30 and later use getInstallSourceInfo; older releases fall back to the
            // deprecated getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(PACKAGE_ID).getInstallingPackageName();
            } else {
                @SuppressWarnings("deprecation")
                String legacyInstaller = pm.getInstallerPackageName(PACKAGE_ID);
                installer = legacyInstaller;
            }
        } catch (Exception ignored) {
            installer = null;
        }

        JSObject result = new JSObject();
        result.put("source", mapInstaller(installer));
        call.resolve(result);
    }

    /**
     * A null installer and the two system package installers all map to "direct"; any other
     * non-null package maps to "other".
     */
    private static String mapInstaller(String installer) {
        if (installer == null) return "direct";
        switch (installer) {
            case "com.android.vending":
                return "play";
            case "com.farsitel.bazaar":
                return "bazaar";
            case "ir.mservices.market":
                return "myket";
            case "com.google.android.packageinstaller":
            case "com.android.packageinstaller":
                return "direct";
            default:
                return "other";
        }
    }

    @PluginMethod
    public void openMarket(PluginCall call) {
        String store = call.getString("store", "");
        Uri uri;
        String target;

        // Only "bazaar" and "myket" are accepted; anything else, including "play" and the empty
        // default, is rejected with UNKNOWN_STORE.
        if ("bazaar".equals(store)) {
            uri = Uri.parse("bazaar://details?id=" + PACKAGE_ID);
            target = "com.farsitel.bazaar";
        } else if ("myket".equals(store)) {
            uri = Uri.parse("myket://application/?id=" + PACKAGE_ID);
            target = "ir.mservices.market";
        } else {
            call.reject("Unknown store", "UNKNOWN_STORE");
            return;
        }

        JSObject result = new JSObject();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Pinning the package means that only that store app can handle the link; if it is
            // missing, the launch throws and opened is false.
            intent.setPackage(target);
            // The launch goes through getContext() rather than an activity, so a new task flag is
            // set.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            result.put("opened", true);
        } catch (ActivityNotFoundException e) {
            result.put("opened", false);
        } catch (Exception e) {
            // Any other launch failure is also resolved as opened false instead of rejecting the
            // call.
            result.put("opened", false);
        }
        call.resolve(result);
    }
}
