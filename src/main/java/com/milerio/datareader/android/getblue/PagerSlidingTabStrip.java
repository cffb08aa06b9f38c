package com.milerio.datareader.android.getblue;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip of Main's Logs/Output pager: astuetz's PagerSlidingTabStrip (com.astuetz:pagerslidingtabstrip),
 * under the name the layout and Main use.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

	public PagerSlidingTabStrip(Context context) {
		super(context);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
