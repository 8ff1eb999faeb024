package ca.welvirix.app.services.models;

import android.content.Context;
import android.widget.TextView;

import ca.welvirix.app.R;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Marker of the RSSI chart: shows the signal strength of the touched point.
 */
public class ChartMarkerView extends MarkerView {

    private TextView valueText;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        // Looked up once. A layout without marker_value_text leaves this null, and refreshContent
        // then throws.
        valueText = (TextView) findViewById(R.id.marker_value_text);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The y values are RSSI readings, whole dBm.
        valueText.setText((int) e.getY() + " dBm");
        // Called after the text is set, so the base class measures the marker with its new
        // content.
        super.refreshContent(e, highlight);
    }
}
