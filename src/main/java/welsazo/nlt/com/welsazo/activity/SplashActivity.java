/*
 * Shows the splash screen while device tests run, then opens MainActivity and finishes. The static
 * isShown flag makes the first start in a process run a one-time data migration and start
 * CameraPropertiesTest. Core.testCounts is a shared count of running tests: each test increments
 * it before it starts, and SplashReceiver counts COMM_TEST_FINISHED broadcasts, launching the main
 * screen once they match. The receiver is registered with BroadcastManager.PERMISSION and
 * unregistered in onDestroy.
 */
package welsazo.nlt.com.welsazo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.controller.Core;
import welsazo.nlt.com.welsazo.controller.ProjectController;
import welsazo.nlt.com.welsazo.model.Project;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.test.CameraPropertiesTest;
import welsazo.nlt.com.welsazo.test.VideoCapabilitiesTest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.hawk.Hawk;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {

    private static final String VERSION_KEY = "VERSION";

    private SplashReceiver receiver;

    /**
     * Gson type for a list of Project, used to parse legacy project JSON.
     */
    public Type listType = new TypeToken<ArrayList<Project>>() {
    }.getType();

    /**
     * Static, so later instances in the same process skip the migration and test launch.
     */
    public static boolean isShown = false;
    private int testsReady = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isShown) {
            // A start while the camera test still runs waits for its finish broadcast instead.
            if (Core.testCounts == 0) {
                launchMainActivity();
            } else if (receiver == null) {
                receiver = new SplashReceiver();
                registerReceiver(receiver, new IntentFilter(Action.COMM_TEST_FINISHED.name()), BroadcastManager.PERMISSION, null);
            }
        } else {
            isShown = true;

            // A stored version that differs, or none (-1), runs the migration once and then
            // records 10.
            int currVersion = 10;
            int oldVersion = Hawk.get(VERSION_KEY, -1);

            if (oldVersion != currVersion) {
                //remove resolution settings
                Hawk.delete(String.valueOf(R.id.resolution_box));

                //update project list
                Object savedProjectsJson = Hawk.get(ProjectController.SAVED_PROJECTS_KEY, null);
                // Only a saved JSON string is converted into a stored Project list; any other
                // stored value is left as is.
                if (savedProjectsJson instanceof String) {
                    Hawk.delete(ProjectController.SAVED_PROJECTS_KEY);
                    List<Project> listItemsDes = new Gson().fromJson((String) savedProjectsJson, listType);
                    Hawk.put(ProjectController.SAVED_PROJECTS_KEY, listItemsDes);
                }
                Hawk.put(VERSION_KEY, currVersion);
            }


            // The receiver is registered before testCamera so a finish broadcast is not missed.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Action.COMM_TEST_FINISHED.name());
            receiver = new SplashReceiver();
            registerReceiver(receiver, filter, BroadcastManager.PERMISSION, null);
            testCamera();
        }
    }

    private void launchMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Increments the shared count before execute so the receiver waits for this test too.
     */
    private void performTest() {
        Core.testCounts++;
        VideoCapabilitiesTest videoCapabilitiesTest = new VideoCapabilitiesTest(this);
        videoCapabilitiesTest.execute();
    }

    private void testCamera() {
        Core.testCounts++;
        new CameraPropertiesTest().execute();
    }

    private class SplashReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Action.COMM_TEST_FINISHED.name())) {
                testsReady++;
                // With two tests started, testCounts is 2 and the main screen opens on the second
                // broadcast; both counters then reset to 0.
                if (testsReady == Core.testCounts) {
                    testsReady = 0;
                    Core.testCounts = 0;
                    launchMainActivity();
                }
            }
        }
    }
}
