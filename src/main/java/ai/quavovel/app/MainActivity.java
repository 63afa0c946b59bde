package ai.quavovel.app;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatDelegate;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.Insets;

/**
 * Capacitor bridge activity that paints views behind the status and navigation bars, keeps the
 * WebView's parent out from under system bars and the keyboard, and turns a rightward swipe from
 * the left edge into WebView back navigation.
 */
public class MainActivity extends BridgeActivity {
    
    private WebView webView;
    private GestureDetector gestureDetector;
    private View topInsetView;
    private View bottomInsetView;
    private boolean keyboardVisible = false;
    private int keyboardHeight = 0;
    
    /**
     * Configure the WebView with settings
     */
    private void configureWebView() {
        // Any failure is logged and swallowed, so the activity goes on with whatever settings were
        // already applied.
        try {
            // Disable WebView overscroll glow effects
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // Set consistent text zoom factor to prevent text size differences
            webView.getSettings().setTextZoom(100);
            // Use the wide viewport and fit the page to the screen width
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            
            // Set the bridge WebView's client to fix CSS MIME types
            this.getBridge().getWebView().setWebViewClient(new BridgeWebViewClient(this.getBridge()) {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Only responses the bridge itself produced are rewritten; null still lets the
                    // WebView load the request normally.
                    WebResourceResponse response = super.shouldInterceptRequest(view, request);
                    if (response != null) {
                        String url = request.getUrl().toString();
                        String mimeType = response.getMimeType();
                        
                        // Ensure CSS files have correct MIME type
                        if (url.endsWith(".css") && (mimeType == null || !mimeType.contains("css"))) {
                            // The same data stream is rewrapped; the encoding falls back to UTF-8
                            // when the bridge gave none.
                            return new WebResourceResponse(
                                "text/css",
                                response.getEncoding() != null ? response.getEncoding() : "UTF-8",
                                response.getData()
                            );
                        }
                    }
                    return response;
                }
            });
        } catch (Exception e) {
            Log.e("MainActivity", "Error configuring WebView", e);
        }
    }
    
    /**
     * Add a bottom inset view that will sit at the bottom of the screen
     */
    private void addBottomInsetView() {
        // Create a view that will sit at the bottom of the screen
        bottomInsetView = new View(this);
        ViewGroup rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        
        // Params: full width, zero height (updated when insets change)
        // Position at BOTTOM
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,  // Height will be updated when insets are received
            Gravity.BOTTOM
        );
        
        // Initialize with surface color based on current theme
        int surfaceColor = ContextCompat.getColor(this, R.color.generated_accent_color);
        bottomInsetView.setBackgroundColor(surfaceColor);
        
        // Added as the last child, so it draws above views added before it.
        rootView.addView(bottomInsetView, params);
    }
    
    /**
     * Add a top inset view that will fill the status bar area
     */
    private void addTopInsetView() {
        // Create a view that will fill the top inset area
        topInsetView = new View(this);
        ViewGroup rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        
        // Params: full width, zero height (updated when insets change)
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0  // Height will be updated when insets are received
        );
        
        // Initialize with surface color based on current theme
        int surfaceColor = ContextCompat.getColor(this, R.color.generated_accent_color);
        topInsetView.setBackgroundColor(surfaceColor);
        
        // Inserted first and then raised, so it draws over the WebView; with no gravity it sits at
        // the top edge.
        rootView.addView(topInsetView, 0, params);
        topInsetView.bringToFront();
    }
    
    /**
     * Handle keyboard visibility changes
     */
    private void onKeyboardVisibilityChanged(boolean isVisible, int keyboardHeight) {
        // WebView might not be initialized yet
        if (webView == null) {
            return;
        }
        
        // Hiding the keyboard does nothing here; only a show or a height change while shown
        // schedules a scroll, 300 ms later, on the WebView's thread.
        if (isVisible) {
            // Add a small delay to ensure the keyboard is fully shown
            webView.postDelayed(() -> {
                scrollFocusedInputAboveKeyboard(keyboardHeight);
            }, 300);
        }
    }
    
    /**
     * Scroll the focused input field above the keyboard
     */
    private void scrollFocusedInputAboveKeyboard(int keyboardHeight) {
        // Scroll the focused input, textarea or editable element into view if the keyboard covers it
        String scrollJs = "(function() {" +
                "  var activeElement = document.activeElement;" +
                "  if (activeElement && (activeElement.tagName === 'INPUT' || " +
                "      activeElement.tagName === 'TEXTAREA' || " +
                "      activeElement.contentEditable === 'true')) {" +
                "    var rect = activeElement.getBoundingClientRect();" +
                "    var viewportHeight = window.innerHeight;" +
                "    var keyboardHeight = " + keyboardHeight + ";" +
                "    if (rect.bottom > (viewportHeight - keyboardHeight - 100)) {" +
                "      activeElement.scrollIntoView({" +
                "        behavior: 'smooth'," +
                "        block: 'center'" +
                "      });" +
                "    }" +
                "  }" +
                "})();";
        
        // The snippet scrolls only when the element's bottom falls within 100px above the
        // keyboard's top or below it, e.g. innerHeight 800 and keyboardHeight 300 scroll once
        // rect.bottom exceeds 400. The height goes in as a number literal.
        webView.evaluateJavascript(scrollJs, null);
    }
    
    /**
     * Apply window insets to ensure WebView respects safe areas
     */
    private WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        
        // Update the top inset view height to match the top system inset
        if (topInsetView != null) {
            ViewGroup.LayoutParams params = topInsetView.getLayoutParams();
            // Heights stay 0 until the first insets dispatch and then follow the system bar insets
            // on every pass.
            params.height = systemBars.top;
            topInsetView.setLayoutParams(params);
        }
        
        // Update the bottom inset view height to match the bottom system inset
        if (bottomInsetView != null) {
            ViewGroup.LayoutParams params = bottomInsetView.getLayoutParams();
            params.height = systemBars.bottom;
            bottomInsetView.setLayoutParams(params);
        }
        
        // Check if keyboard visibility changed
        boolean isKeyboardNowVisible = ime.bottom > 0;
        int keyboardHeight = ime.bottom;
        
        // Fires on a height change as well as on show or hide, so a keyboard that resizes while
        // open schedules another scroll.
        if (isKeyboardNowVisible != keyboardVisible || keyboardHeight != this.keyboardHeight) {
            keyboardVisible = isKeyboardNowVisible;
            this.keyboardHeight = keyboardHeight;
            onKeyboardVisibilityChanged(keyboardVisible, keyboardHeight);
        }
        
        // Apply margins or padding to the WebView's parent to avoid content being hidden under system bars
        View webView = findViewById(R.id.webview);
        if (webView != null && webView.getParent() instanceof ViewGroup) {
            ViewGroup webViewParent = (ViewGroup) webView.getParent();
            
            // Use the larger of system bars or IME bottom inset for padding
            // This ensures the input stays above the keyboard
            int bottomPadding = Math.max(systemBars.bottom, ime.bottom);
            
            // Margins move the parent inside its own container; when its params cannot hold
            // margins, padding on the parent itself shrinks the WebView's area instead.
            if (webViewParent.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webViewParent.getLayoutParams();
                params.setMargins(systemBars.left, systemBars.top, systemBars.right, bottomPadding);
                webViewParent.setLayoutParams(params);
            } else {
                webViewParent.setPadding(systemBars.left, systemBars.top, systemBars.right, bottomPadding);
            }
        }
        
        // Returning CONSUMED stops these insets from reaching descendants, so the margins or
        // padding set here are the only inset handling below the content view.
        return WindowInsetsCompat.CONSUMED;
    }
    
    // Gesture detector for swipe back navigation
    private class SwipeBackGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The down event can be missing when the detector did not see the start of the
            // gesture.
            if (e1 == null || e2 == null) return false;
            
            float deltaX = e2.getX() - e1.getX();
            float deltaY = e2.getY() - e1.getY();
            
            // Check if gesture started from left edge (within 50px)
            boolean isLeftEdge = e1.getX() <= 50;
            
            // Check if it's a rightward swipe
            boolean isRightSwipe = deltaX > 0;
            
            // Check if swipe distance is sufficient
            boolean isSufficientDistance = Math.abs(deltaX) > 200;
            
            // Check if velocity is sufficient
            boolean isSufficientVelocity = Math.abs(velocityX) > 300;
            
            // Check if horizontal movement is significantly greater than vertical
            boolean isHorizontal = Math.abs(deltaY / deltaX) < 0.5f;
            
            // Check if WebView can navigate back
            boolean canGoBack = MainActivity.this.webView.canGoBack();
            
            // Execute back navigation if all conditions are met
            if (isLeftEdge && isRightSwipe && isSufficientDistance && isSufficientVelocity && isHorizontal && canGoBack) {

                MainActivity.this.webView.goBack();
            }
            
            // Always false, so the fling is never reported as handled.
            return false;
        }
    }
    
    /**
     * Handle WebView touch events for gesture detection
     */
    private boolean onWebViewTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // The detector only observes; the WebView still scrolls and receives taps.
        return false; // Don't consume the event, let WebView handle it normally
    }
    
    /**
     * Apply theme-aware status bar color and system bar icon appearance
     */
    private void applyStatusBarTheme(Configuration config) {
        boolean isDarkMode = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        
        int backgroundColor = ContextCompat.getColor(this, R.color.generated_accent_color);
        Window window = getWindow();
        View decorView = window.getDecorView();
        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(decorView);
        
        // Set status bar color
        window.setStatusBarColor(backgroundColor);
        
        // Set status bar and navigation bar icon colors based on theme using WindowInsetsController
        if (windowInsetsController != null) {
            // Light appearance (dark icons) unless in dark mode
            windowInsetsController.setAppearanceLightStatusBars(!isDarkMode);
            windowInsetsController.setAppearanceLightNavigationBars(!isDarkMode);
            
            Log.d("MainActivity", "Set status bar icons - light mode: " + !isDarkMode);
        } else {
            Log.w("MainActivity", "WindowInsetsController is null, trying fallback method");
            
            // Fallback: Try to manually set System UI flags
            int flags = decorView.getSystemUiVisibility();
            if (!isDarkMode) {
                // Light mode - request dark status bar icons
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                // Dark mode - clear the flag for light status bar icons
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
            
            Log.d("MainActivity", "Used fallback method - light mode: " + !isDarkMode);
        }
        
        // Update inset views color
        setInsetBackgroundColor(backgroundColor);
    }
    
    /**
     * Set the background color for top and bottom inset views
     */
    public void setInsetBackgroundColor(int color) {
        // Public and also called from theme updates, so either view may not exist yet.
        if (topInsetView != null) {
            topInsetView.setBackgroundColor(color);
        }
        if (bottomInsetView != null) {
            bottomInsetView.setBackgroundColor(color);
        }
    }
    
    @Override
    public void onBackPressed() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Update status bar when configuration changes (e.g., theme switch)
        applyStatusBarTheme(newConfig);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register custom plugin before super.onCreate()
        registerPlugin(BridgePlugin.class);
        super.onCreate(savedInstanceState);

        
        // Apply theme-aware status bar immediately
        applyStatusBarTheme(getResources().getConfiguration());
        
        // Allow the app to respond to theme changes
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        
        // Enable edge to edge display
        EdgeToEdge.enable(this);
        
        // Add our inset views - do this BEFORE setting up WindowInsets listener
        addTopInsetView();
        addBottomInsetView();
        
        // Apply window insets to handle safe areas
        View rootView = this.getWindow().getDecorView().findViewById(android.R.id.content);
        if (rootView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootView, this::onApplyWindowInsets);
        }
        
        webView = findViewById(R.id.webview);
        if (webView != null) {
            configureWebView();
        }
        
        // Initialize gesture detector for swipe back functionality
        gestureDetector = new GestureDetector(this, new SwipeBackGestureListener());
        
        // Set up WebView touch listener for gesture detection
        webView.setOnTouchListener(this::onWebViewTouch);
    }
}
