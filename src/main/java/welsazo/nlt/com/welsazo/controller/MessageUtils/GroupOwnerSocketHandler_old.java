/*
 * Declares an empty class with no members or behavior.
 */
package welsazo.nlt.com.welsazo.controller.MessageUtils;

public class GroupOwnerSocketHandler_old {
}
