/*
 * Stand-in written for this project: replaces HttpResponse of the com.cr_wd.android.network HTTP
 * library, which no package registry serves. Only the members the app calls are here.
 *
 * What a handler callback receives: the id that HttpClient.get/post returned for the request,
 * and the response body as text.
 */
package com.cr_wd.android.network;

public class HttpResponse
{
	/** The id returned by HttpClient.get/post for this request. */
	public int requestId;

	private final String mResponseString;

	HttpResponse(int requestId, String responseString)
	{
		this.requestId = requestId;
		mResponseString = responseString;
	}

	/**
	 * The response body: the server's text on success and on an HTTP error status (null when the
	 * error reply has no body); null on a network error, at onStart and at onCancel.
	 */
	public String getResponseString()
	{
		return mResponseString;
	}
}
