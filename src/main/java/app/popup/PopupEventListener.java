/*
 * Receives popup events, each named by a string.
 */
package app.popup;

public interface PopupEventListener {

    void onEvent(String event);
}
