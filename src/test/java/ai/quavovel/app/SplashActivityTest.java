/*
 * Launches SplashActivity through the package's launcher intent. It checks the version text, logo
 * and white background, and the hand-off to MainActivity exactly two seconds after launch. It also
 * checks that a theme stored under BridgePlugin's preference keys picks the background color and
 * AppCompat's default night mode. BridgePluginTest reuses launch() and background().
 */
package ai.quavovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    static SplashActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is the one a launcher uses for this package, so the splash starts with
        // the same action and category as a real app start.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    static int background(SplashActivity activity) {
        // The content view's background must be a ColorDrawable, or the cast throws.
        return ((ColorDrawable) activity.findViewById(android.R.id.content).getBackground()).getColor();
    }

    static void saveTheme(String theme) {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the next launch reads the new value. The plugin's own
        // constants keep the file and key in step with BridgePlugin.
        context.getSharedPreferences(BridgePlugin.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString(BridgePlugin.THEME_KEY, theme).commit();
    }

    /** The app's start: the launcher's intent opens the splash, which hands on to MainActivity. */
    @Test
    public void launchShowsVersionAndLogoThenOpensMainActivityAfterTwoSeconds() {
        // The start time is taken before launch so that the time setup uses counts toward the two
        // seconds.
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = launch();

        TextView version = splash.findViewById(R.id.version_textview);
        assertEquals("v1.0", version.getText().toString());
        assertEquals(Color.WHITE, background(splash));
        ImageView logo = splash.findViewById(R.id.logo_imageview);
        assertEquals(R.drawable.logo_ai_light, shadowOf(logo.getDrawable()).getCreatedFromResId());

        // This idles up to 1999 ms after start; if setup took 5 ms, it idles 1994 ms. Nothing may
        // have started yet, and the splash must still be open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 1999 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // One more millisecond reaches 2000 ms, when the intent for MainActivity is started and
        // the splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void savedThemeSetsBackgroundAndNightMode() {
        // A saved "dark" gives a black background and night mode on; a saved "light" gives white
        // and night mode off.
        saveTheme("dark");
        assertEquals(Color.BLACK, background(launch()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        saveTheme("light");
        assertEquals(Color.WHITE, background(launch()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
