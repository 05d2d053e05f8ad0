/*
 * Changes the text size of a CheckBoxPreference's title and summary, using pixel sizes read from
 * dimension resources when the preference is created. Each time the row is bound, the platform's
 * title and summary views are found by id through ActivityUtil.getSystemId and resized. The title
 * also loses its padding.
 */
package com.aldevo.appcontrol.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.aldevo.appcontrol.util.ActivityUtil;
import com.aldevo.pickupkey.R;

/**
 * Implement a diffrent appearance of CheckBoxPreference programmaticly
 *
 */
public class MyCheckBoxPreference extends CheckBoxPreference{

	/**
	 * Sizes are in pixels and are applied with COMPLEX_UNIT_PX, so they are not scaled a second
	 * time.
	 */
	private int titleSize;
	private int summarySize;
	public MyCheckBoxPreference(Context context) {
		super(context);
		titleSize = context.getResources().getDimensionPixelSize(R.dimen.t1);
		summarySize = context.getResources().getDimensionPixelSize(R.dimen.ts_summary);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		int titleId = ActivityUtil.getSystemId("title");
		int summaryId = ActivityUtil.getSystemId("summary");
		View tvTitle = view.findViewById(titleId);
		View tvSummary = view.findViewById(summaryId);
		// A view that is missing or is not a TextView is left as it is.
		if(tvTitle != null && (tvTitle instanceof TextView)) {
			TextView tv = (TextView) tvTitle;
			if(tv.getId() == titleId) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
				tvTitle.setPadding(0, 0, 0, 0);
			}
		}
		if(tvSummary != null && (tvSummary instanceof TextView)){
			TextView tv = (TextView) tvSummary;
			if(tv.getId() == summaryId){
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, summarySize);
			}
		}
	}
	
}
