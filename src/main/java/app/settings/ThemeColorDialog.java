/*
 * When the theme preference is clicked, opens a bottom sheet with one row per entry of the
 * color_primary array. Each row is paired by index with color_accent and the labels array, and the
 * row at the fragment's themeMode is marked current. ThemeColorAdapter draws the rows,
 * ThemeItemClickListener applies a choice, CancelClickListener and SheetStateCallback close the
 * sheet, and DefaultThemeClickListener resets to the default. The sheet is stored in the
 * fragment's bottomSheetDialog so these helpers and onDestroyView can reach it.
 */
package app.settings;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.base.DividerDecoration;
import app.recycler.base.RecyclerAdapter;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.valderex.ts.R;

import java.util.ArrayList;

public class ThemeColorDialog implements Preference.OnPreferenceClickListener {
    /**
     * Theme names, indexed like the colour arrays, so there must be at least as many as
     * color_primary entries.
     */
    public final String[] labels;
    public final AppSettingsFragment settingsFragment;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A new dialog is made on each click and replaces any earlier reference in the fragment.
        settingsFragment.bottomSheetDialog = new BottomSheetDialog(settingsFragment.activity);
        View root = settingsFragment.getLayoutInflater()
            .inflate(R.layout.preference_dialog_bottomsheet_recyclerview,
                null);
        settingsFragment.bottomSheetDialog.setContentView(root);
        TextView title = root.findViewById(android.R.id.title);
        LinearLayout Negative = root.findViewById(android.R.id.button2);
        LinearLayout Neutral = root.findViewById(android.R.id.button3);
        RecyclerView recyclerView = root.findViewById(R.id.recyclerview);
        title.setText(preference.getTitle());
        int[] keyColors = settingsFragment.resources.getIntArray(R.array.color_primary);
        int[] valueColors = settingsFragment.resources.getIntArray(R.array.color_accent);
        ArrayList<AppSettingsFragment.ColorOption> options = new ArrayList<>();
        // All three arrays are read by the same index. With three entries and themeMode 1, only
        // the second option is created as selected.
        for (int i = 0; i < keyColors.length; i++) {
            AppSettingsFragment.ColorOption option = settingsFragment.new ColorOption(keyColors[i], valueColors[i], labels[i],
                settingsFragment.themeMode == i);
            options.add(option);
        }
        Resources.Theme theme = settingsFragment.activity.getTheme();
        RecyclerAdapter adapter = new ThemeColorAdapter(this,
            settingsFragment.activity, options,
            R.layout.item_theme, theme);
        // The click listener needs the same options list and adapter, so it can move the selected
        // flag between rows.
        adapter.listener = new ThemeItemClickListener(this, preference, keyColors, options, adapter);
        adapter.selectable = true;
        LinearLayoutManager manager = new LinearLayoutManager(settingsFragment.activity);
        int position = settingsFragment.themeMode;
        // Start the list at the currently selected theme
        if (position != RecyclerView.NO_POSITION) {
            manager.scrollToPositionWithOffset(position, 0);
            manager.setSmoothScrollbarEnabled(true);
        }
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new DividerDecoration(settingsFragment.activity, RecyclerView.VERTICAL));
        recyclerView.setAdapter(adapter);
        // The root's parent is the sheet container that setContentView created, so the behaviour
        // can only be looked up after that call.
        BottomSheetBehavior behavior = BottomSheetBehavior
            .from((View) root.getParent());
        // A peek height equal to the screen height, together with the expanded state, opens the
        // sheet fully.
        behavior.setPeekHeight(settingsFragment.resources.getDisplayMetrics().heightPixels);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        BottomSheetBehavior.BottomSheetCallback callback = new SheetStateCallback(this, behavior);
        behavior.addBottomSheetCallback(callback);
        Negative.setOnClickListener(new CancelClickListener(this, behavior));
        Neutral.setOnClickListener(new DefaultThemeClickListener(this, preference, keyColors));
        // Clearing the sheet container's colour leaves only the inflated layout's own background
        // visible.
        settingsFragment.bottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet)
            .setBackgroundColor(Color.TRANSPARENT);
        settingsFragment.bottomSheetDialog.show();
        // Returning false leaves the click to the preference's default handling as well.
        return false;
    }

    public ThemeColorDialog(AppSettingsFragment settingsFragment, String[] labels) {
        this.settingsFragment = settingsFragment;
        this.labels = labels;
    }
}
