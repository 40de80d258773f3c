/*
 * Robolectric tests of MainActivity with the clock fixed at one instant in UTC and the app's
 * shared preferences read directly. Each test launches through AppStart.launch, taps display zones
 * with AppStart.tap, advances the main looper by multiples of REDRAW, and checks the activity's
 * fields bmapText, bmapDisplay, bmapInfo, bmapPointer and strInfo together with stored ints.
 * Calling start() again later in a test builds a fresh activity that reads the saved preferences,
 * which is how persistence is checked.
 */
package com.ralnevex.s6eclock;

import static com.ralnevex.s6eclock.AppStart.REDRAW;
import static com.ralnevex.s6eclock.AppStart.launch;
import static com.ralnevex.s6eclock.AppStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    static final long THU_15_04_05 = 1797519845000L; // 2026-12-17 15:04:05 UTC
    /**
     * Expected default background, read at the display's corners, and default text colour.
     */
    static final int DARK_TAN = Color.rgb(96, 80, 56);
    static final int WHITE = Color.rgb(225, 225, 225);

    /**
     * Robolectric resets application state between tests, so each test starts with this file
     * empty; tapOutsideEveryZoneChangesNothing relies on that.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // With UTC as the default zone, the fixed instant reads 15:04:05 on Thu Dec 17.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(THU_15_04_05);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("S6ECLOCK_PREFS", Context.MODE_PRIVATE);
    }

    static MainActivity start() throws Exception {
        // Each call builds a new activity; earlier ones are left running.
        return (MainActivity) launch().get();
    }

    static void redraw(int times) {
        // idleFor advances the fake clock and runs everything due, e.g. times = 2 advances 1920
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(REDRAW.multipliedBy(times));
    }

    /** The 636x30 text strip as draw() lays it out, these strings in the activity's own paints. */
    static Bitmap text(MainActivity a, String time, String date) {
        // Drawing with the activity's own paints makes sameAs a pixel-exact comparison; the
        // baselines 110,24 and 370,22 must match what the activity uses.
        Bitmap b = Bitmap.createBitmap(636, 30, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawText(time, 110, 24, a.paintTime);
        c.drawText(date, 370, 22, a.paintDate);
        return b;
    }

    /** Each solid pixel of the text strip stands turned on the display, reading upward or downward. */
    static void assertTextTurned(MainActivity a, int colour, boolean downward) {
        int solid = 0;
        for (int x = 0; x < 636; x++) {
            for (int y = 0; y < 30; y++) {
                if (a.bmapText.getPixel(x, y) != colour) continue;
                solid++;
                // The strip is rotated 90 degrees onto the display: strip pixel (0, 0) lands at
                // (477, 783) when reading upward and at (502, 148) when reading downward, so
                // either way the text spans rows 148 to 783.
                assertEquals(colour, downward ? a.bmapDisplay.getPixel(502 - y, 148 + x)
                        : a.bmapDisplay.getPixel(477 + y, 783 - x));
            }
        }
        // Requiring over 100 matching pixels stops an empty or wrongly coloured strip from passing
        // with no checks made.
        assertTrue(solid > 100);
    }

    static boolean infoShown(MainActivity a) {
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 30; y++) {
                // Any non-zero pixel, meaning anything other than fully transparent, in the 400x30
                // corner counts as a shown info line.
                if (a.bmapInfo.getPixel(x, y) != 0) return true;
            }
        }
        return false;
    }

    static boolean marksShown(MainActivity a) {
        // The pointer bitmap's colour at (20, 20) is the reference; all four points in column 421,
        // two near each end of the display, must show it.
        int pointer = a.bmapPointer.getPixel(20, 20);
        return a.bmapDisplay.getPixel(421, 45) == pointer && a.bmapDisplay.getPixel(421, 115) == pointer
                && a.bmapDisplay.getPixel(421, 832) == pointer && a.bmapDisplay.getPixel(421, 900) == pointer;
    }

    @Test
    public void startDrawsTheClockEvery960ms() throws Exception {
        MainActivity a = start();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertFalse(a.getActionBar().isShowing());
        assertEquals(DARK_TAN, a.bmapDisplay.getPixel(455, 0));
        assertEquals(DARK_TAN, a.bmapDisplay.getPixel(524, 932));
        assertTrue(a.bmapText.sameAs(text(a, "15:04:05  (24h)", "Dec 17 2026  Thu")));
        assertTextTurned(a, WHITE, false);
        assertTrue(marksShown(a));
        // The marks survive the first redraw and are gone after the second, by which time the
        // seconds have moved to 06.
        redraw(1);
        assertTrue(marksShown(a));
        redraw(1);
        assertFalse(marksShown(a));
        assertTrue(a.bmapText.sameAs(text(a, "15:04:06  (24h)", "Dec 17 2026  Thu")));
    }

    @Test
    public void flipZoneTurnsTheText() throws Exception {
        // The tapped activity is dropped; a second start() shows that the saved flip index turns
        // the text to read downward.
        tap(start(), 450, 30);
        assertEquals(1, prefs.getInt("idxFlip", 0));
        assertTextTurned(start(), WHITE, true);
    }

    @Test
    public void amPmZoneCountsAfternoonHoursFromOne() throws Exception {
        tap(start(), 450, 100);
        assertEquals(1, prefs.getInt("idx24h", 0));
        MainActivity again = start();
        // Hour 15 shows as 03 PM in AM/PM mode.
        assertTrue(again.bmapText.sameAs(text(again, "03:04:05 PM", "Dec 17 2026  Thu")));
    }

    @Test
    public void colourZoneStepsTheTextColour() throws Exception {
        MainActivity a = start();
        tap(a, 450, 820);
        assertEquals("1: Red", a.strInfo);
        assertTrue(infoShown(a));
        assertTextTurned(a, Color.RED, false);
        assertEquals(1, prefs.getInt("idxFG", 0));
        assertTextTurned(start(), Color.RED, false);
    }

    @Test
    public void backgroundZoneStepsTheBackground() throws Exception {
        MainActivity a = start();
        // The background index defaults to 1 (dark tan), so one tap moves it to 2.
        tap(a, 450, 900);
        assertEquals("2: Dark Gray", a.strInfo);
        assertEquals(Color.rgb(56, 56, 56), a.bmapDisplay.getPixel(460, 10));
        assertEquals(2, prefs.getInt("idxBG", 1));
        assertEquals(Color.rgb(56, 56, 56), start().bmapDisplay.getPixel(460, 10));
    }

    @Test
    public void pauseStopsRedrawsAndResumeReadsTheSettingsAgain() throws Exception {
        ActivityController<?> controller = launch();
        MainActivity a = (MainActivity) controller.get();
        // After two redraws the marks are off, so seeing them at the end shows that resume itself
        // redrew.
        redraw(2);
        assertFalse(marksShown(a));
        controller.pause();
        Bitmap before = a.bmapDisplay.copy(Bitmap.Config.ARGB_8888, false);
        redraw(5);
        // Five redraw periods while paused leave every pixel as it was.
        assertTrue(a.bmapDisplay.sameAs(before));
        // commit writes synchronously before resume; yellow text afterwards shows the activity
        // read the setting again rather than keeping index 0.
        prefs.edit().putInt("idxFG", 3).commit();
        controller.resume();
        // idle runs only tasks already due, without advancing time, so any redraw seen here comes
        // from resume.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(marksShown(a));
        assertTextTurned(a, Color.rgb(220, 220, 0), false);
    }

    @Test
    public void colourWrapsAfter5AndBackgroundAfter12() throws Exception {
        // Index 5 for the colour and 12 for the background are the last entries, so one tap on
        // each zone wraps it to 0.
        prefs.edit().putInt("idxFG", 5).putInt("idxBG", 12).commit();
        MainActivity a = start();
        assertEquals(Color.rgb(88, 96, 88), a.bmapDisplay.getPixel(460, 10)); // id 0x7f06000d
        tap(a, 450, 820);
        assertEquals("0: White", a.strInfo);
        assertTextTurned(a, WHITE, false);
        tap(a, 450, 900);
        assertEquals("0: Black", a.strInfo);
        assertEquals(Color.BLACK, a.bmapDisplay.getPixel(460, 10));
    }

    @Test
    public void infoLineClearsAfterItsSecondRedraw() throws Exception {
        MainActivity a = start();
        tap(a, 450, 820);
        redraw(1);
        assertTrue(infoShown(a));
        // strInfo is emptied at the first redraw, yet the info bitmap keeps its text until the
        // next one.
        assertEquals("", a.strInfo);
        redraw(1);
        assertFalse(infoShown(a));
    }

    @Test
    public void noonAndMidnightInAmPmModeShowTwelve() throws Exception {
        // 15:04 UTC is 12:04 at UTC-3, which is noon, and 00:04 on the next day at UTC+9, which is
        // midnight; both show 12.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Argentina/Buenos_Aires")); // UTC-3
        prefs.edit().putInt("idx24h", 1).commit();
        MainActivity a = start();
        assertTrue(a.bmapText.sameAs(text(a, "12:04:05 PM", "Dec 17 2026  Thu")));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // UTC+9
        MainActivity b = start();
        assertTrue(b.bmapText.sameAs(text(b, "12:04:05 AM", "Dec 18 2026  Fri")));
    }

    @Test
    public void tapOutsideEveryZoneChangesNothing() throws Exception {
        MainActivity a = start();
        // Each point sits next to the flip, 24h or colour zone; the empty preferences show that
        // none of them stored anything.
        tap(a, 369, 30);
        tap(a, 450, 160);
        tap(a, 450, 780);
        assertTrue(prefs.getAll().isEmpty());
        assertEquals("", a.strInfo);
        assertEquals(DARK_TAN, a.bmapDisplay.getPixel(460, 10));
        assertTextTurned(a, WHITE, false);
    }
}
