package app.ui;

import android.view.ViewGroup;

/**
 * Layout params shared by views built in code. Nothing may change them: every user gets the same
 * instance.
 */
public final class LayoutParamsHolder {

    /** Fills the parent. */
    public static final ViewGroup.LayoutParams CONTENT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /** Full width, own height: a progress bar. */
    public static final ViewGroup.LayoutParams PROGRESS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /** Full width, own height: the content view of a dialog. */
    public static final ViewGroup.LayoutParams LAYOUT_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
}
