/*
 * Keeps the current gRPC Context for each thread in a ThreadLocal, so attaching and detaching on
 * one thread leaves other threads untouched.
 */
package d.a;

import io.grpc.Context;

import java.util.logging.Level;
import java.util.logging.Logger;

final class ContextStorageOverride extends Context.Storage {
  private static final Logger logger = Logger.getLogger(ContextStorageOverride.class.getName());
  static final ThreadLocal<Context> contextHolder = new ThreadLocal<>();

  @Override
  public Context current() {
    // An empty slot means ROOT, which matches how detach stores ROOT as null.
    Context stored = contextHolder.get();
    if (stored == null) {
      return Context.ROOT;
    }

    return stored;
  }

  @Override
  public void detach(Context toDetach, Context toRestore) {
    // A mismatch is only logged; the restore below still happens.
    if (this.current() != toDetach) {
      logger.log(Level.SEVERE, "Context was not attached when detaching", new Throwable().fillInStackTrace());
    }

    // ROOT is kept as null in the thread local
    if (toRestore != Context.ROOT) {
      contextHolder.set(toRestore);
    } else {
      contextHolder.set(null);
    }
  }

  @Override
  public Context doAttach(Context toAttach) {
    Context previous = this.current();
    contextHolder.set(toAttach);
    // The previous context is returned so the caller can later pass it to detach as toRestore.
    return previous;
  }
}
