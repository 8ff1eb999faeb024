// Stand-in for SwipeMenuListView's SwipeMenuItem (not served here): one button of a swipe menu,
// a titled text view.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

public class SwipeMenuItem {
    final TextView view;
    int width;

    public SwipeMenuItem(Context context) {
        view = new TextView(context);
        view.setGravity(Gravity.CENTER);
    }

    public void setBackground(Drawable background) {
        view.setBackground(background);
    }

    /**
     * The width in pixels.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        view.setText(title);
    }

    /**
     * The size in sp.
     */
    public void setTitleSize(int size) {
        view.setTextSize(size);
    }

    public void setTitleColor(int color) {
        view.setTextColor(color);
    }
}
