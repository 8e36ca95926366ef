/*
 * Builds the help preference screen by pointing the preference manager at the "settings"
 * shared-preferences file and then inflating R.xml.pref_help under the given root key.
 */
package app.settings;

import android.os.Bundle;

import app.base.BasePreferenceFragment;
import com.valderex.ts.MainActivity;
import com.valderex.ts.R;

public class HelpPreferencesFragment extends BasePreferenceFragment<MainActivity> {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.getPreferenceManager().setSharedPreferencesName("settings");
        setPreferencesFromResource(R.xml.pref_help, rootKey);
    }

}
