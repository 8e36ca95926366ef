/*
 * Resolves colour attributes against the context's theme each time resolveColor is called,
 * following references, and returns 0 when the theme leaves the attribute unset.
 */
package app.theme;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads colour attributes from the context's current theme, so a theme set after construction is
 * seen too.
 */
public class ColorResolver
{
    public final Context context;

    public ColorResolver (Context context)
    {
        this.context = context;
    }

    /**
     * The colour the theme gives attr, or 0 when the theme does not set it.
     */
    public int resolveColor (int attr)
    {
        TypedValue value = new TypedValue ();
        // With resolveRefs set to true, an attribute that points at a colour resource yields the
        // final colour in value.data.
        return this.context.getTheme ().resolveAttribute (attr, value, true) ? value.data : 0;
    }
}
