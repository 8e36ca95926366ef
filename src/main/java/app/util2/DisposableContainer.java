package app.util2;

import g.a.l.g.l_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Holds disposables that are disposed together. After a() runs, anything added is disposed at once
 * instead of being stored.
 */
public final class DisposableContainer implements g.a.i.b, g.a.l.a.b {
    public volatile boolean disposed;
    public HashSet<g.a.i.b> disposables;

    @Override
    public boolean b(g.a.i.b disposable) {
        Objects.requireNonNull(disposable);
        if (!disposed) {
            synchronized (this) {
                // Checked again under the lock because another thread may have disposed the
                // container after the unlocked volatile read.
                if (!disposed) {
                    HashSet<g.a.i.b> set = disposables;
                    if (set != null && set.remove(disposable)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean e(g.a.i.b disposable) {
        Objects.requireNonNull(disposable);
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    HashSet<g.a.i.b> set = disposables;
                    if (set == null) {
                        set = new HashSet<>();
                        disposables = set;
                    }
                    set.add(disposable);
                    return true;
                }
            }
        }
        // The container is already disposed, so the argument is disposed here and is never held.
        disposable.a();
        return false;
    }

    @Override
    public void a() {
        if (!disposed) {
            HashSet<g.a.i.b> set;
            synchronized (this) {
                if (disposed) {
                    return;
                }
                disposed = true;
                set = disposables;
                disposables = null;
                // The set is detached before disposal, so re-entrant calls during disposal see no
                // set and do not touch it.
                disposeAll(set);
            }
        }
    }

    @Override
    public boolean c(g.a.i.b disposable) {
        // Disposes only an item that was actually removed; the argument must be an l_2.
        if (!b(disposable)) {
            return false;
        }
        ((l_2) disposable).a();
        return true;
    }

    @Override
    public boolean d() {
        return disposed;
    }

    /**
     * Same as a() but leaves the container live, so later adds are stored again.
     */
    public void clear() {
        if (!disposed) {
            HashSet<g.a.i.b> set;
            synchronized (this) {
                if (disposed) {
                    return;
                }

                set = disposables;
                disposables = null;
                disposeAll(set);
            }
        }
    }

    /**
     * Every member is disposed even if some throw. A single error is rethrown through g.a.l.h.a.a;
     * several are thrown together as one g.a.j.a.
     */
    public void disposeAll(HashSet<g.a.i.b> set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;
        for (g.a.i.b o : set) {
            try {
                o.a();
            } catch (Throwable ex) {
                g.a.h.a.a.x0(ex);
                if (errors == null) {
                    errors = new ArrayList<Throwable>();
                }
                errors.add(ex);
            }
        }
        if (errors != null) {
            if (errors.size() == 1) {
                throw g.a.l.h.a.a(errors.get(0));
            }
            throw new g.a.j.a(errors);
        }
    }

    /**
     * Detaches the set without disposing it, then spins until every detached member reports d()
     * true or the container is disposed. It always emits true and then completes.
     */
    public g.a.b<Boolean> clearAsync() {
        return g.a.b.i(new g.a.e_2<Boolean>() {
            @Override
            public void a(final g.a.f_2<? super Boolean> source) {
                if (!disposed) {
                    synchronized (DisposableContainer.class) {
                        if (!disposed) {
                            HashSet<g.a.i.b> set = disposables;
                            disposables = null;
                            if (set != null) {
                                Iterator<g.a.i.b> iterator;
                                // wait until every removed disposable reports itself disposed
                                for (int i = set.size(), loopCount = 0; loopCount < i && !disposed; ) {
                                    // Each pass recounts from zero. A member whose d() throws
                                    // counts as not yet disposed.
                                    for (loopCount = 0, iterator = set.iterator(); iterator.hasNext() && !disposed; ) {
                                        try {
                                            if (iterator.next().d()) {
                                                loopCount++;
                                            }
                                        } catch (Throwable ignored) {

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                source.e(true);
                source.b();
            }
        });
    }

}
