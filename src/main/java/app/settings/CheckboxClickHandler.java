/*
 * On a click, passes the dialog, the clicked view and the checked state of the content's
 * android.R.id.checkbox to the CheckedListener.
 */
package app.settings;

import android.view.View;
import android.widget.CheckBox;

public class CheckboxClickHandler implements View.OnClickListener {
    public final CheckUpdateDialog dialog;
    public final CheckUpdateDialog.CheckedListener listener;

    @Override
    public void onClick(View v) {
        // The content layout must hold a CheckBox with android.R.id.checkbox, or the lookup or the
        // cast fails.
        listener.onChecked(dialog, v, ((CheckBox)dialog.contentView.findViewById(android.R.id.checkbox)).isChecked());
    }

    public CheckboxClickHandler(
            CheckUpdateDialog dialog,
            CheckUpdateDialog.CheckedListener l
    ) {
        this.dialog = dialog;
        listener = l;
    }
}
