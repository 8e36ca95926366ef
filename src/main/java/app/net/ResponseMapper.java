package app.net;

import app.util.holder.ValueHolder;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;

/**
 * Wraps whatever the handler parses in a ValueHolder; unlike the mapper in fetch, it never closes
 * the response body.
 */
public class ResponseMapper implements io.reactivex.functions.Function {
	public final HttpRequester.ResponseHandler handler;

	public ResponseMapper(HttpRequester requester, HttpRequester.ResponseHandler handler) {
		this.handler = handler;
	}

	@Override
	public Object apply(Object input) throws JSONException, IOException {
		Response response = (Response) input;
		return new ValueHolder(handler.parse(response));
	}
}
