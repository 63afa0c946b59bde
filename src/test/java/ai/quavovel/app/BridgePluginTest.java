/*
 * Drives BridgePlugin through the WebView's JavaScript interface the way the web app does, then
 * checks that the saved theme reaches SharedPreferences and is applied by the next splash. It also
 * checks that a call without a theme is rejected and leaves the stored value alone. The helper
 * posts one JSON message, runs the plugin thread and then the main thread, and returns the script
 * sent back into the WebView.
 */
package ai.quavovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BridgePluginTest {

    /** Calls BridgePlugin.setTheme as the web app does, and returns the answer sent back to it. */
    private static String setTheme(WebView webView, String callbackId, String options) {
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"BridgePlugin\","
                + "\"methodName\":\"setTheme\",\"options\":" + options + "}");
        // Plugin calls run on a looper thread named "CapacitorPlugins", so that looper is idled
        // first. Idling the main looper afterwards delivers the answer as JavaScript into the
        // WebView.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        String answer = shadowOf(webView).getLastEvaluatedJavascript();
        // Matching the callbackId ties the last evaluated script to this call rather than to an
        // earlier one.
        assertTrue(answer, answer.contains("\"callbackId\":\"" + callbackId + "\""));
        return answer;
    }

    @Test
    public void setThemeThroughTheBridgeIsShownByTheNextSplash() {
        WebView webView = MainActivityTest.webView(MainActivityTest.start().get());

        assertTrue(setTheme(webView, "1", "{\"theme\":\"dark\"}").contains("\"success\":true"));
        assertEquals("dark", BridgePlugin.getThemeFromPreferences(RuntimeEnvironment.getApplication()));
        assertEquals(Color.BLACK, SplashActivityTest.background(SplashActivityTest.launch()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // Empty options give a null theme, which setTheme rejects before writing anything, so
        // "dark" stays saved.
        assertTrue(setTheme(webView, "2", "{}").contains("\"success\":false"));
        assertEquals("dark", BridgePlugin.getThemeFromPreferences(RuntimeEnvironment.getApplication()));
    }
}
