package app.ui.dialog;

import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat;

/**
 * The library's multi-select list dialog under the name BasePreferenceFragment opens; it reads the
 * same "key" argument.
 */
public class MultiSelectListPreferenceDialog extends MultiSelectListPreferenceDialogFragmentCompat {
}
