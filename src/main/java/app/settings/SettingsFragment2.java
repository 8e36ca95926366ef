package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.valderex.ts.MainActivity;
import com.valderex.ts.R;

import app.base.BaseFragment;

/**
 * Hosts two tabs, with settings at position 0 and help at position 1.
 */
public class SettingsFragment2 extends BaseFragment<MainActivity> {
    public e.h.j.o menuProvider;

    @Override
    public void onDestroy() {
        ((ComponentActivity) mActivity).g_4.d(menuProvider);
        super.onDestroy();
    }

    @Override
    public boolean getDefaultBackPressedEnabled() {
        return true;
    }

    @Override
    public boolean onBackPressed(boolean force) {
        ((MainActivity) mActivity).setHomeVisible(true);
        ((MainActivity) mActivity).hideFragment(this,true);
        ((MainActivity) mActivity).setSettingsVisible(false);
        return super.onBackPressed(force);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuProvider = new e.h.j.o() {
            @Override
            public void a(Menu menu, MenuInflater menuInflater) {
                // Empties the menu it receives, so this provider contributes no items.
                menu.clear();
            }

            @Override
            public void b(Menu menu) {
                e.h.j.n_2.b(this, menu);
            }

            @Override
            public boolean c(MenuItem menuItem) {
                return false;
            }

            @Override
            public void d(Menu menu) {
                e.h.j.n_2.a(this, menu);
            }
        };
        this.mActivity.e(menuProvider);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Passing false lets the fragment system attach the view itself. Passing true would add it
        // to the container twice.
        return inflater.inflate(R.layout.fragment_setting, container, false);//true is add parent
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity.A().m(true);
        TabLayout tabLayout = view.findViewById(R.id.tablayout);
        ViewPager2 viewPager2 = view.findViewById(R.id.viewpager2);
        viewPager2.setAdapter(new FragmentStateAdapter(this) {

            @Override
            public Fragment r(int position) {
                switch (position) {
                    case 1:
                        return new HelpPreferencesFragment();
                    default:
                        return new SettingsFragment();
                }
            }

            @Override
            public int c() {
                // Page count. It must match the positions handled in r and the tab titles below.
                return 2;
            }
        });
        new f.c.a.a.e0.f_2(tabLayout,
                viewPager2,
                false,
                new f.c.a.a.e0.f_2.a() {
                    @Override
                    public void a(TabLayout.g_2 tab, int position) {
                        switch (position) {
                            case 1:
                                tab.a(R.string.help);
                                break;
                            default:
                                // This title is hard-coded, not a string resource.
                                tab.b("关于");
                                break;
                        }
                    }
                }).a();
    }
}
