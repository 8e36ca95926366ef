/*
 * Handles the theme colour sheet's cancel button: it dismisses the fragment's bottomSheetDialog
 * and sets the sheet behaviour back to collapsed.
 */
package app.settings;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class CancelClickListener implements View.OnClickListener {
    private final BottomSheetBehavior behavior;
    private final ThemeColorDialog themeDialog;

    @Override
    public void onClick(View view) {
        // ThemeColorDialog assigns this dialog before it attaches the listener.
        themeDialog.settingsFragment.bottomSheetDialog.dismiss();
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public CancelClickListener(ThemeColorDialog dialog, BottomSheetBehavior behavior) {
        this.themeDialog = dialog;
        this.behavior = behavior;
    }
}
