/*
 * Finds the CancelHandler in a context and passes it the cancellation; a context without one is
 * left untouched.
 */
package app.cancel;

import context.ContextHolder;

import java.util.concurrent.CancellationException;

final class ChildCancelImpl {

  public static final void cancelChild(ContextHolder context, CancellationException exception) {
    CancelHandler handler = context.get(CancelHandler.INSTANCE);
    if (handler != null) {
      handler.onCancel(exception);
    }
  }

  /**
   * With mask 1 the handler receives null instead of the given exception; mask 0 passes it
   * through.
   */
  public static void cancelChildDefault(ContextHolder context, CancellationException exception, int defaultsMask, Object unused) {
    // bit 0 set means the exception argument was omitted
    if ((defaultsMask & 1) != 0) {
      exception = null;
    }

    CancelUtil.cancelChild(context, exception);
  }
}
