/*
 * Robolectric tests that start MainActivity and check its WebView setup, inset handling, delayed
 * keyboard script, asset interception, edge swipe, back handling and status bar theming. Every
 * test calls start(), which installs a WebView provider package on the shadow before running the
 * activity's lifecycle. The helpers then reach into the view tree through the content root and the
 * WebView's id, deliver synthetic window insets, and step the paused main looper clock so posted
 * work runs only when a test asks.
 */
package ai.quavovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity as the splash does, with the WebView provider that a device has. */
    static ActivityController<MainActivity> start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives the activity through create, start, resume and making it visible, so
        // views and listeners exist when the controller is returned.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Only the top and bottom edges are set, for system bars and the IME, and left and right stay
     * zero. Dispatching to the content root, not the WebView, reaches inset listeners on that root
     * and its children the way a window would.
     */
    private static void dispatchInsets(MainActivity activity, int top, int bottom, int imeBottom) {
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, top, 0, bottom))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, imeBottom))
                .build();
        ViewCompat.dispatchApplyWindowInsets(content(activity), insets);
    }

    private static void idle(long millis) {
        // The main looper is paused under Robolectric, so delayed posts run only once this
        // advances the clock past their due time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void webViewServesTheAppWithItsSettings() {
        WebView webView = webView(start().get());

        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());
        assertEquals(100, webView.getSettings().getTextZoom());
        assertTrue(webView.getSettings().getUseWideViewPort());
        assertTrue(webView.getSettings().getLoadWithOverviewMode());
    }

    @Test
    public void insetsSizeInsetViewsAndKeepWebViewClearOfBarsAndKeyboard() {
        MainActivity activity = start().get();
        dispatchInsets(activity, 60, 40, 300);

        ViewGroup content = content(activity);
        View webViewParent = (View) webView(activity).getParent();
        // Sorts the content root's children: a non-WebView-parent child with bottom gravity counts
        // as the bottom inset view, and any other non-parent child counts as the top one. If there
        // are several, the last one wins.
        int top = 0;
        int bottom = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child != webViewParent && child.getLayoutParams() instanceof FrameLayout.LayoutParams
                    && ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity == Gravity.BOTTOM) {
                bottom = child.getLayoutParams().height;
            } else if (child != webViewParent) {
                top = child.getLayoutParams().height;
            }
        }
        assertEquals(60, top);
        assertEquals(40, bottom);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webViewParent.getLayoutParams();
        assertEquals(60, margins.topMargin);
        // With insets 60/40/300 the bottom margin is 300, not 340, so the keyboard height takes
        // the place of the navigation bar's 40 rather than adding to it.
        assertEquals(300, margins.bottomMargin);

        // Without the keyboard, the bottom margin is the navigation bar's.
        dispatchInsets(activity, 60, 40, 0);
        assertEquals(40, ((ViewGroup.MarginLayoutParams) webViewParent.getLayoutParams()).bottomMargin);
    }

    @Test
    public void keyboardScrollRunsThreeHundredMillisecondsAfterTheImeInset() {
        MainActivity activity = start().get();
        ShadowWebView webView = shadowOf(webView(activity));
        dispatchInsets(activity, 0, 0, 320);

        // Stepping 299 ms then 1 ms pins the delay to exactly 300 ms. The script may be null
        // before that if nothing was evaluated yet.
        idle(299);
        String before = webView.getLastEvaluatedJavascript();
        assertTrue(before == null || !before.contains("var keyboardHeight = 320;"));
        idle(1);
        assertTrue(webView.getLastEvaluatedJavascript().contains("var keyboardHeight = 320;"));
    }

    @Test
    public void stylesheetIsServedAsCssEvenWhenTheMimeTableLacksIt() {
        WebView webView = webView(start().get());
        // Only the URL matters for the lookup. The other members describe a plain GET for a
        // subresource with no gesture and no headers.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/styles.css"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };

        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        assertEquals("text/css", response.getMimeType());

        // Swaps in a table that returns null for every name, so a type lookup through
        // URLConnection finds nothing. The finally block restores the real table so later tests
        // see normal lookups.
        FileNameMap table = URLConnection.getFileNameMap();
        URLConnection.setFileNameMap(name -> null);
        try {
            response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        } finally {
            URLConnection.setFileNameMap(table);
        }
        assertEquals("text/css", response.getMimeType());
        // Besides the type, the fallback path must still give UTF-8 and a non-null body stream.
        assertEquals("UTF-8", response.getEncoding());
        assertNotNull(response.getData());
    }

    /**
     * Each move steps 150 px in x and drifts 5 px in y, so a swipe covers 300 px in 80 ms and ends
     * where the last move was. The only difference between the two swipes in the test below is
     * where they start.
     */
    private static void swipe(WebView webView, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, fromX + 150, 505, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_MOVE, fromX + 300, 510, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, 510, 0));
    }

    @Test
    public void fastSwipeFromTheLeftEdgeGoesBack() {
        WebView webView = webView(start().get());
        // Two entries give the shadow an earlier page, so the WebView can go back.
        shadowOf(webView).pushEntryToHistory("https://localhost/");
        shadowOf(webView).pushEntryToHistory("https://localhost/next");

        // From x 200 the same fast 300 px swipe is not treated as an edge gesture; starting at x
        // 10 it is.
        swipe(webView, 200, 500);
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        swipe(webView, 10, 310);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void backPressGoesBackInHistoryThenFinishes() {
        MainActivity activity = start().get();
        WebView webView = webView(activity);
        shadowOf(webView).pushEntryToHistory("https://localhost/");
        shadowOf(webView).pushEntryToHistory("https://localhost/next");

        // The first press steps back through the pushed history. The test expects that no earlier
        // entry is left afterwards, so the second press finishes the activity instead.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void themeSwitchRepaintsStatusBar() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        // Clears only the night bits of uiMode and sets them to yes, so the rest of the
        // configuration stays as it was.
        night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        controller.configurationChange(night);

        WindowInsetsControllerCompat bars = ViewCompat.getWindowInsetsController(activity.getWindow().getDecorView());
        // In night mode the status bar should use light icons on the accent colour.
        assertFalse(bars.isAppearanceLightStatusBars());
        assertEquals(ContextCompat.getColor(activity, R.color.generated_accent_color), activity.getWindow().getStatusBarColor());

        // Copying from the night configuration means only the night bits differ when switching
        // back to day.
        Configuration day = new Configuration(night);
        day.uiMode = (day.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
        controller.configurationChange(day);
        assertTrue(bars.isAppearanceLightStatusBars());
    }
}
