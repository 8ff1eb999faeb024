// Stand-in for SwipeMenuListView (not served here): a ListView whose rows, swiped left, show the
// menu the creator built for their view type at their right end; tapping an item tells the
// listener, and the menu closes unless the listener returns true.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private final int touchSlop;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private float downX;
    private float downY;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    /**
     * A move leftwards of more than the touch slop, wider than it is high, opens the menu of the row
     * where the touch began; the list gets a cancel instead, so the swipe is no click.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)
                && downX - ev.getX() > touchSlop && downX - ev.getX() > Math.abs(ev.getY() - downY)) {
            View row = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
            if (row != null) {
                ((ViewGroup) row).getChildAt(1).setVisibility(VISIBLE);
            }
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Wraps each row of the adapter in a horizontal layout that ends with its hidden menu.
     */
    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public int getViewTypeCount() {
                return adapter.getViewTypeCount();
            }

            @Override
            public int getItemViewType(int position) {
                return adapter.getItemViewType(position);
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                adapter.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                adapter.unregisterDataSetObserver(observer);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = convertView != null ? (LinearLayout) convertView : newRow(adapter.getItemViewType(position));
                View old = row.getChildCount() > 1 ? row.getChildAt(0) : null;
                View content = adapter.getView(position, old, row);
                if (content != old) {
                    row.removeView(old);
                    row.addView(content, 0, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                }
                row.getChildAt(1).setVisibility(GONE);
                row.setTag(position);
                return row;
            }
        });
    }

    private LinearLayout newRow(int viewType) {
        final LinearLayout row = new LinearLayout(getContext());
        final LinearLayout buttons = new LinearLayout(getContext());
        final SwipeMenu menu = new SwipeMenu(viewType);
        // The creator is called with no null check, so setMenuCreator must come before the first
        // row is built; the library builds an empty menu when no creator is set.
        menuCreator.create(menu);
        for (int i = 0; i < menu.items.size(); i++) {
            final int index = i;
            SwipeMenuItem item = menu.items.get(i);
            buttons.addView(item.view, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
            item.view.setOnClickListener(v -> {
                // The listener is called with no null check, so a tap needs one set; the library
                // skips a listener that is not set and closes the menu.
                if (!onMenuItemClickListener.onMenuItemClick((Integer) row.getTag(), menu, index)) {
                    buttons.setVisibility(GONE);
                }
            });
        }
        row.addView(buttons);
        return row;
    }
}
