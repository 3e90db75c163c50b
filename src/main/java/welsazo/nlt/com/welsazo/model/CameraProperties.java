/*
 * Stores one camera's reported capabilities and works out which capture sizes and preview frame
 * rate the app can use. The nested Builder collects the raw lists, and build() runs
 * matchWithRequired before returning, so the working sizes and fps are set as soon as the object
 * exists. getFromSharedPrefs reads a saved resolution through Hawk. If none is saved, it falls
 * back to the smallest working size, or to the settings default when no size matched.
 */
package welsazo.nlt.com.welsazo.model;

import android.hardware.Camera;
import android.util.Log;
import android.util.Size;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.activity.SettingsActivity;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CameraProperties {
    /**
     * The key is this prefix followed by the camera id, so camera 0 gets the key "CAM0".
     */
    public static final String PREFIX = "CAM";
    private static final String LOG_TAG = CameraProperties.class.getSimpleName();
    private String key;
    private int cameraID;
    private List<String> supportedWhiteBalance;
    private List<Camera.Size> supportedVideoSizes;
    private List<int[]> supportedPreviewFpsRange;
    private int maxExposureCompensation;
    /**
     * Filled by parseWorkingPreviewSizes in descending height order. getWorkingSizes hands out
     * this same list object.
     */
    private List<Size> workingSizes = new ArrayList<>();
    /**
     * Only these exact width and height pairs can become working sizes. android.util.Size equality
     * compares both dimensions.
     */
    Size[] requiredSizes = {new Size(640, 480), new Size(720, 480), new Size(1280, 720), new Size(1440, 1080), new Size(1920, 1080)};
    /**
     * Given in frames per second. Camera fps ranges are scaled by 1000, so 30 is compared as
     * 30000.
     */
    int requiredFPS = 30;
    /**
     * Stays null until calcWorkingFps either finds a fixed 30000 to 30000 range or receives a list
     * holding a single range.
     */
    private int[] workingFps;

    private CameraProperties(Builder builder) {
        this.key = builder.key;
        this.cameraID = builder.cameraID;
        this.supportedWhiteBalance = builder.supportedWhiteBalance;
        this.supportedVideoSizes = builder.supportedVideoSizes;
        this.supportedPreviewFpsRange = builder.supportedPreviewFpsRange;
        this.maxExposureCompensation = builder.maxExposureCompensation;
    }

    public String getKey() {
        return this.key;
    }

    private void matchWithRequired() {
        parseWorkingPreviewSizes();
        calcWorkingFps();
    }

    private void calcWorkingFps() {
        int[] preferred = {30000, 30000};
        // With several ranges, only an exact {30000, 30000} entry selects the preferred array. For
        // example, [{7000,30000},{30000,30000}] selects it, while [{15000,30000},{24000,24000}]
        // leaves workingFps unchanged.
        if (supportedPreviewFpsRange.size() > 1) {
            supported:
            for (int[] fps : supportedPreviewFpsRange) {
                if (fps[0] == requiredFPS * 1000 && fps[1] == requiredFPS * 1000) {
                    workingFps = preferred;
                    break supported;
                }
            }
        } else {
            // A lone range is used as it is, whatever its bounds, for example {15000,30000}.
            workingFps = supportedPreviewFpsRange.get(supportedPreviewFpsRange.size() - 1);
        }
    }

    private void parseWorkingPreviewSizes() {
        ArrayList<Size> requiredSizesList = new ArrayList<Size>(Arrays.asList(requiredSizes));
        if (workingSizes != null) {
            workingSizes.clear();
        }
        // Starts at 0, which no real height equals, so the first required size found is always
        // added.
        int previousHeight = 0;

        // This sorts the caller's list in place, largest first: by height, then by width.
        Collections.sort(supportedVideoSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return lhs.height != rhs.height ? rhs.height - lhs.height : rhs.width - lhs.width;
            }
        });

        // Trace: the sorted list 1920x1080, 1440x1080, 1280x720, 720x480, 640x480 yields
        // 1920x1080, 1280x720 and 720x480. Same-height entries sit next to each other after the
        // sort, so comparing against the last matched height is enough.
        for (int i = 0; i < supportedVideoSizes.size(); i++) {
            Camera.Size item = supportedVideoSizes.get(i);
            Size supportedSizeWrapper = new Size(item.width, item.height);
            if (requiredSizesList.contains(supportedSizeWrapper)) {
                // keep only one required size per height
                if (item.height != previousHeight) {
                    Log.i(LOG_TAG, "add " + supportedSizeWrapper.getWidth() + "x" + supportedSizeWrapper.getHeight() + "prev:  " + previousHeight);
                    workingSizes.add(supportedSizeWrapper);
                }
                // Only updated on a match, so sizes that are not required never reset the height
                // comparison.
                previousHeight = item.height;
            }
        }
    }

    public List<Size> getWorkingSizes() {
        return this.workingSizes;
    }

    public int getCameraID() {
        return this.cameraID;
    }

    public List<String> getSupportedWhiteBalance() {
        return this.supportedWhiteBalance;
    }

    public List<Camera.Size> getSupportedVideoSizes() {
        return this.supportedVideoSizes;
    }

    public List<int[]> getSupportedPreviewFpsRange() {
        return this.supportedPreviewFpsRange;
    }

    public int getMaxExposureCompensation() {
        return this.maxExposureCompensation;
    }

    public int[] getWorkingFps() {
        return workingFps;
    }

    public static class Builder {
        private String key;
        private int cameraID;
        private List<String> supportedWhiteBalance;
        private List<Camera.Size> supportedVideoSizes;
        private List<int[]> supportedPreviewFpsRange;
        private int maxExposureCompensation;

        public Builder(int cameraID) {
            this.cameraID = cameraID;
            // Builds the lookup key from the id, for example camera 1 gives "CAM1".
            this.key = PREFIX + cameraID;
        }

        public CameraProperties build() {
            CameraProperties properties = new CameraProperties(this);
            // matchWithRequired reads supportedVideoSizes and supportedPreviewFpsRange, so both
            // must be set on the builder before build().
            properties.matchWithRequired();
            return properties;
        }

        public Builder supportedWhiteBalance(List<String> supportedWhiteBalance) {
            this.supportedWhiteBalance = supportedWhiteBalance;
            return this;
        }

        public Builder supportedVideoSizes(List<Camera.Size> supportedVideoSizes) {
            this.supportedVideoSizes = supportedVideoSizes;
            return this;
        }

        public Builder supportedPreviewFpsRange(List<int[]> supportedPreviewFpsRange) {
            this.supportedPreviewFpsRange = supportedPreviewFpsRange;
            return this;
        }

        public Builder maxExposureCompensation(int maxExposureCompensation) {
            this.maxExposureCompensation = maxExposureCompensation;
            return this;
        }
    }

    public Size getFromSharedPrefs() {
        // The key is the resolution view id turned into a string. Hawk returns null when nothing
        // has been stored under it.
        Size size = Hawk.get(String.valueOf(R.id.resolution_box));
        if (size == null && workingSizes != null) {
            size = getLastAvailableSize();
        }
        return size;
    }

    /**
     * With no working sizes the default size is used.
     */
    private Size getLastAvailableSize() {
        // Collects the heights so the smallest can be found. Working sizes hold at most one entry
        // per height.
        ArrayList<Integer> temp = new ArrayList<>();
        for (Size size : workingSizes) {
            temp.add(size.getHeight());
        }
        if (temp.isEmpty()) return SettingsActivity.getDefaultSize();
        // Example: with working sizes 1920x1080, 1280x720 and 720x480 the minimum height is 480,
        // so 720x480 is returned.
        int minHeight = Collections.min(temp);
        for (Size size : workingSizes) {
            if (size.getHeight() == minHeight) {
                return size;
            }
        }
        return SettingsActivity.getDefaultSize();
    }
}
