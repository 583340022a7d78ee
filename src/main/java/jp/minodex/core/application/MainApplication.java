/*
 * Application subclass that installs a process-wide cookie store and exposes itself statically for
 * code without a Context. It also shares one Handler and lazily creates the Firebase Analytics
 * tracker. getInstance and getContext work only after the framework has constructed it.
 */
package jp.minodex.core.application;

import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDex;

import com.activeandroid.app.Application;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * MainApplication holds the system-wide properties, such as database, cookies, etc.
 * This can be accessed via getContext() statically, or getInstance().getApplicationContext() for the not immediate context.
 * <p/>
 */
public class MainApplication extends Application {
    private static CookieManager cookieManager = new CookieManager();
    private static Handler handler = new Handler();
    private static MainApplication instance;
    private FirebaseAnalytics firebaseAnalytics;

    public MainApplication() {
        super();
        // Installing the default CookieHandler makes URLConnection requests in this process store
        // and send cookies, accepting every cookie.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);

        // Initialize the singleton
        instance = this;
    }

    // Singleton
    public static MainApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    public static CookieManager getCookieManager() {
        return cookieManager;
    }

    public static Handler getHandler() {
        return handler;
    }

    public FirebaseAnalytics getTracker() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return firebaseAnalytics;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs in attachBaseContext so the secondary dex files are loaded before any class in them
        // is needed.
        MultiDex.install(this);
    }
}
