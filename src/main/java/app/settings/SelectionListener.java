/*
 * Keeps the set of ticked indices of a multi-choice dialog in step with its checkboxes.
 */
package app.settings;

import android.content.DialogInterface;

import java.util.Set;

public class SelectionListener implements DialogInterface.OnMultiChoiceClickListener {
    public final Set selection;//input

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Boxed to Integer so removal matches the element added earlier and ClearCacheListener can
        // unbox it; ticking again adds no duplicate.
        Integer selected = which;
        if (isChecked) {
            selection.add(selected);
        } else {
            selection.remove(selected);
        }
    }

    public SelectionListener(SettingsFragment activity, Set selection) {
        this.selection = selection;
    }
}
