// Stand-in for MPAndroidChart's LineData (not served here): the data sets a LineChart draws.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets = new ArrayList<>();

    /**
     * Values are not drawn on the plain chart.
     */
    public void setValueTextColor(int color) {
    }

    /**
     * Null when there is no set at that index.
     */
    public ILineDataSet getDataSetByIndex(int index) {
        return index < dataSets.size() ? dataSets.get(index) : null;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public void addDataSet(ILineDataSet set) {
        dataSets.add(set);
    }

    public void addEntry(Entry e, int dataSetIndex) {
        // A set index that isn't there throws here; the library logs it and ignores the entry.
        dataSets.get(dataSetIndex).addEntry(e);
    }

    /**
     * The chart works out the ranges each time it draws, so there is nothing to update.
     */
    public void notifyDataChanged() {
    }

    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }
}
