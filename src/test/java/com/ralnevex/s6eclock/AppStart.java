/*
 * Launches the app's launcher activity under Robolectric and replays the taps given in the "taps"
 * system property onto the display image, waiting one redraw period after each. It then writes the
 * display's bitmap as a PNG and prints the file's absolute path. MainActivityTest reuses launch(),
 * tap() and REDRAW.
 */
package com.ralnevex.s6eclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on these machines, not a test: Robolectric hosts the app as a phone's launcher would.
 * mvn -q test -Dtest=AppStart [-Dtaps="450,900 450,820"] [-Dpng=target/clock.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Main-looper time per redraw; idling the paused looper by this amount lets one scheduled
     * redraw run, and tests use multiples of it.
     */
    static final Duration REDRAW = Duration.ofMillis(960);

    /** Starts the manifest's MAIN/LAUNCHER activity and runs its first redraw. */
    static ActivityController<?> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Limiting the query to the app's own package keeps launcher activities of other installed
        // packages out of the result.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first match is taken; if the manifest declares no launcher activity, get(0) throws.
        ActivityInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        // Setting the class name makes the intent explicit, so the built activity receives the
        // same intent a launcher would send.
        main.setClassName(info.packageName, info.name);
        // setup() runs create, start, resume and visible, so the activity has drawn once before it
        // is returned.
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), main).setup();
    }

    /** Taps ivDisplay at (x, y) of the 525x933 display: down, then up, mapped to view coordinates. */
    static void tap(Activity activity, float x, float y) {
        ImageView iv = activity.findViewById(R.id.ivDisplay);
        float[] point = {x, y};
        // Tap positions are in drawable pixels; the image matrix converts them to view coordinates
        // so they land on the same spot however the ImageView scales the bitmap.
        iv.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp and meta state 0, which is an instant tap with no
            // modifier keys.
            MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
            iv.dispatchTouchEvent(event);
            event.recycle();
        }
        // Runs whatever the touch handling posted to the main looper before the caller checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        // Copies the host's wall clock into Robolectric's clock, so the picture shows the current
        // time rather than the simulated default.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Activity activity = launch().get();
        // Expects whitespace-separated "x,y" pairs, e.g. "450,900 450,820" gives two taps; an
        // unset property splits to a single empty string, which the next line skips.
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (tap.isEmpty()) continue;
            String[] xy = tap.split(",");
            tap(activity, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            // Waiting one redraw after each tap gets its effect drawn before the next tap and
            // before the snapshot.
            shadowOf(Looper.getMainLooper()).idleFor(REDRAW);
        }
        ImageView iv = activity.findViewById(R.id.ivDisplay);
        // A relative path resolves against the working directory, and the printed absolute path
        // shows where the file went.
        File png = new File(System.getProperty("png", "target/clock.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            ((BitmapDrawable) iv.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png);
    }
}
