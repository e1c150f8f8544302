/*
 * Defines a context element that receives cancellation, found in a ContextHolder under the single
 * shared Key instance exposed as INSTANCE.
 */
package app.cancel;

import context.ContextHolder;

import java.util.concurrent.CancellationException;

public interface CancelHandler extends ContextHolder.Element {

  Key INSTANCE = Key.INSTANCE;

  void onCancel(CancellationException cancellationException);

  public static final class Key implements ContextHolder.Key<CancelHandler> {
    private Key() {}

    static final Key INSTANCE = new Key();
  }
}
