/*
 * Maps a response to a ValueHolder holding the handler's parsed result; only the handler is kept,
 * and the requester argument is ignored.
 */
package app.net;

import app.util.holder.ValueHolder;

import java.io.IOException;

import k.g0;

import org.json.JSONException;

public class ResponseMapper implements g.a.k.d_2 {
	public final HttpRequester.ResponseHandler handler;

	public ResponseMapper(HttpRequester requester, HttpRequester.ResponseHandler handler) {
		this.handler = handler;
	}

	@Override
	public Object a(Object input) throws JSONException, IOException {
		g0 response = (g0) input;
		return new ValueHolder(handler.parse(response));
	}
}
