/*
 * Stand-in written for this project: replaces HttpClient of the com.cr_wd.android.network HTTP
 * library, which no package registry serves. Only the members the app calls are here.
 *
 * Asynchronous HTTP over java.net.HttpURLConnection. get/post return a request id at once (unique
 * in the process, starting at 1) and run the request on a worker thread; the handler's callbacks
 * carry that id and arrive on the main thread. GET sends the params URL-encoded in the query
 * string; POST sends them as application/x-www-form-urlencoded, or as multipart/form-data when a
 * stream param was put. A 2xx status gives onSuccess with the body; any other status gives
 * onError with the error body; an IOException gives onError with a null body.
 */
package com.cr_wd.android.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpClient
{
	public enum Method
	{
		GET, POST
	}

	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	private static final AtomicInteger sNextId = new AtomicInteger(1);
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory()
	{
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "HttpClient-" + mCount.getAndIncrement());
			t.setDaemon(true);
			return t;
		}
	});

	public HttpClient()
	{
	}

	public int get(String url, HttpParams params, HttpHandler handler)
	{
		return request(Method.GET, url, params, handler);
	}

	public int post(String url, HttpParams params, HttpHandler handler)
	{
		return request(Method.POST, url, params, handler);
	}

	private int request(Method method, String url, HttpParams params, HttpHandler handler)
	{
		if (params == null)
		{
			params = new HttpParams();
		}
		Request request = new Request(sNextId.getAndIncrement(), method, url, params, handler);
		if (handler != null)
		{
			handler.register(request);
		}
		sExecutor.execute(request);
		return request.id;
	}

	/** One request; run on a worker thread. */
	static class Request implements Runnable
	{
		final int id;
		private final Method mMethod;
		private final String mUrl;
		private final List<Map.Entry<String, String>> mTextParams;
		private final List<Map.Entry<String, HttpParams.FileParam>> mFileParams;
		private final HttpHandler mHandler;
		private volatile boolean mCancelled = false;
		private volatile HttpURLConnection mConnection;

		Request(int id, Method method, String url, HttpParams params, HttpHandler handler)
		{
			this.id = id;
			mMethod = method;
			mUrl = url;
			mTextParams = params.textParams();
			mFileParams = params.fileParams();
			mHandler = handler;
		}

		/** Stops the request; called on the main thread by the handler. */
		void cancel()
		{
			mCancelled = true;
			final HttpURLConnection conn = mConnection;
			if (conn != null)
			{
				sExecutor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						conn.disconnect();
					}
				});
			}
		}

		private void send(int what, String body)
		{
			if (mHandler != null && !mCancelled)
			{
				mHandler.obtainMessage(what, id, 0, new HttpResponse(id, body)).sendToTarget();
			}
		}

		@Override
		public void run()
		{
			send(HttpHandler.MSG_START, null);
			HttpURLConnection conn = null;
			try
			{
				if (mCancelled)
				{
					return;
				}
				String url = mUrl;
				String query = HttpParams.encode(mTextParams);
				if (mMethod == Method.GET && query.length() > 0)
				{
					url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
				}
				conn = (HttpURLConnection) new URL(url).openConnection();
				mConnection = conn;
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setUseCaches(false);
				if (mMethod == Method.POST)
				{
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					if (mFileParams.isEmpty())
					{
						byte[] body = query.getBytes("UTF-8");
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						conn.setFixedLengthStreamingMode(body.length);
						OutputStream out = conn.getOutputStream();
						out.write(body);
						out.close();
					}
					else
					{
						String boundary = "----HttpClient" + UUID.randomUUID().toString().replace("-", "");
						conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
						OutputStream out = conn.getOutputStream();
						writeMultipart(out, boundary);
						out.close();
					}
				}
				int status = conn.getResponseCode();
				if (status >= 200 && status < 300)
				{
					send(HttpHandler.MSG_SUCCESS, readBody(conn.getInputStream(), conn.getContentType()));
				}
				else
				{
					send(HttpHandler.MSG_ERROR, readBody(conn.getErrorStream(), conn.getContentType()));
				}
			}
			catch (IOException e)
			{
				send(HttpHandler.MSG_ERROR, null);
			}
			catch (RuntimeException e)
			{
				// e.g. a null or malformed url
				send(HttpHandler.MSG_ERROR, null);
			}
			finally
			{
				closeStreams();
				if (conn != null)
				{
					conn.disconnect();
				}
			}
		}

		private void writeMultipart(OutputStream out, String boundary) throws IOException
		{
			for (Map.Entry<String, String> e : mTextParams)
			{
				out.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + quote(e.getKey()) + "\"\r\n"
						+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
				out.write(e.getValue().getBytes("UTF-8"));
				out.write("\r\n".getBytes("UTF-8"));
			}
			for (Map.Entry<String, HttpParams.FileParam> e : mFileParams)
			{
				HttpParams.FileParam file = e.getValue();
				String fileName = file.fileName != null ? file.fileName : e.getKey();
				String type = URLConnection.guessContentTypeFromName(fileName);
				if (type == null)
				{
					type = "application/octet-stream";
				}
				out.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + quote(e.getKey()) + "\"; filename=\"" + quote(fileName) + "\"\r\n"
						+ "Content-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
				byte[] buf = new byte[8192];
				int n;
				while ((n = file.stream.read(buf)) != -1)
				{
					out.write(buf, 0, n);
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		}

		private static String quote(String s)
		{
			return s.replace("\"", "%22").replace("\r", "").replace("\n", "");
		}

		private void closeStreams()
		{
			for (Map.Entry<String, HttpParams.FileParam> e : mFileParams)
			{
				try
				{
					e.getValue().stream.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}

		private static String readBody(InputStream in, String contentType) throws IOException
		{
			if (in == null)
			{
				return null;
			}
			String charset = "UTF-8";
			if (contentType != null)
			{
				for (String part : contentType.split(";"))
				{
					part = part.trim();
					if (part.regionMatches(true, 0, "charset=", 0, 8))
					{
						charset = part.substring(8).replace("\"", "").trim();
					}
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try
			{
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
				{
					bytes.write(buf, 0, n);
				}
			}
			finally
			{
				in.close();
			}
			try
			{
				return bytes.toString(charset);
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				return bytes.toString("UTF-8");
			}
		}
	}
}
