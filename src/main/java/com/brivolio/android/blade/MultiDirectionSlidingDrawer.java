/*
 * SlidingDrawer subclass that adds no behaviour. Both constructors pass their arguments straight
 * to SlidingDrawer, so layout XML attributes configure it.
 */
package com.brivolio.android.blade;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * 分类抽屉
 */
public class MultiDirectionSlidingDrawer extends SlidingDrawer {

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
