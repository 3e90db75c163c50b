package welsazo.nlt.com.welsazo.controller.VideoUtills;

/**
 * Output sizes for converted videos, like the Bitrate presets beside it.
 */
public class Resolution {
    /** 360P, 640x360 */
    public static final Resolution RESOLUTION_360P = new Resolution(640, 360);
    /** 480P, 720x480 */
    public static final Resolution RESOLUTION_480P = new Resolution(720, 480);
    /** 720P, 1280x720 */
    public static final Resolution RESOLUTION_720P = new Resolution(1280, 720);
    /** 1080P, 1920x1080 */
    public static final Resolution RESOLUTION_1080P = new Resolution(1920, 1080);

    /**
     * Immutable, so the shared presets can't be changed by one user for all.
     */
    private final int width;
    private final int height;

    /**
     * Values are not checked; they are used as given, for example as an encoder's frame size.
     */
    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
