/*
 * Forwards a click to CheckedListener together with the dialog and the current state of the
 * content's android.R.id.checkbox.
 */
package app.settings;

import android.view.View;
import android.widget.CheckBox;

public class CheckboxClickListener implements View.OnClickListener {
    public final CheckUpdateDialog dialog;
    public final CheckUpdateDialog.CheckedListener listener;

    @Override
    public void onClick(View v) {
        // The state is read when the click happens, not cached beforehand.
        listener.onChecked(dialog, v, ((CheckBox)dialog.contentView.findViewById(android.R.id.checkbox)).isChecked());
    }

    public CheckboxClickListener(
            CheckUpdateDialog dialog,
            CheckUpdateDialog.CheckedListener l
    ) {
        this.dialog = dialog;
        listener = l;
    }
}
