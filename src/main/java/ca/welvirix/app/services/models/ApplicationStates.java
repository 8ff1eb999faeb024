/*
 * Mutable holder of three timestamps and a crowdsourcing beacon index starting at zero.
 */
package ca.welvirix.app.services.models;

import java.util.Date;

public class ApplicationStates {
    public Date GetTargetKitsDate;
    public Date SendUnitsInformationDate;
    public Date SendStatisticsDate;
    public Integer CrowdsourcingBeaconIndex = 0;
}
