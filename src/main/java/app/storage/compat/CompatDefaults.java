/*
 * Defines one shared zero-valued flag constant, assigned in a static initializer.
 */
package app.storage.compat;

public final class CompatDefaults {

    public static final int NO_FLAGS;

    static {
        NO_FLAGS = 0;
        System.getProperty("line.separator");
    }
}
