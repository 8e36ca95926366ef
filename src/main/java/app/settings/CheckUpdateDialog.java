/*
 * Shows the dialog_checkupdate layout in a Material-styled dialog that neither the back key nor an
 * outside tap can dismiss. The constructor builds a themed context, reads the inset Rect and
 * surface colour, and prepares a MaterialShapeDrawable background, using the theme's corner radius
 * on Android 9 and later. onCreate then installs the view at full width, sets the background's
 * elevation, wraps it in an InsetDrawable and adds a touch listener that uses the same insets.
 * Click handlers report the checkbox state through CheckedListener.
 */
package app.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.dialog.InsetDialogOnTouchListener;
import com.google.android.material.elevation.ElevationOverlayProvider;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;
import com.valderex.ts.R;

import app.ui.LayoutParamsHolder;

public class CheckUpdateDialog extends e.b.c.m_2 {

    public View contentView;

    public CheckUpdateDialog(Context context) {
        // Ensures dialog is created with correct theme wrapped context.
        super(themedContext(context), dialogThemeResId(context));

        Context dialogContext = getContext();
        Resources.Theme dialogTheme = dialogContext.getTheme();

        // insetPadding is final and is read in onCreate, so it has to be assigned here. The same
        // attribute and style pair is also used for the shape drawable and the theme overlay.
        insetPadding =
                f.c.a.a.a.m(
                        dialogContext,
                        R.attr.alertDialogStyle,
                        R.style.Tools_MaterialAlertDialog_MaterialComponents);

        int dialogBackgroundColor =
                f.c.a.a.a.i(
                        dialogContext,
                        R.attr.colorSurface,
                        CheckUpdateDialog.class.getCanonicalName());

        MaterialShapeDrawable materialShapeDrawable =
                new MaterialShapeDrawable(dialogContext,
                        null,
                        R.attr.alertDialogStyle,
                        R.style.Tools_MaterialAlertDialog_MaterialComponents);
        materialShapeDrawable.drawableState.elevationOverlayProvider = new ElevationOverlayProvider(dialogContext);
        materialShapeDrawable.updateZ();
        materialShapeDrawable.setFillColor(ColorStateList.valueOf(dialogBackgroundColor));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TypedValue dialogCornerRadius = new TypedValue();
            dialogTheme.resolveAttribute(
                    android.R.attr.dialogCornerRadius, dialogCornerRadius, true);
            float dialogCornerRadiusDimension =
                    dialogCornerRadius.getDimension(getContext().getResources().getDisplayMetrics());
            // The radius is applied only when the attribute resolved to a dimension that is not
            // negative. For example, an unresolved attribute leaves type as TYPE_NULL, and the
            // drawable keeps its style's corners.
            if (dialogCornerRadius.type == TypedValue.TYPE_DIMENSION
                    && dialogCornerRadiusDimension >= 0) {
                materialShapeDrawable.setCornerSize(dialogCornerRadiusDimension);
            }
        }

        // Kept in a field rather than set on the window now, because the window background is
        // built in onCreate, where it is wrapped with the insets.
        background = materialShapeDrawable;

        contentView = getLayoutInflater().inflate(R.layout.dialog_checkupdate, null);

        // With both flags off, only code can close the dialog, so whoever shows it must call
        // dismiss.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * Wraps the context in two layers: first the Material theme overlay for the alert dialog
     * style, then a ContextThemeWrapper when materialAlertDialogTheme resolves to a non-zero
     * resource. A null lookup gives 0 and skips the second layer.
     */
    private static Context themedContext(Context context) {
        TypedValue typedValue = f.c.a.a.a.D(context, R.attr.materialAlertDialogTheme);
        int theme = typedValue == null ? 0 : typedValue.data;
        Context themedContext =
                MaterialThemeOverlay.wrap(
                        context,
                        null,
                        R.attr.alertDialogStyle,
                        R.style.Tools_MaterialAlertDialog_MaterialComponents);

        if (theme != 0) {
            themedContext = new ContextThemeWrapper(themedContext, theme);
        }

        return themedContext;
    }

    private static int dialogThemeResId(Context context) {
        TypedValue typedValue = f.c.a.a.a.D(context, R.attr.materialAlertDialogTheme);
        return typedValue == null ? 0 : typedValue.data;
    }

    public Drawable background;
    public final Rect insetPadding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView, LayoutParamsHolder.LAYOUT_PARAMS);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);

        View decorView = window.getDecorView();
        Drawable background = this.background;
        if (background instanceof MaterialShapeDrawable) {
            ((MaterialShapeDrawable) background).setElevation(e.h.j.d0.i_2.i(decorView));
        }
        // One Rect drives both the visible inset and the touch listener below, so changing
        // insetPadding moves both together.
        window.setBackgroundDrawable(new InsetDrawable(background, insetPadding.left, insetPadding.top, insetPadding.right, insetPadding.bottom));
        decorView.setOnTouchListener(new InsetDialogOnTouchListener(this, insetPadding));
    }

    public interface CheckedListener {
        /**
         * which is the checkbox's checked state at click time, not a button index.
         */
        void onChecked(CheckUpdateDialog dialog, View view, boolean which);
    }
}
