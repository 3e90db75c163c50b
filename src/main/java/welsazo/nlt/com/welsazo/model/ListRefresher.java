/*
 * Callback that asks the implementer to reload its displayed list.
 */
package welsazo.nlt.com.welsazo.model;

public interface ListRefresher {

    void refreshList();
}
