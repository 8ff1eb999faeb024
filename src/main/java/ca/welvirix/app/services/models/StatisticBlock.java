/*
 * Block of named counts with an epoch-millisecond time, a duration and a crowdsourcing index.
 */
package ca.welvirix.app.services.models;

import java.util.Date;
import java.util.HashMap;

public class StatisticBlock {
    public long Milliseconds;
    public double BlockDuration_1m;
    public HashMap<String, Integer> Counts;
    public Integer CrowdsourcingIndex;

    public Date date() {
        return new Date(this.Milliseconds);
    }
}
