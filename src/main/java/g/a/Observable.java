package g.a;

import g.a.l.e.a.h_2;

import java.util.Objects;

public abstract class Observable<T> implements e_2<T> {
    /**
     * Wrap {@link e_2} into a {@link Observable}.
     * @param <T> value type
     * @param source {@link e_2}, could not be an {@link Observable}.
     */
    public static <T> Observable<T> unsafeCreate(e_2<T> source) {
        // An Observable passed here would be wrapped needlessly, so it is rejected.
        if (source instanceof Observable) {
            throw new IllegalArgumentException("unsafeCreate(Observable) should be upgraded");
        }
        return new g.a.l.e.a.d_2<T>(source);
    }

    @Override
    public final void subscribe(Observer<? super T> observer) {
        Objects.requireNonNull(observer, "observer is null");
        try {
            subscribeActual(observer);
        } catch (NullPointerException e) {
            throw e;
        } catch (Throwable e) {
            // Any other failure is handed to x0 and b0 first, then rethrown wrapped with the cause
            // attached.
            g.a.h.a.a.x0(e);
            g.a.h.a.a.b0(e);
            // Only NullPointerException is allowed to leave subscribe; the real error is kept as
            // the cause.
            NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            npe.initCause(e);
            throw npe;
        }
    }

    /**
     * @param predicate rule.
     * @return new {@link Observable}
     */
    public final Observable<T> filter(g.a.k.e_2<? super T> predicate) {
        return new g.a.l.e.a.c<T>(this, predicate);
    }

    /**
     * @param scheduler scheduler for the new observable.
     * @return new {@link Observable} using the default buffer size.
     */
    public final Observable<T> c(g_2 scheduler) {
        int bufferSize = a.a;
        Objects.requireNonNull(scheduler, "scheduler is null");
        // The default size from a.a is checked on every call; zero or negative fails before any
        // operator is built.
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("bufferSize > 0 required but it was " + bufferSize);
        }
        return new g.a.l.e.a.g_2<>(this, scheduler, false, bufferSize);
    }

    /**
     * @param onNext actions for each upstream item.
     * @param onError actions when upstream throws.
     * @param onComplete actions when upstream completed.
     * @param onSubscribe actions when downstream subscribes
     * @return {@link g.a.i.b} to allow disposing the upstream.
     */
    @SuppressWarnings("unchecked")
    public final g.a.i.b subscribe(g.a.k.c<? super T> onNext, g.a.k.c<? super Throwable> onError,
                                   g.a.k.a onComplete, g.a.k.c<? super g.a.i.b> onSubscribe) {
        Objects.requireNonNull(onNext, "onNext is null");
        Objects.requireNonNull(onError, "onError is null");
        Objects.requireNonNull(onComplete, "onComplete is null");
        Objects.requireNonNull(onSubscribe, "onSubscribe is null");

        // One object serves as both the observer and the returned disposable.
        g.a.l.d.c<T> observer = new g.a.l.d.c<>(onNext, onError, onComplete, onSubscribe);
        subscribe(observer);
        return observer;
    }

    /**
     * @param scheduler target scheduler.
     * @return new {@link Observable}.
     */
    public final Observable<T> h(g_2 scheduler) {
        Objects.requireNonNull(scheduler, "scheduler is null");
        return new h_2<>(this, scheduler);
    }

    /**
     * Subscribes with the default callbacks.
     * @return {@link g.a.i.b} to allow disposing the upstream.
     */
    public final g.a.i.b subscribe() {
        // Default callbacks from g.a.l.b.a; c is used for both onNext and onSubscribe.
        return subscribe(g.a.l.b.a.c, g.a.l.b.a.d, g.a.l.b.a.b, g.a.l.b.a.c);
    }

    /**
     * Subscribe a simple observer to process the event.
     * @param onNext actions for each upstream item.
     * @return {@link g.a.i.b} to allow disposing the upstream.
     */
    public final g.a.i.b subscribe(g.a.k.c<? super T> onNext) {
        return subscribe(onNext, g.a.l.b.a.d, g.a.l.b.a.b, g.a.l.b.a.c);
    }

    /**
     * Subscribe to the upstream source.
     * @param observer the downstream
     */
    public abstract void subscribeActual(Observer<? super T> observer);
}
