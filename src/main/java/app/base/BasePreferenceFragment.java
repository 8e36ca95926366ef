/*
 * Preference screen base that shows the app's own dialog fragments for its custom and list
 * preference types and lets a subclass gate back navigation through canNavigateBack. onAttach
 * stores the host and its ContentResolver. onCreate registers a back callback, created disabled,
 * and a menu provider that routes the toolbar home button through the same check.
 * onDisplayPreferenceDialog first offers the preference to a host implementing
 * OnPreferenceDisplayDialogCallback. If the host declines and no dialog with the library's tag is
 * showing, it picks a dialog by preference type, passes only the key, and shows it under that tag.
 * onDestroy unregisters both handlers and clears visitedKeys.
 */
package app.base;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import app.ui.dialog.BottomSheetEditTextDialog;
import app.ui.dialog.ColorPickerDialog;
import app.ui.dialog.DualMaterialEditTextDialog;
import app.ui.dialog.ListPreferenceDialog;
import app.ui.dialog.MaterialEditTextDialog;
import app.ui.dialog.MultiSelectListPreferenceDialog;
import app.ui.dialog.NumberPickerDialog;
import app.ui.dialog.SilentPreferenceDialog;
import app.ui.dialog.TripleMaterialEditTextDialog;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import xrg.preference.BottomSheetEditTextPreference;
import xrg.preference.ColorPickerPreference;
import xrg.preference.MaterialDialogPreference;
import xrg.preference.MaterialEditTextPreference;
import xrg.preference.MaterialEditTextPreference2;
import xrg.preference.MaterialEditTextPreference3;
import xrg.preference.NumberPickerPreference;

public abstract class BasePreferenceFragment<T extends FragmentActivity> extends androidx.preference.PreferenceFragmentCompat
{
    public T activity;
    public ContentResolver contentResolver;
    public MenuProvider menuProvider;
    /**
     * Cleared and set to null in onDestroy, so any access after that throws NullPointerException.
     */
    public ArrayList<String> visitedKeys = new ArrayList<String> ();
    public OnBackPressedCallback callback;

    /**
     * true consumes a back or home press; false lets it fall through to the host's default
     * handling.
     */
    public boolean canNavigateBack ()
    {
        return true;
    }

    @Override
    public void onAttach (final Context context)
    {
        super.onAttach (context);
        this.activity = context instanceof FragmentActivity ? (T) context : (T) this.requireActivity ();
        this.contentResolver = context.getContentResolver ();
    }

    @Override
    public void onCreate (Bundle b)
    {
        super.onCreate (b);

        // Created disabled, so back presses go to other handlers until something enables callback.
        // While it is enabled and canNavigateBack returns true, the press is consumed and nothing
        // else happens here.
        this.callback = new OnBackPressedCallback (false)
        {
            @Override
            public void handleOnBackPressed ()
            {
                if (!canNavigateBack ())
                {
                    // Disabled first so the re-dispatched press skips this callback instead of
                    // looping back into it.
                    setEnabled (false);
                    activity.getOnBackPressedDispatcher ().onBackPressed ();
                }
            }
        };

        this.activity.getOnBackPressedDispatcher ().addCallback (this, this.callback);

        this.menuProvider = new MenuProvider ()
        {
            @Override
            public boolean onMenuItemSelected (MenuItem menuItem)
            {
                boolean handled = false;

                // Home does nothing here unless the back callback is enabled, and handled stays
                // false.
                if (menuItem.getItemId () == android.R.id.home && callback.isEnabled ())
                {
                    handled = canNavigateBack ();
                    if (!handled)
                    {
                        // Clear back press callback so that we can invoke the default behavior.
                        callback.setEnabled (false);

                        activity.getOnBackPressedDispatcher ().onBackPressed ();
                    }
                }

                return handled;
            }

            @Override
            public void onCreateMenu (Menu menu, MenuInflater menuInflater) {}
        };

        this.activity.addMenuProvider (this.menuProvider);
    }

    @Override
    public void onDisplayPreferenceDialog (final Preference preference)
    {
        boolean handled = false;

        // A host implementing the library callback gets the first chance to show its own dialog.
        if (this.getActivity () instanceof OnPreferenceDisplayDialogCallback)
        {
            handled = ((OnPreferenceDisplayDialogCallback) this.getActivity ()).onPreferenceDisplayDialog (this, preference);
        }

        // The tag check keeps a second dialog from opening while one with the library's tag is
        // already showing, for example on a quick double tap.
        if (!handled && this.getParentFragmentManager ().findFragmentByTag ("androidx.preference.PreferenceFragment.DIALOG") == null)
        {
            final DialogFragment dialog;

            // The first matching instanceof wins, so a preference class extending another listed
            // class is handled by whichever branch comes first.
            if (preference instanceof ListPreference)
            {
                dialog = new ListPreferenceDialog ();
                Bundle bundle = new Bundle (1);
                // Each dialog receives only the preference key, in a Bundle sized for that one
                // entry.
                bundle.putString ("key", preference.getKey ());
                dialog.setArguments (bundle);
            }
            else if (preference instanceof MultiSelectListPreference)
            {
                dialog = new MultiSelectListPreferenceDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.getKey ());
                dialog.setArguments (bundle);
            }
            else if (preference instanceof MaterialDialogPreference)
            {
                dialog = new SilentPreferenceDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.getKey ());
                dialog.setArguments (bundle);
            }
            else if (preference instanceof MaterialEditTextPreference)
            {
                dialog = new MaterialEditTextDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.getKey ());
                dialog.setArguments (bundle);
            }
            else if (preference instanceof MaterialEditTextPreference2)
            {
                dialog = new DualMaterialEditTextDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.getKey ());
                dialog.setArguments (bundle);
            }
            else if (preference instanceof MaterialEditTextPreference3)
            {
                dialog = new TripleMaterialEditTextDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.getKey ());
                dialog.setArguments (bundle);
            }
            else if (preference instanceof NumberPickerPreference)
            {
                dialog = new NumberPickerDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.getKey ());
                dialog.setArguments (bundle);
            }
            else if (preference instanceof ColorPickerPreference)
            {
                dialog = new ColorPickerDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.getKey ());
                dialog.setArguments (bundle);
            }
            else if (preference instanceof BottomSheetEditTextPreference)
            {
                dialog = new BottomSheetEditTextDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.getKey ());
                dialog.setArguments (bundle);
            }
            else
            {
                // Types not listed go to PreferenceFragmentCompat's own dialog handling.
                dialog = null;
                super.onDisplayPreferenceDialog (preference);
            }

            if (dialog != null)
            {
                // The target fragment links the dialog back to this screen; request code 0 is not
                // read here.
                dialog.setTargetFragment (this, 0);
                dialog.show (this.getParentFragmentManager (), "androidx.preference.PreferenceFragment.DIALOG");
            }
        }
    }

    @Override
    public void onPause ()
    {
        super.onPause ();
    }

    @Override
    public void onResume ()
    {
        super.onResume ();
    }

    @Override
    public void onDestroy ()
    {
        // The menu provider goes before super.onDestroy and the callback after it, and both need
        // activity still set.
        this.activity.removeMenuProvider (this.menuProvider);
        super.onDestroy ();
        this.callback.remove ();
        this.visitedKeys.clear ();
        this.visitedKeys = null;
    }
}
