/*
 * Turns a list of statistic blocks into a JSON array with one flat object per block. Each object
 * copies the block's date, duration and crowdsourcing index, plus three counters pulled out of its
 * Counts by name.
 */
package ca.welvirix.app.services.queries;

import ca.welvirix.app.services.models.StatisticBlock;
import ca.welvirix.app.services.utils.DateUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddStatisticsRequestQuery implements IQuery {

    /**
     * Stays null after the no-argument constructor. It must be supplied through the other
     * constructor or setStatisticBlock before addStatisticBlock or queryString is called.
     */
    private ArrayList<StatisticBlock> statisticBlocks;

    public ArrayList<StatisticBlock> getStatisticBlocks() {
        return statisticBlocks;
    }

    public void setStatisticBlock(ArrayList<StatisticBlock> statisticBlocks) {
        this.statisticBlocks = statisticBlocks;
    }

    public void addStatisticBlock(StatisticBlock statisticBlock){
        statisticBlocks.add(statisticBlock);
    }

    public AddStatisticsRequestQuery() {

    }

    public AddStatisticsRequestQuery(ArrayList<StatisticBlock> statisticBlocks) {
        this.statisticBlocks = statisticBlocks;
    }

    /**
     * A JSONException is printed and ends the loop, so the array then holds only the blocks
     * finished before it.
     */
    public String queryString(){
        JSONArray jArray = new JSONArray();
        try {

            for (StatisticBlock statBlock: statisticBlocks){
                JSONObject params = new JSONObject();
                // The date is formatted to a string by DateUtils; the other values are put as read
                // from the block.
                params.put("Date", DateUtils.dateToString(statBlock.date()));
                params.put("BlockDuration_1m", statBlock.BlockDuration_1m);
                params.put("CrowdsourcingIndex", statBlock.CrowdsourcingIndex);
                params.put("BeaconWakeCount", statBlock.Counts.get("BeaconWakeCount"));
                params.put("GetPositionCount", statBlock.Counts.get("GetPositionCount"));
                params.put("ServerRequestCount", statBlock.Counts.get("ServerRequestCount"));
                jArray.put(params);
            }

        } catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        return jArray.toString();
    }
}
