/*
 * Lets settings pages that call into MainActivity run in Robolectric tests: an instance is
 * constructed but never attached, pages are added to a themed host activity through show, and the
 * overrides below either record the call in calls or forward context lookups to the host. A record
 * is a string naming the method and its arguments, or the Intent itself, in call order, and the
 * tests compare calls with the sequence they expect. column reads a single value from the
 * provider's row for checks on stored account data.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.base.BaseFragment;

import com.valderex.ts.MainActivity;
import com.valderex.ts.MyContentProvider;
import com.valderex.ts.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * MainActivity as the settings pages reach it. It is never attached, so its attachBaseContext
 * (the signature check) never runs: nothing passes or skips the check. The pages live in a plain
 * AppCompatActivity with the app theme ({@link #host}); the calls they make on MainActivity come
 * here, where the activity-side ones are recorded in {@link #calls} and context lookups go to the
 * host.
 */
public class UnattachedMain extends MainActivity {
    public final AppCompatActivity host;
    /**
     * Entries are strings or Intents in call order; tests clear the list between checks that must
     * see only the later calls.
     */
    public final List<Object> calls = new ArrayList<>();

    public UnattachedMain(AppCompatActivity host) {
        // Only the host is stored and no base context is attached, so the lookups the pages make
        // must go through the overrides below.
        this.host = host;
    }

    /** A plain activity with the app theme and a toolbar as its action bar, as BaseToolbarActivity has. */
    public static AppCompatActivity host() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the built but not yet created activity, so it is in force when setup
        // creates its views.
        controller.get().setTheme(R.style.Theme_Tools_DayNight);
        AppCompatActivity activity = controller.setup().get();
        // A Toolbar set as the support action bar gives pages an action bar to change, as the up
        // arrow check in the pager test needs.
        activity.setSupportActionBar(new Toolbar(activity));
        return activity;
    }

    /**
     * Adds the page to the host's content. A BaseFragment page (it casts its activity in onCreate)
     * gets this object as its activity from its attach on; a preference page keeps the host until
     * a test hands it this object.
     */
    public <F extends Fragment> F show(F page) {
        // Registered before the add so the swap happens at attach time, ahead of the page's
        // onCreate cast; the f == page check keeps other fragments, and callbacks left from
        // earlier show calls, from being touched.
        host.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                if (f == page && f instanceof BaseFragment) ((BaseFragment) f).mActivity = UnattachedMain.this;
            }
        }, false);
        // commitNow runs the add at once, and idling afterwards runs work the page posted while
        // starting.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        ShadowLooper.idleMainLooper();
        return page;
    }

    /** The value of one column of the provider's row, as a string. */
    public static String column(String name) {
        // Only the named column is asked for; moveToFirst takes the first row, the one the tests'
        // updates write to.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MyContentProvider.CONTENT_URI, new String[]{name}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Override
    public void updateNavigationIcon(boolean useUserIcon) {
        // The navigation calls are recorded, not performed, as text that includes their flag
        // values.
        calls.add("updateNavigationIcon " + useUserIcon);
    }

    @Override
    public void replaceFragment(Fragment fragment, boolean fromUnicomService) {
        calls.add("replaceFragment " + fragment.getClass().getSimpleName() + " " + fromUnicomService);
    }

    @Override
    public void updateBottomNavVisibility(boolean addFab) {
        calls.add("updateBottomNavVisibility " + addFab);
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // Broadcasts and started activities are recorded as the Intent itself, so a test can read
        // its data and flags.
        calls.add(intent);
    }

    @Override
    public void finish() {
        // finish only records, so a page that closes the activity leaves the test's host running.
        calls.add("finish");
    }

    @Override
    public void startActivity(Intent intent) {
        calls.add(intent);
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        calls.add("overridePendingTransition " + enterAnim + " " + exitAnim);
    }

    @Override
    public ActionBar getSupportActionBar() {
        // The action bar, menu inflater, views, system services, package manager and files all
        // come from the host, so pages see the host's toolbar, clipboard and registered
        // activities.
        return host.getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return host.getMenuInflater();
    }

    @Override
    public <T extends View> T findViewById(int id) {
        return host.findViewById(id);
    }

    @Override
    public Context getApplicationContext() {
        return host.getApplicationContext();
    }

    @Override
    public Object getSystemService(String name) {
        return host.getSystemService(name);
    }

    @Override
    public PackageManager getPackageManager() {
        return host.getPackageManager();
    }

    @Override
    public File getExternalFilesDir(String type) {
        return host.getExternalFilesDir(type);
    }
}
