/*
 * Contract for reading and setting a website choice, held as an int id.
 */
package ca.welvirix.app.ui.listener;

public interface WebsiteToUseListener {
    public int getWebsiteToUse();

    public void setWebsiteToUse(int id);
}
