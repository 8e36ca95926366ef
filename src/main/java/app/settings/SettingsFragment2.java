/*
 * Shows two swipeable tabbed pages: position 1 is the help preferences and every other position is
 * SettingsFragment. onCreate registers a menu provider that empties the host's options menu, and
 * onDestroy removes that same instance, so the field must keep the provider that was added. On
 * back, MainActivity is told to update the navigation icon, replace this fragment and change
 * bottom navigation visibility before the default handling runs.
 */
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

public class SettingsFragment2 extends BaseFragment<MainActivity> {
    public androidx.core.view.MenuProvider menuProvider;

    @Override
    public void onDestroy() {
        ((ComponentActivity) mActivity).removeMenuProvider(menuProvider);
        super.onDestroy();
    }

    @Override
    public boolean getDefaultBackPressedEnabled() {
        return true;
    }

    @Override
    public boolean onBackPressed(boolean force) {
        mActivity.updateNavigationIcon(true);
        mActivity.replaceFragment(this,true);
        mActivity.updateBottomNavVisibility(false);
        return super.onBackPressed(force);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuProvider = new androidx.core.view.MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // Clears whatever items the menu holds when this provider runs; returning false
                // below leaves item clicks to other handlers.
                menu.clear();
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                return false;
            }
        };
        this.mActivity.addMenuProvider(menuProvider);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_setting, container, false);//true is add parent
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getSupportActionBar must not return null here, or this call throws.
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TabLayout tabLayout = view.findViewById(R.id.tablayout);
        ViewPager2 viewPager2 = view.findViewById(R.id.viewpager2);
        // Passing this fragment ties the pages to its child fragment manager and lifecycle, so
        // they go away with it.
        viewPager2.setAdapter(new FragmentStateAdapter(this) {

            @Override
            public Fragment createFragment(int position) {
                // Each call builds a fresh page; ViewPager2 saves and restores page state itself,
                // so no instances are cached.
                switch (position) {
                    case 1:
                        return new HelpPreferencesFragment();
                    default:
                        return new SettingsFragment();
                }
            }

            @Override
            public int getItemCount() {
                // Must agree with the cases in createFragment and onConfigureTab, which cover
                // positions 0 and 1.
                return 2;
            }
        });
        // autoRefresh is false, so tabs are not rebuilt on adapter change notifications; the page
        // count here stays fixed at two.
        new com.google.android.material.tabs.TabLayoutMediator(tabLayout,
                viewPager2,
                false,
                new com.google.android.material.tabs.TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        switch (position) {
                            case 1:
                                tab.setText(R.string.help);
                                break;
                            default:
                                // Position 0 takes a literal title, while position 1 uses a string
                                // resource.
                                tab.setText("关于");
                                break;
                        }
                    }
                }).attach();
    }
}
