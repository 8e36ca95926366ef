package app.ui.dialog;

import androidx.preference.ListPreferenceDialogFragmentCompat;

/**
 * The library's list dialog under the name BasePreferenceFragment opens; it reads the same "key"
 * argument.
 */
public class ListPreferenceDialog extends ListPreferenceDialogFragmentCompat {
}
