/*
 * Public entry points for cancellation that delegate to the package-private ChildCancelImpl.
 */
package app.cancel;

import context.ContextHolder;

import java.util.concurrent.CancellationException;

public final class CancelUtil {

  public static final void cancelChild(ContextHolder context, CancellationException exception) {
    ChildCancelImpl.cancelChild(context, exception);
  }

  /**
   * Bit 0 of defaultsMask replaces the exception with null; the last argument is ignored.
   */
  public static void cancelChildDefault(ContextHolder context, CancellationException exception, int defaultsMask, Object unused)
  {
    ChildCancelImpl.cancelChildDefault(context, exception, defaultsMask, unused);
  }
}
