/*
 * Base fragment typed to its host activity that lets subclasses intercept both the system back
 * press and the toolbar home button through onBackPressed. onAttach stores the host and its
 * ContentResolver. onCreate registers a back callback, enabled per getDefaultBackPressedEnabled,
 * and a menu provider with the host, and onDestroy removes both. When onBackPressed returns false,
 * the callback disables itself and dispatches back again so the next handler runs. userVisible is
 * true only between onResume and onPause.
 */
package app.base;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseFragment<T extends FragmentActivity> extends Fragment
{
    public T mActivity;
    private MenuProvider mMenuProvider;
    private ContentResolver contentResolver;
    private OnBackPressedCallback callback;
    private boolean userVisible;

    /**
     * callback exists only after onCreate; calling this, setBackPressedCallbackEnabled or
     * removeBackPressedCallback earlier throws NullPointerException.
     */
    public boolean isBackPressedCallbackEnabled ()
    {
        return this.callback.isEnabled ();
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
        // The cast to T is unchecked, so a host of the wrong type fails only later where mActivity
        // is used as T.
        this.mActivity = context instanceof FragmentActivity ? (T) context : (T) this.requireActivity ();
        this.contentResolver = context.getContentResolver ();
    }

    public void setBackPressedCallbackEnabled (boolean enabled)
    {
        this.callback.setEnabled (enabled);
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

        // Registered with this fragment as lifecycle owner, so the dispatcher considers it only
        // while the fragment is started and drops it when the fragment is destroyed.
        this.callback = new OnBackPressedCallback (this.getDefaultBackPressedEnabled ())
        {
            @Override
            public void handleOnBackPressed ()
            {
                if (!onBackPressed (false))
                {
                    // Disabled before re-dispatching so the dispatcher skips this callback and
                    // reaches the next one. It stays disabled until
                    // setBackPressedCallbackEnabled(true) is called.
                    setEnabled (false);
                    mActivity.getOnBackPressedDispatcher ().onBackPressed ();
                }
            }
        };

        this.mActivity.getOnBackPressedDispatcher ().addCallback (this, this.callback);

        this.mMenuProvider = new MenuProvider ()
        {
            @Override
            public boolean onMenuItemSelected (MenuItem menuItem)
            {
                final int itemId = menuItem.getItemId ();
                // Home is intercepted only while the callback is enabled; otherwise false lets the
                // activity or other providers handle it.
                if (itemId == android.R.id.home && isBackPressedCallbackEnabled ())
                {
                    boolean handled = onBackPressed (true);
                    if (!handled)
                    {
                        // Clear back press callback so that we can invoke the default behavior.
                        setBackPressedCallbackEnabled (false);
                        mActivity.getOnBackPressedDispatcher ().onBackPressed ();
                    }
                    return handled;
                }
                return false;
            }

            @Override
            public void onCreateMenu (Menu menu, MenuInflater menuInflater) {}
        };

        this.mActivity.addMenuProvider (this.mMenuProvider);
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
        // The default consumes every back press that reaches an enabled callback.
        return true;
    }

    public void removeBackPressedCallback ()
    {
        this.callback.remove ();
    }

    @Override
    public void onDestroy ()
    {
        // The menu provider goes before super.onDestroy and the callback after it, and both need
        // mActivity still set.
        this.mActivity.removeMenuProvider (mMenuProvider);
        super.onDestroy ();
        this.callback.remove ();
    }
}
