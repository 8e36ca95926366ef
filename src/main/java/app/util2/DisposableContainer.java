/*
 * Holds a set of Disposables that can be disposed together, with the set created lazily on first
 * add. The volatile disposed flag lets each method skip the lock once disposed, and every change
 * to the set re-checks it under the instance lock. Disposal is final: afterwards add disposes
 * whatever it is given, while clear disposes the current items but leaves the container open for
 * more.
 */
package app.util2;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class DisposableContainer implements Disposable {
    public volatile boolean disposed;
    public HashSet<Disposable> disposables;

    /**
     * Takes the item out without disposing it; returns false when disposed, never added or already
     * removed.
     */
    public boolean delete(Disposable disposable) {
        Objects.requireNonNull(disposable);
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    HashSet<Disposable> set = disposables;
                    if (set != null && set.remove(disposable)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean add(Disposable disposable) {
        Objects.requireNonNull(disposable);
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    HashSet<Disposable> set = disposables;
                    if (set == null) {
                        set = new HashSet<>();
                        disposables = set;
                    }
                    set.add(disposable);
                    return true;
                }
            }
        }
        // Reached only once the container is disposed, so a late item is disposed at once instead
        // of being held.
        disposable.dispose();
        return false;
    }

    @Override
    public void dispose() {
        if (!disposed) {
            HashSet<Disposable> set;
            synchronized (this) {
                if (disposed) {
                    return;
                }
                // The flag is set and the set detached before disposing, so a throw from
                // disposeAll still leaves the container disposed and empty.
                disposed = true;
                set = disposables;
                disposables = null;
                disposeAll(set);
            }
        }
    }

    public boolean remove(Disposable disposable) {
        // Disposes only an item that was actually removed.
        if (!delete(disposable)) {
            return false;
        }
        disposable.dispose();
        return true;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    public void clear() {
        if (!disposed) {
            HashSet<Disposable> set;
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
     * Disposes every item even when some throw; a single error is rethrown through
     * Exceptions.propagate and two or more are wrapped in a CompositeException. In dispose and
     * clear this runs inside the lock, so the throw reaches their caller.
     */
    public void disposeAll(HashSet<Disposable> set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;
        for (Disposable o : set) {
            try {
                o.dispose();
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
                throw io.reactivex.exceptions.Exceptions.propagate(errors.get(0));
            }
            throw new io.reactivex.exceptions.CompositeException(errors);
        }
    }

    /**
     * Emits true once the detached items all report disposed, then completes; nothing here
     * disposes them, so the wait relies on others doing so. When the container is already disposed
     * or empty it emits true straight away.
     */
    public io.reactivex.Observable<Boolean> clearAsync() {
        return io.reactivex.Observable.unsafeCreate(new io.reactivex.ObservableSource<Boolean>() {
            @Override
            public void subscribe(final io.reactivex.Observer<? super Boolean> observer) {
                if (!disposed) {
                    HashSet<Disposable> set = null;
                    // Detached under the instance lock, as add, delete and dispose change the set;
                    // the wait below holds no lock, so they go on meanwhile.
                    synchronized (DisposableContainer.this) {
                        if (!disposed) {
                            set = disposables;
                            disposables = null;
                        }
                    }
                    if (set != null) {
                        Iterator<Disposable> iterator;
                        // wait until every removed disposable reports itself disposed
                        for (int i = set.size(), loopCount = 0; loopCount < i && !disposed; ) {
                            for (loopCount = 0, iterator = set.iterator(); iterator.hasNext() && !disposed; ) {
                                try {
                                    if (iterator.next().isDisposed()) {
                                        loopCount++;
                                    }
                                } catch (Throwable ignored) {

                                }
                            }
                        }
                    }
                }
                observer.onNext(true);
                observer.onComplete();
            }
        });
    }

}
