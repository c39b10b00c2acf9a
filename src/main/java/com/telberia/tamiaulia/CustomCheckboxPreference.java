/*
 * A checkbox preference that, after the standard row binding, takes the title view out of
 * single-line mode; the constructors only pass their arguments on to the matching superclass
 * constructors.
 */
package com.telberia.tamiaulia;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A preference displayed in the preferences activity with a checkbox
 * next to it, whose title may wrap over several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                  int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The standard binding runs first, so the single-line change below is made after it on
        // every bind.
        super.onBindViewHolder(holder);

        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // If the row layout has no view with this id, the lookup gives null and the title is left
        // unchanged.
        if (titleView != null)
            titleView.setSingleLine(false);
    }
}
