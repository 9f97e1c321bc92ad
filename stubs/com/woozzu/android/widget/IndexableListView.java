/*
 * Stand-in for the IndexableListView widget, which is not served by any package registry: a
 * ListView whose fast-scroll thumb indexes the sections of a SectionIndexer adapter, as the
 * on-air schedule's day headers do.
 */
package com.woozzu.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class IndexableListView extends ListView {

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The platform fast-scroll thumb is used here; the woozzu widget draws its own bar of
		// section letters.
		setFastScrollEnabled(true);
	}
	
	public void setFastScrollAlwaysShown(boolean alwaysShown) {
		setFastScrollAlwaysVisible(alwaysShown);
	}
}
