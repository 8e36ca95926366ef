/*
 * Hosts three settings pages in a ViewPager2 with tabs and, while shown, empties the activity's
 * options menu through a MenuProvider added in onCreate and removed in onDestroy. Leaving goes
 * through onBackPressed, which resets the navigation icon, has the activity replace this fragment
 * and then hands over to the base class.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.valderex.ts.MainActivity;
import com.valderex.ts.R;

import app.base.BaseFragment;

/**
 * The settings page opened from the dashboard's menu: flow, notification and window settings at
 * position 0, appearance at 1 and advanced settings at 2. Back and Up close it like
 * SettingsFragment2.
 */
public class SettingsPagerFragment extends BaseFragment<MainActivity> {
    /**
     * Kept so onDestroy can remove the same instance that onCreate added.
     */
    public MenuProvider menuProvider;

    @Override
    public void onDestroy() {
        // Removing it stops the clearing, so the items of other providers show again.
        mActivity.removeMenuProvider(menuProvider);
        super.onDestroy();
    }

    @Override
    public boolean getDefaultBackPressedEnabled() {
        return true;
    }

    @Override
    public boolean onBackPressed(boolean force) {
        // Runs on every back press, whatever force is: the activity's navigation is reset and the
        // fragment replaced before super is asked.
        mActivity.updateNavigationIcon(true);
        mActivity.replaceFragment(this, true);
        mActivity.updateBottomNavVisibility(false);
        return super.onBackPressed(force);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // The dashboard's items don't apply while the settings are shown.
                menu.clear();
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                // Returning false leaves every item selection to other handlers.
                return false;
            }
        };
        // Added without a lifecycle owner, so it stays through view recreation until onDestroy
        // removes it.
        mActivity.addMenuProvider(menuProvider);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TabLayout tabLayout = view.findViewById(R.id.tablayout);
        ViewPager2 viewPager2 = view.findViewById(R.id.viewpager2);
        // The adapter is tied to this fragment, so the pages live in its child fragment manager
        // and go away with it.
        viewPager2.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 1:
                        return new AppSettingsFragment();
                    case 2:
                        return new AdvancedSettingsFragment();
                    default:
                        // Any position other than 1 and 2, in practice 0, gives the flow page.
                        return new FlowSettingsFragment();
                }
            }

            @Override
            public int getItemCount() {
                // Must match the three pages above and the three labels below.
                return 3;
            }
        });
        new TabLayoutMediator(tabLayout, viewPager2, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                // Labels follow the createFragment positions: 0 基础, 1 外观, 2 高级.
                tab.setText(position == 1 ? "外观" : position == 2 ? "高级" : "基础");
            }
        }).attach();
    }
}
