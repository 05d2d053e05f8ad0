/*
 * A Preference that stores a touch listener and an optional title colour and applies them each
 * time its row view is bound. Both setters call notifyChanged, so the list rebinds the row and
 * picks up the new value.
 */
package com.aldevo.appcontrol.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/** A Preference whose row takes a touch listener and a title colour when bound. */
public class MyPreference extends Preference {
    private View.OnTouchListener onTouchListener;
    /**
     * Null keeps the theme's title colour.
     */
    private Integer titleColor;

    public MyPreference(Context context) {
        super(context);
    }

    public MyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
        notifyChanged();
    }

    public void setTitleColor(int color) {
        this.titleColor = color;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The listener is set even when it is null, which clears a listener left on a reused row
        // view.
        view.setOnTouchListener(onTouchListener);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        if (titleColor != null && title != null) {
            title.setTextColor(titleColor);
        }
    }
}
