package com.nortavia.widget.swipebacklayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.garvarel.R;

/**
 * A SwipeRefreshLayout whose pull decision follows the descendant named by the scrollableChildId
 * attribute (the first child when the attribute is absent or names no descendant).
 */
public class ImprovedSwipeLayout extends SwipeRefreshLayout {

	private final int scrollableChildId;

	public ImprovedSwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImprovedSwipeLayoutAttrs);
		scrollableChildId = a.getResourceId(R.styleable.ImprovedSwipeLayoutAttrs_scrollableChildId, 0);
		a.recycle();
	}

	@Override
	protected View getScrollableChild() {
		View v = scrollableChildId != 0 ? findViewById(scrollableChildId) : null;
		return v != null ? v : super.getScrollableChild();
	}
}
