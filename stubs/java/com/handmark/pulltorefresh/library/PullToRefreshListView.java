/* Small replacement for the handmark PullToRefreshListView (not served here): a ListView inside the
 * support library's SwipeRefreshLayout. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshListView refreshView);
    }

    private final SwipeRefreshLayout swipe;
    private final ListView listView;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipe = new SwipeRefreshLayout(context);
        listView = new ListView(context);
        listView.setId(android.R.id.list);
        swipe.addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(swipe, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** A pull on the list starts the refresh and calls the listener with this view. */
    public void setOnRefreshListener(OnRefreshListener listener) {
        swipe.setOnRefreshListener(() -> listener.onRefresh(this));
    }

    public ListView getRefreshableView() {
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public boolean isRefreshing() {
        return swipe.isRefreshing();
    }

    public void onRefreshComplete() {
        swipe.setRefreshing(false);
    }

    /** Back to the resting state: no refresh shown, the list at its first row. */
    public void reset() {
        swipe.setRefreshing(false);
        listView.setSelection(0);
    }
}
