package app.storage.compat;

public final class IoUtils {
  public static final int defaultFlag = 0;
  private static final String line_separator = System.getProperty("line.separator");

  /**
   * Null is accepted, and dispose() runs only while isDisposed() returns false.
   */
  public static void dispose(io.reactivex.disposables.Disposable disposable) {
    if (disposable != null && !disposable.isDisposed()) {
      disposable.dispose();
    }
  }
}
