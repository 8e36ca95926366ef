/*
 * Binds each ColorOption of the theme sheet into an item_theme row. The label is drawn in the
 * accent colour, the icon is tinted with the primary colour, and the state text marks the current
 * theme. ThemeColorDialog creates it and passes the activity theme, which is used to resolve the
 * grey state background.
 */
package app.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.recycler.base.RecyclerAdapter;
import app.recycler.base.RecyclerViewHolder;

import com.valderex.ts.R;

import java.util.List;

public class ThemeColorAdapter extends RecyclerAdapter {
    private final Resources.Theme theme;
    private final ThemeColorDialog themeDialog;

    @Override
    public void convert(RecyclerViewHolder holder, Object item, int position) {
        // Every item must be a ColorOption; any other type throws ClassCastException.
        AppSettingsFragment.ColorOption option = (AppSettingsFragment.ColorOption) item;
        holder.setText(R.id.tv_title, option.label);
        int color = option.accentColor;
        View view = holder.getView(R.id.tv_title);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
        Drawable drawable = null;
        view = holder.getView(R.id.iv_icon);
        if (view instanceof ImageView) {
            drawable = ((ImageView) view).getDrawable();
        }
        color = option.primaryColor;
        // Tints the icon's current drawable in place, so the row layout must supply an ImageView
        // that already holds a drawable.
        DrawableCompat.setTint(drawable, color);
        TextView textView;
        // The selected row gets the in-use text in its accent colour. Other rows fall back to the
        // TextView's default colour, which a recycled row needs so it does not keep an earlier
        // accent.
        if (option.selected) {
            textView = (TextView) holder.getView(R.id.tv_state);
            textView.setText("已使用");
            textView.setTextColor(option.accentColor);
        } else {
            textView = (TextView) holder.getView(R.id.tv_state);
            textView.setText("使用");
            textView.setTextColor(textView.getTextColors().getDefaultColor());
        }
        // Set on every bind so a recycled row never keeps another row's selected state.
        holder.getView(R.id.tv_state).setSelected(option.selected);
        // A new background drawable, resolved against the activity theme, is loaded on each bind.
        drawable = ResourcesCompat.getDrawable(themeDialog.settingsFragment.resources, R.drawable.text_rectangle_color_grey, theme);
        holder.getView(R.id.tv_state).setBackground(drawable);
    }

    public ThemeColorAdapter(ThemeColorDialog dialog, Context context, List<AppSettingsFragment.ColorOption> data,
        int layoutId, Resources.Theme theme) {
        super(context, data, layoutId);
        this.themeDialog = dialog;
        this.theme = theme;
    }
}
