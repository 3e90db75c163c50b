package welsazo.nlt.com.welsazo;

import android.app.Application;
import android.content.Context;

import com.orhanobut.hawk.Hawk;

/**
 * Keeps the application context for code that has no activity at hand and initialises Hawk once
 * per process.
 */
public class WelsaZoApp extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Hawk.init(appContext).build();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
