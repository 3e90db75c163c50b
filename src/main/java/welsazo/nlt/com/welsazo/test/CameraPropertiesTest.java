/*
 * Probes each camera the device reports, one at a time on a background thread. Each camera is
 * opened, its parameters are read into a CameraProperties object, that object is stored with Hawk
 * under its key, and the camera is released. After the last camera a COMM_TEST_FINISHED broadcast
 * is sent. getKeyById maps camera ids 0 to 3 to CAM-prefixed keys.
 */
package welsazo.nlt.com.welsazo.test;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;

import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.model.CameraProperties;
import welsazo.nlt.com.welsazo.model.enums.Action;

import com.google.common.collect.Sets;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CameraPropertiesTest extends AsyncTask<Void, Void, Void> {

    public static final String CAMERA_KEY_PREFIX = "CAM";
    public static final String CAMERA_KEY_0 = CAMERA_KEY_PREFIX + "0";
    public static final String CAMERA_KEY_1 = CAMERA_KEY_PREFIX + "1";
    public static final String CAMERA_KEY_2 = CAMERA_KEY_PREFIX + "2";
    public static final String CAMERA_KEY_3 = CAMERA_KEY_PREFIX + "3";

    private Camera mCamera;
    private final int numberOfCameras;
    private Camera.Parameters parameters;

    private static final String LOG_TAG = CameraPropertiesTest.class.getSimpleName();

    public CameraPropertiesTest() {
        // The camera count is read once, at construction, so the loop covers only the cameras
        // present at that moment.
        numberOfCameras = Camera.getNumberOfCameras();
    }

    @Override
    protected Void doInBackground(Void... asyncTaskParams) {

        for (int cameraID = 0; cameraID < numberOfCameras; cameraID++) {

            // Only one camera is open at any time, because each is released before the next one is
            // opened.
            mCamera = Camera.open(cameraID);

            parameters = mCamera.getParameters();

            List<Camera.Size> sizes = fetchSupportedSizes(parameters);

            CameraProperties cameraProperties = new CameraProperties.Builder(cameraID)
                    .supportedWhiteBalance(parameters.getSupportedWhiteBalance())
                    .supportedVideoSizes(sizes)
                    .supportedPreviewFpsRange(parameters.getSupportedPreviewFpsRange())
                    .maxExposureCompensation(parameters.getMaxExposureCompensation())
                    .build();

            Log.i(LOG_TAG, cameraProperties.toString());
            // Stored under the key the properties object provides, replacing any earlier result
            // saved under that key.
            Hawk.put(cameraProperties.getKey(), cameraProperties);

            mCamera.release();
            mCamera = null;
        }
        BroadcastManager.get().sendBroadcast(Action.COMM_TEST_FINISHED.name());

        return null;
    }

    private List<Camera.Size> fetchSupportedSizes(Camera.Parameters parameters) {
        List<Camera.Size> cameraVideoSizes = parameters.getSupportedVideoSizes();
        List<Camera.Size> cameraPreviewSizes = parameters.getSupportedPreviewSizes();
        // A camera without separate video sizes records in its preview sizes.
        if (cameraVideoSizes == null) cameraVideoSizes = cameraPreviewSizes;
        // Camera.Size compares by width and height, so the intersection keeps the sizes both lists
        // share. With no separate video list the result is just the preview sizes without
        // duplicates, and the hash set gives the returned list no particular order.
        Set<Camera.Size> intersection = Sets.intersection(Sets.newHashSet(cameraPreviewSizes), Sets.newHashSet(cameraVideoSizes));
        List<Camera.Size> sizes = new ArrayList<Camera.Size>();
        sizes.addAll(intersection);
        return sizes;
    }



    /**
     * Ids outside 0 to 3 return null.
     */
    public static String getKeyById(int currentCamID) {
        String key = null;
        switch (currentCamID) {
            case 0:
                key = CAMERA_KEY_0;
                break;
            case 1:
                key = CAMERA_KEY_1;
                break;
            case 2:
                key = CAMERA_KEY_2;
                break;
            case 3:
                key = CAMERA_KEY_3;
                break;
        }
        return key;
    }
}
