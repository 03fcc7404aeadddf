/*
 * Issues asynchronous HTTP GET requests with OkHttp and hands each outcome to an OnTransportLoaded
 * listener. Each result is tagged with the identifier fixed at construction, so every request from
 * one instance reports the same identifier.
 */
package com.talnotro.kulhydrat.transport;

import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PSTransport {

    private OnTransportLoaded mOnTransportLoaded;

    private OkHttpClient mClient;
    private String mIdentifier;
    public PSTransport(OnTransportLoaded onTransportLoaded, String identifier) {
        mIdentifier = identifier;
        mClient = new OkHttpClient();
        // The client is limited to HTTP/1.1, with 10 seconds each to connect or write and 30
        // seconds to read.
        List<Protocol> protocols = Collections.singletonList(Protocol.HTTP_1_1);
        mClient.setProtocols(protocols);
        mOnTransportLoaded = onTransportLoaded;
        mClient.setConnectTimeout(10, TimeUnit.SECONDS);
        mClient.setWriteTimeout(10, TimeUnit.SECONDS);
        mClient.setReadTimeout(30, TimeUnit.SECONDS);
    }

    public void getRequestFromUrl(String url) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        // enqueue runs the call on OkHttp's background threads, so both callbacks below run off
        // the main thread.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("PSTransport", "Failure in CallBack, request : " + request.toString() + "\n Exception : " + e.getMessage());
                mOnTransportLoaded.onTransportLoadFailed(new Throwable(e.getLocalizedMessage()), mIdentifier );

            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    InputStream str = response.body().byteStream();
                    // The body is passed as an open, unread stream with the raw status code, so a
                    // 404 or 500 also goes to onTransportLoadSuccess.
                    mOnTransportLoaded.onTransportLoadSuccess(str,mIdentifier, response.code()); // loaded

                } catch (IOException e) {
                    // If getting the body stream fails, neither listener method is called.
                    e.printStackTrace();
                }
            }
        });
    }

}
