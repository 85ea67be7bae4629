/*
 * Stand-in for the hlidskialf seek-bar preference, which is not served: a dialog with a 0-100 seek
 * bar that persists an int and hands an Integer to its change listener; the default comes from the
 * XML.
 */
package com.hlidskialf.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class SeekBarPreference extends DialogPreference {

    private static final int MAX = 100;

    private SeekBar mSeekBar;
    private int mValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        mSeekBar = new SeekBar(getContext());
        mSeekBar.setMax(MAX);
        mSeekBar.setProgress(mValue);
        return mSeekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && callChangeListener(Integer.valueOf(mSeekBar.getProgress()))) {
            mValue = mSeekBar.getProgress();
            persistInt(mValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        mValue = restore ? getPersistedInt(mValue) : (Integer) defaultValue;
        if (!restore) {
            persistInt(mValue);
        }
    }
}
