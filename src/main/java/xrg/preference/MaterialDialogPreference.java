/*
 * Concrete subclass of DialogPreferenceCompat with no behavior of its own, so a dialog preference
 * with a reset label can be declared directly. Each constructor passes its arguments straight
 * through and inherits the style lookup and reset-label fallback.
 */
package xrg.preference;

import android.content.Context;
import android.util.AttributeSet;

public class MaterialDialogPreference extends DialogPreferenceCompat
{
    public MaterialDialogPreference(Context context) {
        super(context);
    }

    public MaterialDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MaterialDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
