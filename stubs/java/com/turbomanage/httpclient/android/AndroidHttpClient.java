// Stand-in for turbomanage's AndroidHttpClient (the http-client-android artifact is not served): the served java AsyncHttpClient, each request run on a background thread and its callback called on the UI thread.
package com.turbomanage.httpclient.android;

import android.os.Handler;
import android.os.Looper;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;
import com.turbomanage.httpclient.BasicRequestHandler;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;

import java.io.IOException;

public class AndroidHttpClient extends AsyncHttpClient {

	static final AsyncRequestExecutorFactory EXECUTORS = new AsyncRequestExecutorFactory() {
		@Override
		public AsyncRequestExecutor getAsyncRequestExecutor(final AsyncHttpClient client, final AsyncCallback callback) {
			return new AsyncRequestExecutor() {
				@Override
				public void execute(final HttpRequest request) {
					final Handler ui = new Handler(Looper.getMainLooper());
					// Starts a new thread for each request, where the library's Android client
					// runs each request as an AsyncTask.
					new Thread() {
						@Override
						public void run() {
							HttpResponse response = null;
							Exception error = null;
							try {
								response = client.tryMany(request);
							} catch (Exception e) {
								error = e;
							}
							final HttpResponse res = response;
							final Exception err = response == null && error == null ? new IOException("no response from " + request.getPath()) : error;
							ui.post(new Runnable() {
								@Override
								public void run() {
									if (res != null) {
										callback.onComplete(res);
									} else {
										callback.onError(err);
									}
								}
							});
						}
					}.start();
				}
			};
		}
	};

	public AndroidHttpClient(String baseUrl) {
		super(EXECUTORS, baseUrl, new BasicRequestHandler() {});
	}
}
