/*
 * Declares four conversion kinds as plain enum constants with no data or behavior.
 */
package welsazo.nlt.com.welsazo.model.enums;

public enum ConvertionTypes {
    RESIZE, CONVERT_KEY_FRAME, DECODE_AND_RESIZE, FINAL_PRE_RESIZE;
}
