/*
 * Watches the theme colour sheet; once it is swiped to hidden, it dismisses the fragment's
 * bottomSheetDialog and sets the behaviour back to collapsed, and it ignores slide progress.
 */
package app.settings;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class SheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {
    private final BottomSheetBehavior behavior;
    private final ThemeColorDialog themeDialog;

    @Override
    public void onStateChanged(View view, int newState) {
        // Other states, such as dragging or expanded, need no action.
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            themeDialog.settingsFragment.bottomSheetDialog.dismiss();
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    public void onSlide(View view, float slideOffset) {}

    public SheetStateCallback(ThemeColorDialog dialog, BottomSheetBehavior behavior) {
        this.themeDialog = dialog;
        this.behavior = behavior;
    }
}
