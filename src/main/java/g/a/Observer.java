/*
 * Receiver of a stream: disposable handle, values, then error or completion.
 */
package g.a;

public interface Observer<T> {
    void onSubscribe(g.a.i.b d);

    void onNext(T value);

    void onError(Throwable e);

    void onComplete();
}
