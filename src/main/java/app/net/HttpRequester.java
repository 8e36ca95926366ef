/*
 * Runs one OkHttp request, held together with its client, either synchronously or as an RxJava
 * stream. In the stream, a ResponseHandler parses the response and its onSuccess or onError runs
 * on the Android main thread. Parsing happens before observeOn, on the thread the call completes
 * on, and the response body is closed afterwards whether or not parse throws. Parsed results
 * travel wrapped in ValueHolder, which lets a null result pass through RxJava 2, which rejects
 * null items.
 */
package app.net;

import app.util.holder.ValueHolder;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import org.json.JSONException;

public class HttpRequester {
	public OkHttpClient client;
	public Request request;

	static {
		MediaType.get("text/plain");
		MediaType.get("application/json");
	}

	/**
	 * Callbacks for one request: parse turns the response into a result, then onSuccess or onError
	 * is called on the main thread; both callbacks do nothing unless overridden.
	 */
	public static abstract class ResponseHandler<Result> {
		public abstract Result parse(Response response) throws IOException, JSONException;
		public void onSuccess(Result result) throws IllegalAccessException {};
		public void onError(Throwable error) throws JSONException {};
	}

	public HttpRequester(OkHttpClient client, Request request) {
		this.client = client;
		this.request = request;
	}

	/**
	 * Builds a fresh Call on every use, since an OkHttp Call can be executed only once; each
	 * fetch, fetchOn or executeSync gets its own.
	 */
	public Call createCall() {
		return client.newCall(request);
	}

	/**
	 * Blocks the calling thread; the caller owns the returned response and must close it.
	 */
	public Response executeSync() throws IOException {
		return createCall().execute();
	}

	public <Result> Disposable fetch(final ResponseHandler<Result> handler) {
		CallObservable callObservable = new CallObservable(createCall());
		// parses the response and closes its body
		Function map = new Function() {
			@Override
			public Object apply(Object input) throws IOException, JSONException {
				Response response = (Response) input;
				try {
					ValueHolder<Result> holder = new ValueHolder<>(handler.parse(response));
					return holder;
				} finally {
					ResponseBody body = response.body();
					if (body != null) {
						body.close();
					}
				}
			}
		};
		// Exceptions thrown by parse inside map reach the error consumer just as network failures
		// do.
		return callObservable.map(map)
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
					@Override
					public void accept(Object t) throws IllegalAccessException {
						handler.onSuccess(((ValueHolder<Result>) t).value);
					}
				}, new Consumer() {
					@Override
					public void accept(Object t) throws JSONException {
						handler.onError((Throwable) t);
						handler.getClass();
					}
				}, new Action() {
					@Override
					public void run() {
						handler.getClass();
					}
				});
	}

	// executes the call on the given scheduler
	public <Result> Disposable fetchOn(Scheduler onThread, final ResponseHandler<Result> handler) {
		g.a.d_2 onSubscribe = new g.a.d_2<ValueHolder<Result>>() {
			@Override
			public void subscribe(final ObservableEmitter<ValueHolder<Result>> emitter) {
				final Call call = HttpRequester.this.createCall();
				Cancellable cancellable = new Cancellable() {
					@Override
					public void cancel() {
						call.cancel();
					}
				};
				// Disposing the returned Disposable cancels the in-flight call through this
				// cancellable.
				emitter.setCancellable(cancellable);
				try {
					// Skips the network entirely when disposal came before the work started on
					// onThread.
					if (emitter.isDisposed()) {
						return;
					}
					Response response = call.execute();
					// The body is closed even when parse throws.
					try {
						emitter.onNext(new ValueHolder<>(handler.parse(response)));
					} finally {
						ResponseBody body = response.body();
						if (body != null) {
							body.close();
						}
					}
					if (!emitter.isDisposed()) {
						emitter.onComplete();
					}
				} catch (Throwable error) {
					// A cancelled call fails because of the disposal itself, so that error is
					// dropped rather than reported.
					if (call.isCanceled()) {
						return;
					}
					if (!emitter.isDisposed()) {
						try {
							// An exception thrown while delivering the error is swallowed so it
							// does not escape this subscribe callback.
							emitter.onError(error);
						} catch (Throwable ignored) {
						}
					}
				}
			}
		};
		return Observable.create(onSubscribe)
				.subscribeOn(onThread).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer() {
					@Override
					public void accept(Object t) throws IllegalAccessException {
						handler.onSuccess(((ValueHolder<Result>) t).value);
					}
				}, new Consumer() {
					@Override
					public void accept(Object t) throws JSONException {
						handler.onError((Throwable) t);
						handler.getClass();
					}
				}, new Action() {
					@Override
					public void run() {
						handler.getClass();
					}
				});
	}
}
