/*
 * Checks that a fresh splash screen stores camera 0's properties under Hawk key CAM0 and then
 * starts MainActivity. The working sizes must have heights 480, 720 and 1080 exactly, and the size
 * read from shared prefs must have height 480.
 */
package welsazo.nlt.com.welsazo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.util.Size;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welsazo.nlt.com.welsazo.TestDevice;
import welsazo.nlt.com.welsazo.model.CameraProperties;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        TestDevice.setUp();
        // isShown is static, so it is reset before each test to keep one test's splash from
        // affecting the next.
        SplashActivity.isShown = false;
    }

    @Test
    public void splashStoresCameraPropertiesAndOpensMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Waits up to 10000 ms for the splash to start another activity; a null result means it
        // started none in that time.
        Intent next = TestDevice.nextStarted(splash, 10000);

        assertNotNull("the splash opened nothing", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        CameraProperties properties = Hawk.get("CAM0");
        assertNotNull(properties);
        List<Integer> heights = new ArrayList<>();
        for (Size size : properties.getWorkingSizes()) {
            heights.add(size.getHeight());
        }
        // Sorting makes the check independent of the order in which getWorkingSizes returns sizes.
        Collections.sort(heights);
        assertEquals(Arrays.asList(480, 720, 1080), heights);
        assertEquals(480, properties.getFromSharedPrefs().getHeight());
    }
}
