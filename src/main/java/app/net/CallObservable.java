package app.net;

import java.io.IOException;

import k.g0;

public class CallObservable extends g.a.b<g0> {
  public final k.f_2 call;

  @Override
  public void g(g.a.f_2<? super g0> emitter) {
    // Each subscription works on the result of this.call.b(), not on the stored field.
    k.f_2 call = this.call.b();
    CallObserver observer = new CallObserver(call, emitter);
    // The observer reaches the emitter before the call starts, so a cancel inside f() keeps the
    // call from starting.
    emitter.f(observer);

    if (!observer.cancelled) {
      call.i(observer);
    }
  }

  public CallObservable(k.f_2 call) {
    this.call = call;
  }

  public static final class CallObserver
    implements g.a.i.b, k.g_2 {
    public final k.f_2 call;
    public final g.a.f_2<? super g0> emitter;

    /**
     * volatile, because a() may run on a different thread from the callbacks.
     */
    public volatile boolean cancelled;
    public boolean responded = false;

    public CallObserver(k.f_2 call, g.a.f_2<? super g0> emitter) {
      this.call = call;
      this.emitter = emitter;
    }

    @Override
    public void a() {
      cancelled = true;
      call.cancel();
    }

    @Override
    public boolean d() {
      return cancelled;
    }

    @Override
    public void b(k.f_2 call, g0 response) {
      if (cancelled) return;

      try {
        emitter.e(response);

        // responded is set only after e() returns without a cancel. A later throwable therefore
        // goes to b0 rather than to the emitter's c().
        if (!cancelled) {
          responded = true;
          emitter.b();
        }
      } catch (Throwable t) {
        g.a.h.a.a.x0(t);
        if (!responded) {
          if (!cancelled) {
            try {
              emitter.c(t);
            } catch (Throwable inner) {
            }
          }
        } else {
          g.a.h.a.a.b0(t);
        }
      }
    }

    @Override
    public void c(k.f_2 call, IOException e) {
      // The cast requires every call passed in to be a k.l0.g.e_2, or a ClassCastException is
      // thrown.
      if (((k.l0.g.e_2) call).t)
        return;
      if (!cancelled) {
        try {
          // Any throwable from c() is swallowed.
          emitter.c(e);
        } catch (Throwable t) {
        }
      }
    }
  }
}
