/*
 * Two argument-less notifications for moving to the foreground or the background.
 */
package ca.welvirix.app.services.callbacks;

public interface ILifeCycleHandlerCallback {
    void onEnterForeground();
    void onEnterBackground();
}
