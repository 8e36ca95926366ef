package app.base;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import e.a.h_2;
import e.h.j.o;
import e.o.b.w;

/**
 * Registers a back callback and menu provider on the activity in onCreate and removes both in
 * onDestroy; mActivity is set in onAttach, before onCreate.
 */
public abstract class BaseFragment<T extends w> extends Fragment
{
    public T mActivity;
    private o mMenuProvider;
    private ContentResolver contentResolver;
    private h_2 callback;
    private boolean userVisible;

    public boolean isBackPressedCallbackEnabled ()
    {
        return this.callback.a;
    }

    public boolean getDefaultBackPressedEnabled ()
    {
        return false;
    }

    public ContentResolver getContentResolver ()
    {
        return contentResolver;
    }

    public boolean isUserVisible ()
    {
        return userVisible;
    }

    @Override
    public void onAttach (Context context)
    {
        super.onAttach (context);
        // Falls back to the host activity when the context is not a w; the cast to T is unchecked.
        this.mActivity = context instanceof w ? (T) context : (T) this.requireActivity ();
        this.contentResolver = context.getContentResolver ();
    }

    public void setBackPressedCallbackEnabled (boolean enabled)
    {
        h_2 callback = this.callback;
        callback.a = enabled;

        e.h.i.a<Boolean> enabledListener = callback.c;
        if (enabledListener != null)
        {
            enabledListener.a (enabled);
        }
    }

    @Override
    public void onPause ()
    {
        super.onPause ();
        this.userVisible = false;
    }

    @Override
    public void onResume ()
    {
        super.onResume ();
        this.userVisible = true;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // Starts with getDefaultBackPressedEnabled, false here, so subclasses opt in.
        this.callback = new h_2 (this.getDefaultBackPressedEnabled ())
        {
            @Override
            public void a ()
            {
                // If the subclass declines, this callback is switched off and stays off until
                // re-enabled.
                if (!onBackPressed (false))
                {
                    c (false);
                    mActivity.k.c ();
                }
            }
        };

        this.mActivity.k.a (this, this.callback);

        this.mMenuProvider = new o ()
        {
            @Override
            public boolean c (MenuItem menuItem)
            {
                final int itemId = menuItem.getItemId ();
                // Up goes through onBackPressed(true) only while the callback is enabled;
                // otherwise false lets other handlers take it.
                if (itemId == android.R.id.home && isBackPressedCallbackEnabled ())
                {
                    boolean handled = onBackPressed (true);
                    if (!handled)
                    {
                        // Clear back press callback so that we can invoke the default behavior.
                        setBackPressedCallbackEnabled (false);
                        mActivity.k.c ();
                    }
                    return handled;
                }
                return false;
            }

            @Override
            public void a (Menu menu, MenuInflater menuInflater) {}
        };

        this.mActivity.e (this.mMenuProvider);
    }

    /**
     * Callback from {@link #mMenuProvider} or {@link #onCreate(Bundle)}'s back press dispatcher
     * when the fragment should handle back press.
     * <p>
     * If it returns <code>false</code>, the default behavior will be executed.
     */
    @SuppressWarnings("unused")
    public boolean onBackPressed (boolean fromToolbar)
    {
        // Consumes every back press unless overridden.
        return true;
    }

    public void removeBackPressedCallback ()
    {
        this.callback.b ();
    }

    @Override
    public void onDestroy ()
    {
        // Menu provider removed before super.onDestroy, back callback after.
        this.mActivity.g_4.d (mMenuProvider);
        super.onDestroy ();
        this.callback.b ();
    }
}
