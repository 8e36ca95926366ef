package g.a;

import io.reactivex.Observer;

import java.util.Objects;

public abstract class Observable<T> implements io.reactivex.ObservableSource<T> {
    /**
     * Wrap {@link e_2} into a {@link Observable}.
     * @param <T> value type
     * @param source {@link e_2}, could not be an {@link Observable}.
     */
    public static <T> io.reactivex.Observable<T> unsafeCreate(io.reactivex.ObservableSource<T> source) {
        // An Observable passed here would be wrapped needlessly, so it is rejected.
        if (source instanceof Observable) {
            throw new IllegalArgumentException("unsafeCreate(Observable) should be upgraded");
        }
        return io.reactivex.Observable.unsafeCreate(source);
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
    public final io.reactivex.Observable<T> filter(io.reactivex.functions.Predicate<? super T> predicate) {
        return io.reactivex.Observable.wrap(this).filter(predicate);
    }

    /**
     * @param scheduler scheduler for the new observable.
     * @return new {@link Observable} using the default buffer size.
     */
    public final io.reactivex.Observable<T> c(io.reactivex.Scheduler scheduler) {
        int bufferSize = io.reactivex.Observable.bufferSize();
        Objects.requireNonNull(scheduler, "scheduler is null");
        // The default size from a.a is checked on every call; zero or negative fails before any
        // operator is built.
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("bufferSize > 0 required but it was " + bufferSize);
        }
        return io.reactivex.Observable.wrap(this).observeOn(scheduler, false, bufferSize);
    }

    /**
     * @param onNext actions for each upstream item.
     * @param onError actions when upstream throws.
     * @param onComplete actions when upstream completed.
     * @param onSubscribe actions when downstream subscribes
     * @return {@link g.a.i.b} to allow disposing the upstream.
     */
    @SuppressWarnings("unchecked")
    public final io.reactivex.disposables.Disposable subscribe(io.reactivex.functions.Consumer<? super T> onNext, io.reactivex.functions.Consumer<? super Throwable> onError,
                                   io.reactivex.functions.Action onComplete, io.reactivex.functions.Consumer<? super io.reactivex.disposables.Disposable> onSubscribe) {
        Objects.requireNonNull(onNext, "onNext is null");
        Objects.requireNonNull(onError, "onError is null");
        Objects.requireNonNull(onComplete, "onComplete is null");
        Objects.requireNonNull(onSubscribe, "onSubscribe is null");

        // One object serves as both the observer and the returned disposable.
        return io.reactivex.Observable.wrap(this).subscribe(onNext, onError, onComplete, onSubscribe);
    }

    /**
     * @param scheduler target scheduler.
     * @return new {@link Observable}.
     */
    public final io.reactivex.Observable<T> h(io.reactivex.Scheduler scheduler) {
        Objects.requireNonNull(scheduler, "scheduler is null");
        return io.reactivex.Observable.wrap(this).subscribeOn(scheduler);
    }

    /**
     * Subscribes with the default callbacks.
     * @return {@link g.a.i.b} to allow disposing the upstream.
     */
    public final io.reactivex.disposables.Disposable subscribe() {
        // Default callbacks from g.a.l.b.a; c is used for both onNext and onSubscribe.
        return io.reactivex.Observable.wrap(this).subscribe();
    }

    /**
     * Subscribe a simple observer to process the event.
     * @param onNext actions for each upstream item.
     * @return {@link g.a.i.b} to allow disposing the upstream.
     */
    public final io.reactivex.disposables.Disposable subscribe(io.reactivex.functions.Consumer<? super T> onNext) {
        return io.reactivex.Observable.wrap(this).subscribe(onNext);
    }

    /**
     * Subscribe to the upstream source.
     * @param observer the downstream
     */
    public abstract void subscribeActual(Observer<? super T> observer);
}
