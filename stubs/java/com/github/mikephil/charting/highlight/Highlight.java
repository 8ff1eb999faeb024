// Stand-in for MPAndroidChart's Highlight (not served here): the pick of a tap on the chart, which
// the marker is handed along with the picked entry.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
