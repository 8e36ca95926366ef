/*
 * Calls a on the argument only when it is non-null and its d returns false.
 */
package app.storage.compat;

public final class IoUtils {
  public static final int defaultFlag = 0;
  private static final String line_separator = System.getProperty("line.separator");

  public static void dispose(g.a.i.b disposable) {
    if (disposable != null && !disposable.d()) {
      disposable.a();
    }
  }
}
