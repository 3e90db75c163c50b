package welsazo.nlt.com.welsazo.controller.VideoUtills;

/**
 * Container for video bitrates that seem reasonable for Android devices.  These may
 * need to be tuned for devices with unusual capabilities.
 */
public class Bitrate {
    /** QVGA, 200Kbps */
    public static final Bitrate BITRATE_QVGA = new Bitrate(200000);
    /** 360P, 800Kbps */
    public static final Bitrate BITRATE_360P = new Bitrate(800000);
    /** 480P, 1000Kbps */
    public static final Bitrate BITRATE_480P = new Bitrate(1000000);
    /** 720P, 6Mbps */
    public static final Bitrate BITRATE_720P = new Bitrate(6000000);
    /** 1080p, 10Mbps */
    public static final Bitrate BITRATE_1080P = new Bitrate(10000000);
    /**
     * Bits per second, e.g. 6000000 for BITRATE_720P.
     */
    private int bitrate;
    public Bitrate(int bitrate) {
        this.bitrate = bitrate;
    }
    public int getBitrate() {
        return bitrate;
    }
    /**
     * The presets are shared static instances, so changing one changes it for every user.
     */
    public void setBitrate(int i) {
        bitrate = i;
    }
}
