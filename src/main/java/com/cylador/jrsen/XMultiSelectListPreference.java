/*
 * A multi-select list preference that lets its click listener decide whether the selection dialog
 * opens.
 */
package com.cylador.jrsen;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

/**
 *
 * A {@link MultiSelectListPreference} expand for receiving click listener
 */
public final class XMultiSelectListPreference extends MultiSelectListPreference {
    private OnPreferenceClickListener mClickListener;

    public XMultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public XMultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public XMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XMultiSelectListPreference(Context context) {
        super(context);
    }

    @Override
    public void setOnPreferenceClickListener(OnPreferenceClickListener onPreferenceClickListener) {
        mClickListener = onPreferenceClickListener;
    }

    @Override
    protected void onClick() {
        if (mClickListener == null || !mClickListener.onPreferenceClick(this)) {
            super.onClick();
        }
    }
}
