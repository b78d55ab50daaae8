package d.a;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps ROOT as null in the thread local, so a thread that never attached reports ROOT.
 */
final class ContextStorageOverride extends Context2.Storage {
  private static final Logger logger = Logger.getLogger(ContextStorageOverride.class.getName());
  static final ThreadLocal<Context2> contextHolder = new ThreadLocal<>();

  @Override
  public Context2 current() {
    Context2 stored = contextHolder.get();
    Context2 result = stored;
    if (stored == null) {
      result = Context2.ROOT;
    }

    return result;
  }

  @Override
  public void detach(Context2 toDetach, Context2 toRestore) {
    // A mismatch is only logged. The restore still happens.
    if (this.current() != toDetach) {
      logger.log(Level.SEVERE, "Context was not attached when detaching", new Throwable().fillInStackTrace());
    }

    // ROOT is kept as null in the thread local
    ThreadLocal<Context2> holder;
    if (toRestore != Context2.ROOT) {
      holder = contextHolder;
    } else {
      holder = contextHolder;
      toRestore = null;
    }

    holder.set(toRestore);
  }

  @Override
  public Context2 attach(Context2 toAttach) {
    // Returns the previous context so the caller can pass it to detach.
    Context2 previous = this.current();
    contextHolder.set(toAttach);
    return previous;
  }
}
