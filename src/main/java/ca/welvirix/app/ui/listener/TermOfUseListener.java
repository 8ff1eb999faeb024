/*
 * Contract for asking whether terms of use show and reporting acceptance.
 */
package ca.welvirix.app.ui.listener;

public interface TermOfUseListener {
    public boolean mustShowTermOfUse();
    public void onAcceptTermOfUse();
}
