/*
 * Adapts an OkHttp call into an Observable that emits one Response and then completes, or signals
 * an error. Each subscription enqueues its own clone of the call with a CallObserver, which is
 * both the OkHttp callback and the subscriber's Disposable; the volatile cancelled flag set by
 * dispose is checked before every emission.
 */
package app.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class CallObservable extends Observable<Response> {
  public final Call call;

  @Override
  public void subscribeActual(Observer<? super Response> emitter) {
    // An OkHttp call runs only once, so cloning lets this observable be subscribed again.
    Call call = this.call.clone();
    CallObserver observer = new CallObserver(call, emitter);
    emitter.onSubscribe(observer);

    // No request is made when the subscriber disposed inside onSubscribe.
    if (!observer.cancelled) {
      call.enqueue(observer);
    }
  }

  public CallObservable(Call call) {
    this.call = call;
  }

  public static final class CallObserver
    implements Disposable, Callback {
    public final Call call;
    public final Observer<? super Response> emitter;

    public volatile boolean cancelled;
    public boolean responded = false;

    public CallObserver(Call call, Observer<? super Response> emitter) {
      this.call = call;
      this.emitter = emitter;
    }

    @Override
    public void dispose() {
      cancelled = true;
      call.cancel();
    }

    @Override
    public boolean isDisposed() {
      return cancelled;
    }

    @Override
    public void onResponse(Call call, Response response) {
      if (cancelled) return;

      try {
        emitter.onNext(response);

        if (!cancelled) {
          responded = true;
          emitter.onComplete();
        }
      } catch (Throwable t) {
        g.a.h.a.a.x0(t);
        // A throw from onNext goes to onError; one from onComplete, after responded is set, goes
        // to b0 instead.
        if (!responded) {
          if (!cancelled) {
            try {
              emitter.onError(t);
            } catch (Throwable inner) {
            }
          }
        } else {
          g.a.h.a.a.b0(t);
        }
      }
    }

    @Override
    public void onFailure(Call call, IOException e) {
      if (call.isCanceled())
        return;
      if (!cancelled) {
        try {
          emitter.onError(e);
        } catch (Throwable t) {
        }
      }
    }
  }
}
