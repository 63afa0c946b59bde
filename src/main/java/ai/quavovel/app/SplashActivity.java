/*
 * Shows a splash screen whose background and logo follow the saved theme preference and the local
 * hour, displays the app version, then after two seconds opens MainActivity and closes itself. The
 * theme preference from BridgePlugin is read twice: once to set the app-wide night mode before the
 * activity is created, and again to choose the colors and logo. One Handler holds the delayed
 * launch so that onDestroy can cancel it.
 */
package ai.quavovel.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.Calendar;

public class SplashActivity extends AppCompatActivity {

    /**
     * The no-argument constructor binds to the looper of the thread creating the activity, so the
     * delayed launch runs on that same thread.
     */
    private final Handler handler = new Handler();

    private void applySavedTheme() {
        String theme = BridgePlugin.getThemeFromPreferences(this);
        // Any value other than "light" or "dark", including "system", follows the device setting.
        switch (theme) {
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "system":
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }

    /**
     * Each night or dark variant is looked up by name at runtime; getIdentifier returns 0 when no
     * such drawable exists, and the light logo is used instead. For example, dark theme at 02:00
     * tries logo_dark_night and shows logo_ai_light if it is absent.
     */
    private int getLogoResource(boolean isDark, boolean isNight) {
        if (isDark) {
            if (isNight) {
                // Dark Mode + Night Hour
                int logoDrawableId = getResources().getIdentifier("logo_dark_night", "drawable", getPackageName());
                return logoDrawableId != 0 ? logoDrawableId : R.drawable.logo_ai_light;
            } else {
                // Dark Mode + Day Hour
                int logoDrawableId = getResources().getIdentifier("logo_dark", "drawable", getPackageName());
                return logoDrawableId != 0 ? logoDrawableId : R.drawable.logo_ai_light;
            }
        } else {
            if (isNight) {
                // Light Mode + Night Hour
                int logoDrawableId = getResources().getIdentifier("logo_night", "drawable", getPackageName());
                return logoDrawableId != 0 ? logoDrawableId : R.drawable.logo_ai_light;
            } else {
                // Light Mode + Day Hour
                return R.drawable.logo_ai_light;
            }
        }
    }

    private boolean isNightHour() {
        Calendar calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        // Night means 00:00 through 04:59 in device local time; at 05:00 the hour is 5 and this
        // returns false.
        return hourOfDay >= 0 && hourOfDay < 5;
    }

    private boolean isDarkThemeActive() {
        // Check if the user has set a specific theme preference
        String theme = BridgePlugin.getThemeFromPreferences(this);
        // An explicit preference wins over the device; only "system" or an unknown value reads the
        // night bits of the current configuration.
        switch (theme) {
            case "dark":
                return true;
            case "light":
                return false;
            case "system":
            default:
                // Only check system theme if user hasn't set a specific preference
                return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    /**
     * Both lookups need the views of activity_splash, so this must run after setContentView.
     */
    private void applySplashTheme() {
        boolean isNight = isNightHour();
        boolean isDark = isDarkThemeActive();

        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            if (isDark) {
                rootView.setBackgroundColor(Color.BLACK);
            } else {
                rootView.setBackgroundColor(Color.WHITE);
            }
        }

        int logoResId = getLogoResource(isDark, isNight);
        ImageView logoImageView = findViewById(R.id.logo_imageview);
        if (logoImageView != null) {
            logoImageView.setImageResource(logoResId);
        }
    }

    private void showVersionName() {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView versionTextView = findViewById(R.id.version_textview);
            versionTextView.setText("v" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply saved theme before super.onCreate() and setContentView()
        applySavedTheme();

        super.onCreate(savedInstanceState);

        // showVersionName and applySplashTheme both find views in this layout, so it has to be set
        // first.
        setContentView(R.layout.activity_splash);

        // Show the version name
        showVersionName();

        // Apply correct logo based on mode and hour
        applySplashTheme();

        // Delay for 2 seconds and then start MainActivity
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Calling finish after starting MainActivity removes the splash from the back
                // stack, so going back from MainActivity does not show it again.
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash before the delay ends must not open MainActivity
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
