// Stand-in for ActiveAndroid (a small ORM on Android's SQLite): the library is not served by any registry here, so a small working one takes its place.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

/** Opens the database when the app starts and closes it when the app ends. */
public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }
}
