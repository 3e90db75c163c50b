/*
 * Drives a device camera through the legacy android.hardware.Camera API and feeds its preview into
 * an OpenGL surface view through GLSurfaceViewRender. The camera is opened when the object is
 * built. The constructor wires up the view, the renderer and the touch listener, and applies
 * frame-rate and focus settings. onCamResume then picks the picture and preview sizes and stores
 * the aspect ratio that getMeasureSpec later uses to size the views. Each setting change reads the
 * current Parameters, edits them and writes them back with setParameters. The camera index and its
 * working sizes, frame rates and white-balance modes come from static state in AbstractCamera,
 * which switchCamera updates.
 */
package welsazo.nlt.com.welsazo.controller.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.CamcorderProfile;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.View;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.activity.CameraActivity;
import welsazo.nlt.com.welsazo.controller.RecordController;
import welsazo.nlt.com.welsazo.ui.GLSurfaceViewRender;
import welsazo.nlt.com.welsazo.widget.camera.AspectRatioGlSurfaceView;
import welsazo.nlt.com.welsazo.widget.camera.AspectRatioRelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Camera controller built on the legacy android.hardware.Camera API.
 */
public class OldCamera extends AbstractCamera {

    private static final String LOG_TAG = OldCamera.class.getSimpleName();
    /**
     * Keeps startPreview and stopPreview from calling the camera twice in a row; both also skip
     * the call once release has set mCamera to null.
     */
    private boolean isPreviewOn;
    private SurfaceTexture surfaceTexture;
    /**
     * Candidate sizes for the current camera, used to pick picture and preview sizes and indexed
     * by getFrameResolution; switchCamera reloads them for the new camera.
     */
    private List<Size> requiredSizes = null;
    /**
     * Field initializers run after super() and before the constructor body, so the camera is
     * already open when the constructor first calls getCameraParameters.
     */
    private Camera mCamera = Camera.open(AbstractCamera.currentCamID);
    private final AspectRatioRelativeLayout mainContainer;
    /**
     * Set by setAspectRatio; until then getMeasureSpec passes the parent's specs through
     * unchanged.
     */
    private boolean hasAspectRatio;
    private double aspect_ratio;
    private AspectRatioGlSurfaceView glSurfaceView;
    private GLSurfaceViewRender renderer;
    private int previewW;
    private int previewH;
    private Camera.AutoFocusCallback mAutoFocusTakePictureCallback;
    private boolean isAutoFocus;
    /**
     * Records whether reflectCamera last set the display orientation to 180 or to 0.
     */
    private boolean rotated;
    /**
     * Filled only by onCamResume; getMaxExposureValue reads this copy rather than asking the
     * camera again.
     */
    private Parameters params;

    /**
     * Initialize recording, view, listener, and video recording stuff.
     *
     * @param context          the CameraActivity for context. Is casted to the appropriate
     *                         listener types.
     * @param glSurfaceView    the surface view the preview is rendered to
     * @param recordController the controller handed to the renderer
     */
    public OldCamera(Context context, AspectRatioGlSurfaceView glSurfaceView, RecordController recordController) {
        super();
        instanceCode = RecordController.instanceCode;
        init(context);
        mainContainer = ((CameraActivity) context).findViewById(R.id.main_container);
        // This local copy hides the params field; its edits reach the camera only through
        // setCameraParameters at the end of the constructor.
        Parameters params = getCameraParameters();
        int[] workingFPS = AbstractCamera.currentCameraProperties.getWorkingFps();
        requiredSizes = AbstractCamera.currentCameraProperties.getWorkingSizes();
        // The first working fps entry is used as the minimum and the second as the maximum.
        params.setPreviewFpsRange(workingFPS[0], workingFPS[1]);
        this.glSurfaceView = glSurfaceView;
        this.glSurfaceView.setCameraController(this);
        mainContainer.setCameraController(this);

        // GLSurfaceView accepts the client version only before setRenderer, so this call must stay
        // ahead of it.
        this.glSurfaceView.setEGLContextClientVersion(2);
        this.renderer = new GLSurfaceViewRender(recordController, this.glSurfaceView);
        renderer.setOnAspectRatioChangedCallback((CameraActivity) context);
        this.glSurfaceView.setRenderer(this.renderer);
        // setRenderMode needs the renderer set first. With this mode a frame is drawn only when a
        // render is requested, not continuously.
        this.glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Autofocus results are ignored; the callback exists only because Camera.autoFocus takes
        // one.
        this.mAutoFocusTakePictureCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
            }
        };
        this.glSurfaceView.setOnTouchListener(this);
        // Continuous video focus is requested only when the camera lists it, because setParameters
        // rejects unsupported values.
        if (isFocusModeSupported()) params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        setCameraParameters(params);
    }

    private void setupPreviewAspectRatio(Parameters params) {
        // For a 1920x1080 video the target ratio is 1.777..., so a 1280x720 working size matches
        // and an 800x600 one (1.333) does not.
        final double aspectRatio = videoWidth / (double) videoHeight;
        Size newSize = getOptimalVideoPictureSize(requiredSizes, aspectRatio);
        // The chosen size comes from the working list, not from the device, so it is applied only
        // when the device also reports it as a picture size.
        boolean isSupported = isPictureSizeSupported(params, newSize);
        if (isSupported) {
            params.setPictureSize(newSize.getWidth(), newSize.getHeight());
        }
        // The preview size is the first working size within 0.05 of the video ratio; unlike the
        // picture size, there is no closest-match fallback.
        Size size = getOptimalPreviewSize(requiredSizes, aspectRatio);
        previewW = size.getWidth();
        previewH = size.getHeight();
        Log.d(LOG_TAG, "setupPreview Aspect ratio h" + previewH);
        params.setPreviewSize(previewW, previewH);
        // The stored ratio comes from the preview size actually set, so the view matches the
        // frames the camera delivers.
        setAspectRatio(previewW / (double) previewH);
    }

    private boolean isPictureSizeSupported(Parameters params, Size newSize) {
        boolean isSupported = false;
        List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
        for (Camera.Size size : supportedPictureSizes) {
            // Camera.Size is converted to android.util.Size so that equals compares width and
            // height.
            if (newSize.equals(new Size(size.width, size.height)))
                isSupported = true;
        }
        return isSupported;
    }

    /**
     * Returns the first size matching the aspect ratio, or the closest one if none matches.
     */
    private Size getOptimalVideoPictureSize(List<Size> sizes, double aspectRatio) {
        Size size = null;
        if (sizes != null) {
            for (Size supportedSize : sizes) {
                double sizeRatio = (double) supportedSize.getWidth() / supportedSize.getHeight();
                // The first size within 0.05 of the target wins, even if a later one is closer;
                // only when none is within tolerance does the closest size get used.
                if (Math.abs(sizeRatio - aspectRatio) <= .05) {
                    return supportedSize;
                }
            }
            size = getClosestSize(sizes, aspectRatio);
        }
        return size;
    }

    public Size getClosestSize(List<Size> sizes, double aspectRatio) {
        Size resultSize = null;

        double minimumDifferenceWithAspectRatio = Double.MAX_VALUE;
        for (Size supportedSize : sizes) {
            double sizeRatio = (double) supportedSize.getWidth() / supportedSize.getHeight();
            // The strict comparison keeps the earlier of two equally close sizes. For a target of
            // 1.5, a 4:3 size (off by 0.167) beats a 16:9 one (off by 0.278). An empty list
            // returns null.
            if ((Math.abs(sizeRatio - aspectRatio) < minimumDifferenceWithAspectRatio)) {
                resultSize = supportedSize;
                minimumDifferenceWithAspectRatio = Math.abs(sizeRatio - aspectRatio);
            }
        }
        return resultSize;
    }

    private void setAspectRatio(double ratio) {
        Log.d(LOG_TAG, "setAspectRatio");

        // A ratio of zero or less would break the divisions in getMeasureSpec, so it is rejected
        // before any state changes.
        if (ratio <= 0.0) throw new IllegalArgumentException();
        hasAspectRatio = true;
        aspect_ratio = ratio;
        // Both views are asked for a new layout so that the new ratio takes effect in their next
        // measure.
        glSurfaceView.requestLayout();
        mainContainer.requestLayout();
    }

    /**
     * Get the best preview-screen Aspect Ratio with the video resolution
     *
     * @param requiredSizes the candidate sizes
     * @param aspectRatio   the wanted aspect ratio
     * @return the first size matching the aspect ratio, or null if none matches
     */
    private Size getOptimalPreviewSize(List<Size> requiredSizes, double aspectRatio) {
        Log.d(LOG_TAG, "getOptimalPreviewSize");

        if (requiredSizes == null) return null;
        Size optimalSize = null;
        int targetHeight = Math.min(this.screenHeight, screenWidth);
        if (targetHeight <= 0) {
            targetHeight = this.screenHeight;
        }
        for (Size size : requiredSizes) {
            double ratio = (double) size.getWidth() / size.getHeight();
            //setup Previewsize to best video aspectratio
            if (Math.abs(ratio - aspectRatio) <= 0.05) {
                optimalSize = size;
                break;
            }
        }
        // Null when no size lies within 0.05 of the ratio.
        return optimalSize;
    }

    private double getRatioForPreview() {
        // Width over height of the current camera's high-quality camcorder profile.
        CamcorderProfile profile = CamcorderProfile.get(AbstractCamera.currentCamID, CamcorderProfile.QUALITY_HIGH);
        int videoWidth = profile.videoFrameWidth;
        int videoHeight = profile.videoFrameHeight;
        return (double) videoWidth / videoHeight;
    }

    @Override
    public void startRecording() {
        renderer.setRecording(true);
    }

    @Override
    public void stopRecording() {
        renderer.setRecording(false);
    }

    @Override
    public void open() {
    }


    /**
     * Detach the preview texture and release the camera.
     */
    @Override
    public void release() {
        try {
            // The preview texture is detached before release; an IOException is only printed and
            // release still follows.
            mCamera.setPreviewTexture(null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.release();
        // Null marks the camera as released; onCamResume reopens it and the preview methods skip
        // it.
        mCamera = null;
    }

    /**
     * Start the camera preview if it is not running yet.
     */
    @Override
    public void startPreview() {
        if (!isPreviewOn && mCamera != null) {
            isPreviewOn = true;
            mCamera.startPreview();
        }
    }

    @Override
    public void stopPreview() {
        if (isPreviewOn && mCamera != null) {
            isPreviewOn = false;
            mCamera.stopPreview();
        }
    }


    @Override
    public void onCamPause() {
        // Rendering pauses first, then the preview stops, then the camera is freed, so nothing
        // uses the camera after it is released.
        renderer.onPause();
        stopPreview();
        release();
    }

    @Override
    public void onCamResume() {
        if (mCamera == null) {
            // The camera is reopened only if onCamPause released it; otherwise the existing one is
            // reconfigured.
            mCamera = Camera.open(currentCamID);
        }
        // Stored in the field so getMaxExposureValue can read the exposure limits later.
        params = mCamera.getParameters();
        setupPreviewAspectRatio(params);
        setCameraParameters(params);
        renderer.onResume();

    }

    @Override
    protected int getMaxExposureValue() {
        // Reads the parameters stored by the latest onCamResume, not the camera's live ones.
        return params.getMaxExposureCompensation();
    }

    public boolean isFlashAvailable(Parameters params) {
        // True when the camera reports any flash mode, that is, a non-null, non-empty string.
        return !TextUtils.isEmpty(params.getFlashMode());
    }

    public void setCameraParameters(Parameters params) {
        mCamera.setParameters(params);

    }

    public Parameters getCameraParameters() {
        return mCamera.getParameters();
    }

    @Override
    public void setPreviewTexture(SurfaceTexture st) {
        renderer.setSurfaceTexture(st);
        surfaceTexture = st;
        try {
            mCamera.setPreviewTexture(st);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggle auto focus.
     *
     * @return returns true if auto focus is now on, false if now off
     */
    @Override
    public boolean toggleAutoFocus() {
        Parameters camParams = getCameraParameters();
        // The current mode decides the direction: continuous video becomes macro, and any other
        // mode becomes continuous video followed by a one-shot autofocus.
        boolean isAutoFocus = camParams.getFocusMode().equals(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        isAutoFocus = !isAutoFocus;
        if (isAutoFocus) {
            camParams.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            cameraAutoFocus(mAutoFocusTakePictureCallback);
        } else {
            camParams.setFocusMode(Parameters.FOCUS_MODE_MACRO);
        }

        // Only camera 0 receives the new focus mode; for other cameras the returned value flips
        // but nothing is applied.
        if (currentCamID == 0) {
            setCameraParameters(camParams);
        }
        return isAutoFocus;
    }

    @Override
    public void setWhiteBalanceModeValue(int progress) {
        Parameters camParams = getCameraParameters();
        List<String> supportedWhiteBalance = currentCameraProperties.getSupportedWhiteBalance();
        // With five modes, a progress of 5 is lowered to 4 and -3 is raised to 0, so it stays a
        // valid index.
        if (progress >= supportedWhiteBalance.size()) {
            progress--;
        }
        progress = progress < 0 ? 0 : progress;
        String value = supportedWhiteBalance.get(progress);
        Log.i(LOG_TAG, "Setting White Balance: " + value);
        camParams.setWhiteBalance(value);
        mCamera.setParameters(camParams);
    }

    @Override
    public int getTemperatureValue() {
        Parameters camParams = getCameraParameters();
        String value = camParams.getWhiteBalance();
        List<String> supportedWhiteBalance = AbstractCamera.currentCameraProperties.getSupportedWhiteBalance();
        // The position of the active mode in the supported list, the same index
        // setWhiteBalanceModeValue takes; -1 if the mode isn't listed.
        return supportedWhiteBalance.indexOf(value);
    }

    public void cameraAutoFocus(Camera.AutoFocusCallback mAutoFocusTakePictureCallback) {
        mCamera.autoFocus(mAutoFocusTakePictureCallback);
    }

    @Override
    public void focusOnTouch(int x, int y) {
        // Coordinates are in camera area space, -1000 to 1000 on each axis. Camera 1 is skipped
        // entirely.
        if (mCamera != null && AbstractCamera.currentCamID != 1) {

            Parameters camParams = getCameraParameters();
            if (camParams.getMaxNumMeteringAreas() > 0) {
                Log.i("CAMERA", "focus");
                camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();

                // A 40-unit square centred on the point, at the maximum area weight of 1000.
                meteringAreas.add(new Camera.Area((
                        new Rect(x - 20, y - 20, x + 20, y + 20)), 1000));
                camParams.setFocusAreas(meteringAreas);
                // The focus mode and area are applied before autoFocus starts.
                setCameraParameters(camParams);
                mCamera.autoFocus(mAutoFocusTakePictureCallback);

            } else {
                // Without metering areas the camera focuses with its current mode, and the
                // unchanged parameters are written back afterwards.
                mCamera.autoFocus(mAutoFocusTakePictureCallback);
                setCameraParameters(camParams);
            }

        }
    }

    @Override
    protected void setBrightnessValue(int changedValue) {
        Parameters camParams = getCameraParameters();
        // Values outside the camera's exposure-compensation range are dropped silently; with a
        // range of -12 to 12, 15 changes nothing.
        if (isValueMatchParams(changedValue, camParams)) {
            camParams.setExposureCompensation(changedValue);
            mCamera.setParameters(camParams);
        }
    }

    private boolean isValueMatchParams(int changedValue, Parameters camParams) {
        return changedValue >= camParams.getMinExposureCompensation()
                && changedValue <= camParams.getMaxExposureCompensation();
    }

    @Override
    public int getBrightnessValue() {
        return getCameraParameters().getExposureCompensation();
    }

    private int clamp(int x, int multiple) {

        // Shifts x down by half of multiple, pinned within ±1000 less half of multiple. With
        // multiple 40: 100 gives 80, 990 gives 980 and -990 gives -980.
        if (Math.abs(x) + multiple / 2 > 1000) {
            if (x > 0) {
                x = 1000 - multiple / 2;
            } else {
                x = multiple / 2 - 1000;
            }
        } else {
            x = x - multiple / 2;
        }
        return x;
    }

    @Override
    public void plusZoom() {
        Parameters parameters = getCameraParameters();
        int maxZoom = parameters.getMaxZoom();
        Log.w("max zoom ", "=" + maxZoom);
        int zoom = parameters.getZoom();
        Log.w("zoom", "=" + zoom);
        // Zoom moves one step at a time and stops at getMaxZoom; minusZoom stops the same way at
        // 0.
        if (zoom < maxZoom) {
            zoom++;
            parameters.setZoom(zoom);
            setCameraParameters(parameters);
        }
    }

    @Override
    public void minusZoom() {
        Parameters parameters = getCameraParameters();
        int zoom = parameters.getZoom();
        Log.w("zoom", "=" + zoom);
        if (zoom > 0) {
            zoom--;
            parameters.setZoom(zoom);
            setCameraParameters(parameters);
        }

    }

    @Override
    public void setExposurePoint(int x, int y) {
        Parameters params = getCameraParameters();
        if (params != null) {
            // Only cameras that accept metering areas get one: a 40-unit square around the point
            // in camera area space.
            if (params.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> exposureArea = new ArrayList<Camera.Area>();
                exposureArea.add(new Camera.Area(new Rect(x - 20, y - 20,
                        x + 20, y + 20), 1000));
                params.setMeteringAreas(exposureArea);
                try {
                    mCamera.setParameters(params);
                } catch (Exception e) {
                    // a rejected metering area is ignored
                }
            }
        }
    }


    @Override
    public void onCamDestroy() {
        // Only the renderer is released here; the camera itself is freed in onCamPause.
        renderer.release();
    }

    @Override
    public void reflectCamera() {
        // Each call flips the preview display orientation between 180 and 0 degrees.
        if (!rotated) {
            mCamera.setDisplayOrientation(180);
            rotated = true;
        } else {
            mCamera.setDisplayOrientation(0);
            rotated = false;
        }
    }

    @Override
    public Size getFrameResolution(int selectedResolution) {
        // An index past the end falls back to the last size: with three sizes, 5 returns index 2.
        return selectedResolution >= requiredSizes.size() ?
                requiredSizes.get(requiredSizes.size() - 1) : requiredSizes.get(selectedResolution);
    }

    @Override
    public boolean toggleFlash() {
        boolean retVal = false;
        Parameters params = getCameraParameters();
        // Camera 1 never toggles, so the method returns false for it.
        if (AbstractCamera.currentCamID != 1) {
            if (isFlashAvailable(params)) {
                // isFlashAvailable only checks that a flash mode is reported. A null getFlashMode
                // is already excluded by TextUtils.isEmpty.
                isFlashActive = params.getFlashMode().equals(Parameters.FLASH_MODE_TORCH);
                // A lit torch is switched off and any other mode switches it on; the result is
                // true only when the torch was just lit, so false means either off or unchanged.
                if (!isFlashActive) {
                    params.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    setCameraParameters(params);
                    Log.i(LOG_TAG, "Flash active");
                    isFlashActive = true;
                    retVal = isFlashActive;
                } else {
                    params.setFlashMode(Parameters.FLASH_MODE_OFF);
                    setCameraParameters(params);
                    Log.i(LOG_TAG, "Flash inactive");
                    isFlashActive = false;
                    retVal = isFlashActive;
                }
            }
        }
        return retVal;
    }

    public void setDefaultSettings() {
        setWhiteBalanceModeValueAuto();
    }

    private void setWhiteBalanceModeValueAuto() {
        Camera.Parameters cameraParameters = getCameraParameters();
        List<String> supportedWhiteBalance = cameraParameters.getSupportedWhiteBalance();
        for (String s : supportedWhiteBalance) {
            // The first supported mode whose name contains "auto" is used; when none does, the
            // white balance stays as it was.
            if (s.contains("auto")) {
                cameraParameters.setWhiteBalance(s);
                break;
            }
        }
        // The parameters are written back even when no auto mode was found.
        setCameraParameters(cameraParameters);
    }

    @Override
    public void switchCamera() {
        Log.i("SOCKET", "Switching Camera");
        // With a single camera there is nothing to switch to, so the open one is kept.
        if (Camera.getNumberOfCameras() < 2) return;
        // The old camera is stopped, detached from the texture and released before the other one
        // is opened, because the legacy API lets only one client hold a camera.
        if (mCamera != null) {
            mCamera.stopPreview();
            try {
                mCamera.setPreviewTexture(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.release();
        }
        if (Camera.getNumberOfCameras() > 1) {
            // Any index other than 0 switches to 0, and 0 switches to 1.
            if (AbstractCamera.currentCamID == 0) {
                AbstractCamera.currentCamID = 1;
            } else {
                AbstractCamera.currentCamID = 0;
            }
            try {
                mCamera = Camera.open(AbstractCamera.currentCamID);
                // The working sizes are read only after updateCamProperties runs for the new
                // camera index.
                updateCamProperties();
                requiredSizes = AbstractCamera.currentCameraProperties.getWorkingSizes();
                // The new camera draws into the same surface texture the renderer already owns, so
                // the GL view keeps working.
                mCamera.setPreviewTexture(renderer.getSurfaceTexture());
                Parameters params = getCameraParameters();
                setupPreviewAspectRatio(params);
                setCameraParameters(params);
                mCamera.startPreview();
                renderer.onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isFocusModeSupported() {
        Parameters parameters = getCameraParameters();
        // Used by the constructor to decide whether continuous video focus can be set.
        return parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    public void getMeasureSpec(int[] spec, int widthSpec, int heightSpec) {
        // Without a ratio the parent's specs are returned as they are; results always come back
        // through spec[0] and spec[1].
        if (!hasAspectRatio) {
            spec[0] = widthSpec;
            spec[1] = heightSpec;
            return;
        }

        int previewWidth = View.MeasureSpec.getSize(widthSpec);
        int previewHeight = View.MeasureSpec.getSize(heightSpec);
        int hPadding = glSurfaceView.getPaddingLeft() + glSurfaceView.getPaddingRight();
        int vPadding = glSurfaceView.getPaddingTop() + glSurfaceView.getPaddingBottom();
        // Padding is removed first so that the ratio is applied to the content area only, then
        // added back below.
        previewWidth -= hPadding;
        previewHeight -= vPadding;

        boolean widthLonger = previewWidth > previewHeight;
        int longSide = (widthLonger ? previewWidth : previewHeight);
        int shortSide = (widthLonger ? previewHeight : previewWidth);
        // The ratio is taken as long side over short side whatever the orientation. For 1080x2200
        // at 16:9, 2200 exceeds 1080 × 1.777... = 1920, so the long side shrinks to 1920, giving
        // 1080x1920.
        if (longSide > shortSide * aspect_ratio) {
            longSide = (int) ((double) shortSide * aspect_ratio);
        } else {
            shortSide = (int) ((double) longSide / aspect_ratio);
        }
        if (widthLonger) {
            previewWidth = longSide;
            previewHeight = shortSide;
        } else {
            previewWidth = shortSide;
            previewHeight = longSide;
        }
        previewWidth += hPadding;
        previewHeight += vPadding;
        // EXACTLY makes the view take this fitted size rather than what the parent offered.
        spec[0] = View.MeasureSpec.makeMeasureSpec(previewWidth, View.MeasureSpec.EXACTLY);
        spec[1] = View.MeasureSpec.makeMeasureSpec(previewHeight, View.MeasureSpec.EXACTLY);
    }

    public Size getViewSize() {
        // The size of the view's last layout, 0x0 before the first one.
        return new Size(glSurfaceView.getWidth(), glSurfaceView.getHeight());
    }
}
