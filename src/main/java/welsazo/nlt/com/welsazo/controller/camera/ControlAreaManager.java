package welsazo.nlt.com.welsazo.controller.camera;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RelativeLayout;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.activity.SettingsActivity;
import welsazo.nlt.com.welsazo.widget.camera.AspectRatioGlSurfaceView;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;

/**
 * Class for defining the limits of control areas on the screen.
 */
public class ControlAreaManager {

    /**
     * Identifier for the right area of the screen.
     */
    public static final int RIGHT_AREA = 1;

    /**
     * Identifier for the left control zone on the screen.
     */
    public static final int MANUAL_CONTROLS_AREA = 2;

    /**
     * Identifier for the zoom control zone on the screen.
     */
    public static final int ZOOM_CONTROLS_AREA = 3;

    /**
     * Identifier for the bottom area limit on the screen.
     */
    public static final int BOTTOM_AREA = 4;

    /**
     * The metrics of the device display.
     */
    private int screenWidth, screenHeight;
    private int statusBarH;
    /**
     * The glSurfaceView object.
     */
    private AspectRatioGlSurfaceView glSurfaceView;
    /**
     * The list of control area rectangles.
     */
    private ArrayList<Rect> controlAreaLimits;

    /**
     * Root layout whose height, minus the surface height, gives the offset that the bottom area
     * calculation uses.
     */
    private final RelativeLayout rootLayout;

    /**
     * Class constructor, initializing the metrics and
     * rectangles list.
     *
     * @param rootLayout     the instance of the root {@link RelativeLayout}
     * @param glSurfaceView the instance of {@link AspectRatioGlSurfaceView}
     */
    public ControlAreaManager(RelativeLayout rootLayout, AspectRatioGlSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
        controlAreaLimits = new ArrayList<>();
        this.rootLayout = rootLayout;
    }

    /**
     * Zoom area widths are fixed at 200 px on the left or 250 px on the right. Any stored position
     * other than 0 or 1 yields null.
     */
    private Rect getZoomControlsRect() {
        Rect zoomControls = null;
        int position = Hawk.get(String.valueOf(R.id.zoom_location_box), 0);
        if (position == SettingsActivity.ZOOM_LOCATION_LEFT) {
            zoomControls = new Rect(0, 0, 200, glSurfaceView.getHeight());
        } else if (position == SettingsActivity.ZOOM_LOCATION_RIGHT) {
            zoomControls = new Rect(glSurfaceView.getWidth() - 250, 0, glSurfaceView.getWidth(), glSurfaceView.getHeight());
        }
        return zoomControls;
    }

    /**
     * Despite its name, this reads the navigation bar height and leaves the field at 0 when the
     * system does not define that dimension.
     */
    public void setStatusBarHeight(Resources resources) {

        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarH = resources.getDimensionPixelSize(resourceId);
        }
    }

    /**
     * The rectangle is in screen coordinates, whereas the other area rectangles are relative to
     * the surface view.
     */
    public Rect getRectByView(View view) {
        int coords[] = new int[2];
        view.getLocationOnScreen(coords);
        return new Rect(coords[0], coords[1], coords[0] + view.getWidth(),coords[1] + view.getHeight());
    }

    /**
     * Method for obtaining the control areas list.
     *
     * @return the control areas list
     */
    public ArrayList<Rect> getControlAreaLimits() {
        return controlAreaLimits;
    }

    /**
     * Method for adding or removing certain
     * control area from the list of areas.
     *
     * @param areaCode the id identification of the area
     */
    public void toggleArea(int areaCode, View view) {
        Rect viewRect = null;
        switch (areaCode) {
            case ControlAreaManager.ZOOM_CONTROLS_AREA:
                viewRect = getZoomControlsRect();
                break;
            case MANUAL_CONTROLS_AREA:
                viewRect = getManualControlsRect(view.getWidth(), view.getHeight());
                break;
            case BOTTOM_AREA:
                viewRect = getBottomRectangle(view);
                break;
        }

        if (controlAreaLimits.contains(viewRect)) {
            controlAreaLimits.remove(viewRect);
        } else {
            controlAreaLimits.add(viewRect);
        }
    }

    /**
     * Unlike toggleArea, this adds without checking, so repeated calls store duplicates. Unknown
     * codes add nothing.
     */
    public void addView(int areaCode, View view) {
        switch (areaCode) {
            case ControlAreaManager.ZOOM_CONTROLS_AREA:
                controlAreaLimits.add(getZoomControlsRect());
                break;
            case MANUAL_CONTROLS_AREA:
                controlAreaLimits.add(getManualControlsRect(view.getWidth(), view.getHeight()));
                break;
            case BOTTOM_AREA:
                controlAreaLimits.add(getBottomRectangle(view));
                break;
            case RIGHT_AREA:
                controlAreaLimits.add(getRightRectangle());
                break;
        }
    }

    @NonNull
    private Rect getManualControlsRect(int width, int height) {
        return new Rect(0, 0, width, height);
    }

    /**
     * The right edge and bottom edge come from the screen sizes, so setScreenSizes must be called
     * first, or both stay 0.
     */
    private Rect getRightRectangle() {
        return new Rect(glSurfaceView.getWidth() - 140, 0, screenWidth, screenHeight);
    }

    private Rect getBottomRectangle(View bottomView) {
        // This local shadows the field: it holds the layout-minus-surface height, while
        // this.statusBarH holds the navigation bar height.
        int statusBarH = rootLayout.getHeight() - glSurfaceView.getHeight();

        // Example: with a 1000 px surface, an 80 px layout gap, a 120 px bottom view and a 48 px
        // bar, the top edge is 752.
        return new Rect(0, glSurfaceView.getHeight() - statusBarH - bottomView.getHeight() - this.statusBarH, glSurfaceView.getWidth(), screenHeight);
    }

    /**
     * Method for obtaining the screen metrics and setting
     * appropriate module variables.
     *
     * @param screenHeight the obtained screen height
     * @param screenWidth  the obtained screen width
     */
    public void setScreenSizes(int screenHeight, int screenWidth) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }
}
