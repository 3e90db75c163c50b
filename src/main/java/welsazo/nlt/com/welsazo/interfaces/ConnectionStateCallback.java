/*
 * Receives an integer connection result from code that reports connection state.
 */
package welsazo.nlt.com.welsazo.interfaces;

public interface ConnectionStateCallback {
    void setConnectionResult(int result);
}
