/*
 * Log text with an epoch-millisecond time; date() builds a new Date on each call.
 */
package ca.welvirix.app.services.models;

import java.util.Date;

public class LogEntry {
    public String log;
    public long milliseconds;

    public Date date() {
        return new Date(this.milliseconds);
    }
}
