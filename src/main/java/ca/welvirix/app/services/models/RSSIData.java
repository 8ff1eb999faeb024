/*
 * Plain record of a date, a percentage and an RSSI value.
 */
package ca.welvirix.app.services.models;

import java.util.Date;

public class RSSIData {
    public Date date;
    public int percentage;
    public int rssi;
}
