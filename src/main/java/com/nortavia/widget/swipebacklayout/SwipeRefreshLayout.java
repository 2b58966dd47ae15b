package com.nortavia.widget.swipebacklayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Wraps one scrollable child (a list). A drag down while the child is at its top pulls the child
 * along and, released past the threshold, calls OnRefreshListener.onRefresh. A drag up while the
 * child is at its bottom does the same for OnLoadListener.onLoad; when the child does not fill
 * the view, that needs setLoadNoFull(true). A bar at the top (refreshing) or bottom (loading)
 * cycles through the four colours until setRefreshing(false) / setLoading(false).
 */
public class SwipeRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	private static final int NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private OnRefreshListener refreshListener;
	private OnLoadListener loadListener;
	private boolean refreshing;
	private boolean loading;
	private boolean loadNoFull;
	private final int[] colors = {Color.GRAY, Color.GRAY, Color.GRAY, Color.GRAY};
	private final Paint paint = new Paint();
	private final int touchSlop;
	private final float threshold;
	private final float barHeight;
	private float downY;
	private int mode = NONE;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		float density = getResources().getDisplayMetrics().density;
		threshold = 64 * density;
		barHeight = 4 * density;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		loadListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		invalidate();
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
		invalidate();
	}

	/** Takes four colour resource ids for the progress bar. */
	public void setColor(int color1, int color2, int color3, int color4) {
		int[] ids = {color1, color2, color3, color4};
		for (int i = 0; i < 4; i++) {
			colors[i] = getResources().getColor(ids[i]);
		}
		invalidate();
	}

	public void setLoadNoFull(boolean loadNoFull) {
		this.loadNoFull = loadNoFull;
	}

	/** The view whose scroll position decides whether a pull may start. */
	protected View getScrollableChild() {
		return getChildAt(0);
	}

	private int pullMode(float dy) {
		View v = getScrollableChild();
		if (v == null || refreshing || loading || Math.abs(dy) < touchSlop) {
			return NONE;
		}
		if (dy > 0 && refreshListener != null && !v.canScrollVertically(-1)) {
			return PULL_DOWN;
		}
		if (dy < 0 && loadListener != null && !v.canScrollVertically(1)
				&& (loadNoFull || v.canScrollVertically(-1))) {
			return PULL_UP;
		}
		return NONE;
	}

	private void pullChild(float dy) {
		View child = getChildAt(0);
		if (child != null) {
			child.setTranslationY(dy / 2);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			mode = pullMode(ev.getY() - downY);
			break;
		}
		return mode != NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getY() - downY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == NONE) {
				mode = pullMode(dy);
			}
			if (mode != NONE) {
				pullChild(mode == PULL_DOWN ? Math.max(dy, 0) : Math.min(dy, 0));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mode == PULL_DOWN && dy > threshold) {
				setRefreshing(true);
				refreshListener.onRefresh();
			} else if (mode == PULL_UP && -dy > threshold) {
				setLoading(true);
				loadListener.onLoad();
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			pullChild(0);
			mode = NONE;
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (refreshing || loading) {
			paint.setColor(colors[(int) (SystemClock.uptimeMillis() / 250 % 4)]);
			float top = refreshing ? 0 : getHeight() - barHeight;
			canvas.drawRect(0, top, getWidth(), top + barHeight, paint);
			postInvalidateDelayed(250);
		}
	}
}
