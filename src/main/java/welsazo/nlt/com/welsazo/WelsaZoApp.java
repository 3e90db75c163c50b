package welsazo.nlt.com.welsazo;

import android.app.Application;
import android.content.Context;

import com.orhanobut.hawk.Hawk;

import welsazo.nlt.com.welsazo.controller.Core;
import welsazo.nlt.com.welsazo.iab.IabHelper;

/**
 * Keeps the application context for code that has no activity at hand, and initialises Hawk and
 * the billing helper once per process, whichever screen the process starts on.
 */
public class WelsaZoApp extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Hawk must be initialised before any screen reads or writes it, so it is done here,
        // before any activity is created.
        Hawk.init(appContext).build();
        Core.iabHelper = new IabHelper(appContext);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
