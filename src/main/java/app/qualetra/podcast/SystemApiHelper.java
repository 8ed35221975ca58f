/*
 * Holds static wrappers that build a NotificationChannel and look up a system service by class for
 * MainActivity or QualetraMediaService. The service comes back as a plain Object, so callers cast
 * it.
 */
package app.qualetra.podcast;

import android.app.NotificationChannel;

import app.qualetra.podcast.audio.QualetraMediaService;

public final class SystemApiHelper {

    public static NotificationChannel newNotificationChannel(
            String id,
            CharSequence name,
            int importance
    ) {
        return new NotificationChannel(id, name, importance);
    }

    public static Object getSystemService(MainActivity activity, Class type) {
        return activity.getSystemService(type);
    }

    public static Object getSystemService(QualetraMediaService service, Class type) {
        return service.getSystemService(type);
    }

    public static void placeholder() {
    }
}
