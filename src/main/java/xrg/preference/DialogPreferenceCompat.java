/*
 * Common base for the dialog preferences in this package. It reads a reset label from index 0 of
 * singleAttr, falling back to the reset string resource, and offers the defaultValue slot that
 * subclasses fill in onGetDefaultValue. The shorter constructors chain to the four-argument one,
 * passing the app's dialogPreferenceStyle theme attribute (else the platform's) and a zero style
 * resource.
 */
package xrg.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import app.util.StyleableIds;

import com.valderex.ts.R;

import androidx.core.content.res.TypedArrayUtils;

public abstract class DialogPreferenceCompat extends DialogPreference
{
    public CharSequence resetLabel;
    /**
     * Holds whatever a subclass's onGetDefaultValue last returned; MaterialEditTextPreference
     * reads it back when onSetInitialValue receives null.
     */
    public Object defaultValue;

    public DialogPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableIds.singleAttr, defStyleAttr, defStyleRes);
        resetLabel = TypedArrayUtils.getString(attributes, 0, 0);
        // A null here means the attribute was absent, so the label is never left null.
        if (resetLabel == null) {
            resetLabel = getContext().getString(R.string.reset);
        }
        attributes.recycle();
    }


    public DialogPreferenceCompat(Context context) {
        this(context, null);
    }

    public DialogPreferenceCompat(Context context, AttributeSet attrs) {
        this(context, attrs, TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle, android.R.attr.dialogPreferenceStyle));
    }

    public DialogPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }
}
