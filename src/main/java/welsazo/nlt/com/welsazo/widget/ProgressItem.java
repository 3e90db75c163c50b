package welsazo.nlt.com.welsazo.widget;

/**
 * Plain holder pairing a color with a progress percentage.
 */
public class ProgressItem {
    public int color;
    // Progress (percentage)
    public float progressItemPercentage;
}
