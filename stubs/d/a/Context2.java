// Stand-in for the outside context-storage base class that d.a.ContextStorageOverride extends (no
// served package matches it): the ROOT context and the pluggable Storage.
package d.a;

public class Context2 {
    public static final Context2 ROOT = new Context2();

    public Context2() {
    }

    public abstract static class Storage {
        // The context of the calling thread.
        public abstract Context2 current();

        // Ends toDetach's scope and makes toRestore current again.
        public abstract void detach(Context2 toDetach, Context2 toRestore);

        // Makes toAttach current and returns the context it replaced.
        public abstract Context2 attach(Context2 toAttach);
    }
}
