package app.net;

import app.util.holder.ValueHolder;

import java.io.IOException;

import k.b0;
import k.c0;
import k.e0;
import k.g0;
import k.i0;

import org.json.JSONException;

/**
 * Wraps one client and one request. Every call is built fresh from these two fields, so changing
 * either only affects later calls.
 */
public class HttpRequester {
	public c0 client;
	public e0 request;

	static {
		b0 mediaType = b0.c;
		b0.a("text/plain");
		b0.a("application/json");
	}

	/**
	 * onSuccess and onError do nothing by default, so a subclass only has to supply parse.
	 */
	public static abstract class ResponseHandler<Result> {
		public abstract Result parse(g0 response) throws IOException, JSONException;
		public void onSuccess(Result result) throws IllegalAccessException {};
		public void onError(Throwable error) throws JSONException {};
	}

	public HttpRequester(c0 client, e0 request) {
		this.client = client;
		this.request = request;
	}

	/**
	 * Each invocation yields a new call object, so fetch and fetchOn never share one.
	 */
	public k.f_2 createCall() {
		return new k.l0.g.e_2(client, request, false);
	}

	public g0 executeSync() {
		return ((k.l0.g.e_2) createCall()).f();
	}

	/**
	 * onSuccess gets the parsed value unwrapped from its ValueHolder; onError gets the throwable
	 * passed to the second callback.
	 */
	public <Result> g.a.i.b fetch(final ResponseHandler<Result> handler) {
		CallObservable callObservable = new CallObservable(createCall());
		// parses the response and closes its body
		g.a.k.d_2 map = new g.a.k.d_2() {
			@Override
			public Object a(Object input) throws IOException, JSONException {
				g0 response = (g0) input;
				// parse runs before the body is closed so it can still read it.
				ValueHolder<Result> holder = new ValueHolder<>(handler.parse(response));
				i0 body = response.k;
				if (body != null) {
					body.close();
				}
				return holder;
			}
		};
		return new g.a.l.e.a.f_2<>(callObservable, map)
				.c(g.a.h.b.a.a()).f(new g.a.k.c() {
					@Override
					public void a(Object t) throws IllegalAccessException {
						handler.onSuccess(((ValueHolder<Result>) t).value);
					}
				}, new g.a.k.c() {
					@Override
					public void a(Object t) throws JSONException {
						handler.onError((Throwable) t);
						handler.getClass();
					}
				}, new g.a.k.a() {
					@Override
					public void run() {
						handler.getClass();
					}
				}, g.a.l.b.a.c);
	}

	// executes the call on the given scheduler
	public <Result> g.a.i.b fetchOn(g.a.g_2 onThread, final ResponseHandler<Result> handler) {
		g.a.d_2 onSubscribe = new g.a.d_2<ValueHolder<Result>>() {
			@Override
			public void a(final g.a.c<ValueHolder<Result>> emitter) {
				// A new call per subscription, so each subscription issues its own request.
				final k.f_2 call = HttpRequester.this.createCall();
				try {
					g.a.l.e.a.b.a emitterImpl = (g.a.l.e.a.b.a) emitter;
					// Returns before any request is made when d() is true; the same check guards
					// b() after the value is emitted.
					if (emitterImpl.d()) {
						return;
					}
					g0 response = ((k.l0.g.e_2) call).f();
					emitterImpl.e(new ValueHolder<>(handler.parse(response)));
					i0 body = response.k;
					if (body != null) {
						body.close();
					}
					if (!emitterImpl.d()) {
						emitterImpl.b();
					}
				} catch (Throwable error) {
					// When t is set on the call, the error is dropped without reaching the
					// emitter.
					if (((k.l0.g.e_2) call).t) {
						return;
					}
					g.a.l.e.a.b.a<ValueHolder<Result>> emitterImpl = (g.a.l.e.a.b.a) emitter;
					if (!emitterImpl.d()) {
						// Exceptions from c() are swallowed so this catch block itself never
						// throws.
						try {
							emitterImpl.c(error);
						} catch (Throwable ignored) {
						}
					}
				}
				// cancel() on this wrapper cancels the underlying call.
				g.a.k.b disposable = new g.a.k.b() {
					@Override
					public void cancel() {
						call.cancel();
					}
				};
				((g.a.l.e.a.b.a) emitter).f(disposable);
			}
		};
		return new g.a.l.e.a.b<>(onSubscribe)
				.h(onThread).c(g.a.h.b.a.a())
				.f(new g.a.k.c() {
					@Override
					public void a(Object t) throws IllegalAccessException {
						handler.onSuccess(((ValueHolder<Result>) t).value);
					}
				}, new g.a.k.c() {
					@Override
					public void a(Object t) throws JSONException {
						handler.onError((Throwable) t);
						handler.getClass();
					}
				}, new g.a.k.a() {
					@Override
					public void run() {
						handler.getClass();
					}
				}, g.a.l.b.a.c);
	}
}
