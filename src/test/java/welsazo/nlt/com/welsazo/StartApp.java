package welsazo.nlt.com.welsazo;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import welsazo.nlt.com.welsazo.activity.SplashActivity;

/**
 * The start: opens the app in Robolectric as a user does from the launcher (permissions granted, a
 * back camera registered), lets the splash's camera test finish, shows the main screen, prints
 * its texts and draws it into target/screens/main.png. Run by the README's start command; the plain
 * test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestDevice.setUp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent main = TestDevice.nextStarted(splash, 10000);
        assertNotNull("the splash did not open the main screen", main);
        Activity activity = Robolectric.buildActivity(
                Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        show(activity, "main");
        // -Dtap=Settings,... taps the control with that text on each screen in turn, as a user does.
        for (String text : System.getProperty("tap", "").split(",")) {
            if (text.isEmpty()) {
                continue;
            }
            View control = TestDevice.findByText(activity.getWindow().getDecorView(), text);
            assertNotNull("no control named " + text, control);
            control.performClick();
            Intent next = TestDevice.nextStarted(activity, 2000);
            if (next != null) {
                if (RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(next.getComponent(), 0)
                        .screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    RuntimeEnvironment.setQualifiers("+land");
                }
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            show(activity, text.replace(' ', '_').toLowerCase());
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": "
                + TestDevice.texts(activity.getWindow().getDecorView()));
        System.out.println("Drawn into " + TestDevice.screenshot(activity, name).getPath());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + TestDevice.texts(dialog.getWindow().getDecorView()));
        }
    }
}
