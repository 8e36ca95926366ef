package app.settings;

import com.valderex.ts.MainActivity;

import app.base.BaseFragment;

/**
 * The service tab (position 1) of the main screen. The app gives this tab no content yet, so the
 * fragment only holds its place.
 */
public class ServiceListFragment extends BaseFragment<MainActivity> {
}
