/*
 * Posts a JSON body with Volley and turns the answer into an instance of clazz with Gson;
 * JsonRequest handles the body and listeners, so only response parsing is done here.
 */
package com.dorbedor.ads.send;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.Charset;

/**
 * Posts a JSON body and parses the JSON answer into clazz with Gson.
 */
public class GsonRequest<T> extends JsonRequest<T> {
    private final Gson gson = new Gson();
    private final Class<T> clazz;

    public GsonRequest(int method, String url, String body, Class<T> clazz,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
        this.clazz = clazz;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the bytes with the charset named in the Content-Type header, falling back to
            // JsonRequest's PROTOCOL_CHARSET when none is given.
            String json = new String(response.data,
                    Charset.forName(HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET)));
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonParseException e) {
            // Malformed JSON becomes a ParseError, which Volley hands to the error listener
            // instead of the success listener.
            return Response.error(new ParseError(e));
        }
    }
}
