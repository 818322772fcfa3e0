/*
 * Installs MultiDex as the base context is attached and stores itself in onCreate, so getInstance
 * returns the application Context from then on and null before.
 */
package project.iobird.menutiumchef;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class MyApplication extends Application {
    public static MyApplication instance;

    public static Context getInstance() {
        return instance;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }
}
