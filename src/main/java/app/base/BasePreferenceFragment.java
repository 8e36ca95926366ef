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

import e.a.h_2;
import e.h.j.o;
import e.o.b.v;
import e.o.b.w;

import java.util.ArrayList;

import xrg.preference.BottomSheetEditTextPreference;
import xrg.preference.ColorPickerPreference;
import xrg.preference.MaterialDialogPreference;
import xrg.preference.MaterialEditTextPreference;
import xrg.preference.MaterialEditTextPreference2;
import xrg.preference.MaterialEditTextPreference3;
import xrg.preference.NumberPickerPreference;

/**
 * Like BaseFragment, but back handling is decided by canNavigateBack.
 */
public abstract class BasePreferenceFragment<T extends w> extends e.t.f_2
{
    public T activity;
    public ContentResolver contentResolver;
    public o menuProvider;
    public ArrayList<String> visitedKeys = new ArrayList<String> ();
    public h_2 callback;

    public boolean canNavigateBack ()
    {
        return true;
    }

    @Override
    public void onAttach (final Context context)
    {
        super.onAttach (context);
        this.activity = context instanceof w ? (T) context : (T) this.requireActivity ();
        this.contentResolver = context.getContentResolver ();
    }

    @Override
    public void onCreate (Bundle b)
    {
        super.onCreate (b);

        // Starts disabled; a subclass must enable it before back presses reach canNavigateBack.
        this.callback = new h_2 (false)
        {
            @Override
            public void a ()
            {
                // When canNavigateBack returns true the press is consumed and nothing else happens
                // here.
                if (!canNavigateBack ())
                {
                    c (false);
                    activity.k.c ();
                }
            }
        };

        this.activity.k.a (this, this.callback);

        this.menuProvider = new o ()
        {
            @Override
            public boolean c (MenuItem menuItem)
            {
                boolean handled = false;

                // Up is handled only while the callback is enabled, and its result is
                // canNavigateBack's answer.
                if (menuItem.getItemId () == android.R.id.home && callback.a)
                {
                    handled = canNavigateBack ();
                    if (!handled)
                    {
                        // Clear back press callback so that we can invoke the default behavior.
                        callback.a = false;

                        if (callback.c != null)
                        {
                            callback.c.a (false);
                        }

                        activity.k.c ();
                    }
                }

                return handled;
            }

            @Override
            public void a (Menu menu, MenuInflater menuInflater) {}
        };

        this.activity.e (this.menuProvider);
    }

    /**
     * Lets the activity handle the preference first; otherwise opens a dialog matched to the
     * preference type.
     */
    @Override
    public void c (final Preference preference)
    {
        boolean handled = false;

        if (this.getActivity () instanceof e.t.f_2.d_2)
        {
            handled = ((e.t.f_2.d_2) this.getActivity ()).a (this, preference);
        }

        // Skipped while a dialog with this tag exists, so repeated taps never stack a second one.
        if (!handled && this.getParentFragmentManager ().F ("androidx.preference.PreferenceFragment.DIALOG") == null)
        {
            final v dialog;

            // The first matching instanceof wins; a subtype of a type listed earlier gets that
            // earlier dialog.
            if (preference instanceof ListPreference)
            {
                dialog = new ListPreferenceDialog ();
                Bundle bundle = new Bundle (1);
                // Each dialog receives only the preference key, under "key".
                bundle.putString ("key", preference.p);
                dialog.setArguments (bundle);
            }
            else if (preference instanceof MultiSelectListPreference)
            {
                dialog = new MultiSelectListPreferenceDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.p);
                dialog.setArguments (bundle);
            }
            else if (preference instanceof MaterialDialogPreference)
            {
                dialog = new SilentPreferenceDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.p);
                dialog.setArguments (bundle);
            }
            else if (preference instanceof MaterialEditTextPreference)
            {
                dialog = new MaterialEditTextDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.p);
                dialog.setArguments (bundle);
            }
            else if (preference instanceof MaterialEditTextPreference2)
            {
                dialog = new DualMaterialEditTextDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.p);
                dialog.setArguments (bundle);
            }
            else if (preference instanceof MaterialEditTextPreference3)
            {
                dialog = new TripleMaterialEditTextDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.p);
                dialog.setArguments (bundle);
            }
            else if (preference instanceof NumberPickerPreference)
            {
                dialog = new NumberPickerDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.p);
                dialog.setArguments (bundle);
            }
            else if (preference instanceof ColorPickerPreference)
            {
                dialog = new ColorPickerDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.p);
                dialog.setArguments (bundle);
            }
            else if (preference instanceof BottomSheetEditTextPreference)
            {
                dialog = new BottomSheetEditTextDialog ();
                Bundle bundle = new Bundle (1);
                bundle.putString ("key", preference.p);
                dialog.setArguments (bundle);
            }
            else
            {
                dialog = null;
                // Unrecognised types go to the superclass and open no dialog here.
                super.c (preference);
            }

            if (dialog != null)
            {
                dialog.setTargetFragment (this, 0);
                // Shown under the same tag checked above.
                dialog.k (this.getParentFragmentManager (), "androidx.preference.PreferenceFragment.DIALOG");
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
        this.activity.g_4.d (this.menuProvider);
        super.onDestroy ();
        this.callback.b ();
        this.visitedKeys.clear ();
        // Null after destroy; any later use throws NullPointerException.
        this.visitedKeys = null;
    }
}
