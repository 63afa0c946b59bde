package ai.quavovel.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The app's Capacitor plugin: the web app saves its theme here, and SplashActivity reads it back
 * before the bridge starts.
 */
@CapacitorPlugin(name = "BridgePlugin")
public class BridgePlugin extends Plugin {

    static final String PREFERENCES_NAME = "BridgePlugin";
    static final String THEME_KEY = "theme";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved theme ("light", "dark", "system" or what the web app saved), "system" when none
     * was saved; never null.
     */
    public static String getThemeFromPreferences(Context context) {
        return getPreferences(context).getString(THEME_KEY, "system");
    }

    @PluginMethod
    public void setTheme(PluginCall call) {
        String theme = call.getString("theme");
        if (theme == null) {
            call.reject("Must provide a theme");
            return;
        }
        getPreferences(getContext()).edit().putString(THEME_KEY, theme).apply();
        call.resolve();
    }
}
