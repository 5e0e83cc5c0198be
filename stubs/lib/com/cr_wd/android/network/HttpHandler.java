/*
 * Stand-in written for this project: replaces HttpHandler of the com.cr_wd.android.network HTTP
 * library, which no package registry serves. Only the members the app calls are here.
 *
 * Receives the callbacks of the requests it was passed to, always on the main thread: onStart
 * when the request begins, then exactly one of onSuccess (2xx status), onError (other status or
 * network failure) or onCancel. It is an android.os.Handler on the main looper; a message with
 * what == 3 and arg1 == a request id cancels that request (onCancel, no later callback for it).
 * onRetry is never called: the client makes a single attempt.
 */
package com.cr_wd.android.network;

import java.util.HashMap;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class HttpHandler extends Handler
{
	static final int MSG_START = 0;
	static final int MSG_SUCCESS = 1;
	static final int MSG_ERROR = 2;
	static final int MSG_CANCEL = 3;

	/** Requests of this handler that have not ended yet, by id. */
	private final HashMap<Integer, HttpClient.Request> mRequests = new HashMap<Integer, HttpClient.Request>();

	public HttpHandler()
	{
		super(Looper.getMainLooper());
	}

	public abstract void onStart(HttpResponse response);

	public abstract void onSuccess(HttpResponse response);

	public abstract void onError(HttpResponse response);

	public abstract void onCancel(HttpResponse response);

	public abstract void onRetry(HttpResponse response);

	synchronized void register(HttpClient.Request request)
	{
		mRequests.put(request.id, request);
	}

	private synchronized boolean isRunning(int id)
	{
		return mRequests.containsKey(id);
	}

	private synchronized HttpClient.Request end(int id)
	{
		return mRequests.remove(id);
	}

	@Override
	public void handleMessage(Message msg)
	{
		HttpResponse response;
		if (msg.obj instanceof HttpResponse)
		{
			response = (HttpResponse) msg.obj;
		}
		else
		{
			response = new HttpResponse(msg.arg1, null);
		}
		switch (msg.what)
		{
		case MSG_START:
			if (isRunning(msg.arg1))
			{
				onStart(response);
			}
			break;
		case MSG_SUCCESS:
			if (end(msg.arg1) != null)
			{
				onSuccess(response);
			}
			break;
		case MSG_ERROR:
			if (end(msg.arg1) != null)
			{
				onError(response);
			}
			break;
		case MSG_CANCEL:
			HttpClient.Request request = end(msg.arg1);
			if (request != null)
			{
				request.cancel();
				onCancel(response);
			}
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
