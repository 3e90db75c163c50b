/*
 * Groups four public static int fields, each set to the number in its own name.
 */
package welsazo.nlt.com.welsazo.model.enums;

public class KeyFames {
    public static int KEY_FRAME_0 = 0;
    public static int KEY_FRAME_1 = 1;

    public static int KEY_FRAME_25 = 25;
    public static int KEY_FRAME_30 = 30;
}
