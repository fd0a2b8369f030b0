// Stand-in for the RefreshAndLoadMoreListView widget (not served): a ListView with pull to refresh
// and load more. A pull down at the top calls onRefresh once until completeRefreshing; reaching the
// last row while enabled shows a loading footer and calls onLoadMore once until completeLoadMore;
// disable stops load more until enable. enable, disable and completeLoadMore may be called from any
// thread: they set state and post their view changes.
package com.openwidget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;


public class RefreshAndLoadMoreListView extends ListView implements AbsListView.OnScrollListener {
    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    // How far, in pixels, a pull down at the top must go to refresh
    private static final int PULL_DISTANCE = 100;

    private OnRefreshListener mOnRefreshListener = null;
    private OnLoadMoreListener mOnLoadMoreListener = null;
    private volatile boolean mEnabled = true;
    private volatile boolean mLoadingMore = false;
    private boolean mRefreshing = false;
    private float mPullStartY = -1;
    private final TextView mLoadingFooter;

    public RefreshAndLoadMoreListView(Context context) {
        this(context, null);
    }

    public RefreshAndLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoadingFooter = new TextView(context);
        mLoadingFooter.setText("Loading more…");
        mLoadingFooter.setPadding(16, 16, 16, 16);
        super.setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public void completeRefreshing() {
        mRefreshing = false;
    }

    public void completeLoadMore() {
        mLoadingMore = false;
        post(new Runnable() {
            @Override
            public void run() {
                removeFooterView(mLoadingFooter);
            }
        });
    }

    public void enable() {
        mEnabled = true;
    }

    public void disable() {
        mEnabled = false;
        post(new Runnable() {
            @Override
            public void run() {
                removeFooterView(mLoadingFooter);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPullStartY = isAtTop() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mPullStartY >= 0 && event.getY() - mPullStartY > PULL_DISTANCE && !mRefreshing
                        && mOnRefreshListener != null) {
                    mRefreshing = true;
                    mPullStartY = -1;
                    mOnRefreshListener.onRefresh();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mEnabled && !mLoadingMore && mOnLoadMoreListener != null && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mLoadingMore = true;
            // Called during layout too, so the footer and the listener wait for the next loop
            post(new Runnable() {
                @Override
                public void run() {
                    addFooterView(mLoadingFooter, null, false);
                    mOnLoadMoreListener.onLoadMore();
                }
            });
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
