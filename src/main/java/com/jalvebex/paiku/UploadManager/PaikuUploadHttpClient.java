/*
 * Sends upload requests for a recording to the Paiku server through one shared AsyncHttpClient.
 * getUploadStat and uploadItem build their own parameters, then pass through requestHttpGET or
 * requestHttpPost to requestHttp, which adds common fields, signs them and starts the asynchronous
 * call, returning its RequestHandle; results reach the caller's TextHttpResponseHandler.
 * uploadItem reads one fragment of the file from a given offset and describes it in headers: block
 * CRC32, file key and retransmission flag, plus a whole-file CRC32 on a fragment starting at 0 and
 * Block-Merge on the fragment that reaches the end of the file.
 */
package com.jalvebex.paiku.UploadManager;

import android.webkit.MimeTypeMap;

import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.PhInfo;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.usermanger.UserManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class PaikuUploadHttpClient {

	private static final String TAG = PaikuUploadHttpClient.class.getSimpleName();
	private static PaikuUploadHttpClient sInstance;
	private AsyncHttpClient mHttpClient;

	/**
	 * The first call creates the instance and its client with a 30-second timeout; later calls
	 * return that same object.
	 */
	public static PaikuUploadHttpClient getInstance() {
		if (sInstance == null) {
			sInstance = new PaikuUploadHttpClient();
			sInstance.mHttpClient = new AsyncHttpClient();
			sInstance.mHttpClient.setTimeout(30*1000);
		}
		return sInstance;
	}

	/**
	 * 取得本段的上传统计信息
	 * 
	 * @param aNode
	 *            : 需要上传的节点
	 * @param uploadHttpHandler
	 *            : 回调函数
	 */
	public RequestHandle getUploadStat(PaikuNode aNode,
			TextHttpResponseHandler uploadHttpHandler) {
		// Returns null without sending when the node has no paikuURL; the file_key sent is derived
		// from that URL.
		RequestHandle rHandle = null;
		if (aNode.paikuURL != null) {
			RequestParams params = new RequestParams();
			params.put("method", "upload.stat");
			params.put("file_key",
					PaikuServerApi.getFileKey(aNode.paikuURL));
			rHandle = requestHttpGET(params, uploadHttpHandler);
		} else {
			PaikuLog.e(TAG, "upload file unavailable");
		}
		return rHandle;
	}

	/**
	 * 发送 GET 请求
	 * 
	 * @param httpHandler
	 *            :回调函数
	 */
	private RequestHandle requestHttpGET(RequestParams httpParams,
			TextHttpResponseHandler httpHandler) {
		return requestHttp("GET", httpParams, null, httpHandler);
	}

	/**
	 * 发送 POST 请求
	 * 
	 * @param httpHandler
	 *            :回调函数
	 */
	private RequestHandle requestHttpPost(RequestParams httpParams,
			Header[] httpHeaders, TextHttpResponseHandler httpHandler) {
		return requestHttp("POST", httpParams, httpHeaders, httpHandler);
	}

	/**
	 * http请求(get和post都由它处理)
	 * 
	 * @param httpHandler
	 *            :回调函数
	 */
	private RequestHandle requestHttp(final String methodName,
			RequestParams httpParams, Header[] httpHeaders,
			TextHttpResponseHandler httpHandler) {

		// A null parameter set is replaced so the common fields below can always be added.
		if (httpParams == null) {
			httpParams = new RequestParams();
		}

		httpParams.put("os", Integer.toString(1));
		httpParams.put("apksource", PhInfo.getInstance()
				.getApkSource());
		httpParams.put("appkey", "YOUR_APP_KEY");

		// 取得token
		String tokenStr = "YOUR_DEFAULT_TOKEN";
		if (UserManager.Instance().getToken() != null) {
			tokenStr = UserManager.Instance().getToken();
		}
		// The token and every other field must already be present when appsig is computed next,
		// because the signature is taken over the full parameter set.
		httpParams.put("token", tokenStr);

		// 计算appsig
		httpParams.put("appsig",
				PaikuServerApi.getAppsig(httpParams));

		PaikuLog.d(TAG, "Upload request URL: \n"
				+ PaikuServerApi.PAIKU_SERVER);

		RequestHandle reqHandle = null;
		// Only the exact string "POST" selects post, with the given headers and a null content
		// type; any other method name is sent as GET.
		if (methodName.equals("POST")) {
			reqHandle = mHttpClient.post(PaikuApplication.getContext(),
					PaikuServerApi.PAIKU_SERVER, httpHeaders, httpParams, null, httpHandler);
		}else{
			reqHandle = mHttpClient.get(PaikuApplication.getContext(),
					PaikuServerApi.PAIKU_SERVER, httpHeaders, httpParams, httpHandler);
		}
		
		return reqHandle;
	}

	/**
	 * 上传文件的一段数据
	 * 
	 * @param aOpt
	 *            : 上传操作(节点, 文件, 起始位置)
	 * @param uploadHttpHandler
	 *            : 回调函数
	 */
	public RequestHandle uploadItem(UploadOperation aOpt,
			TextHttpResponseHandler uploadHttpHandler) {
		PaikuNode aNode = aOpt.mPaikuNode;
		File file = aOpt.mFile;
		int rangeLocation = aOpt.mRangeLocation;
		// With no paikuURL and a non-null handler, the handler receives onFailure and null is
		// returned.
		if (aNode.paikuURL == null) {
			PaikuLog.e(TAG, "upload file unavailable");
			if (uploadHttpHandler != null) {
				uploadHttpHandler.onFailure("paikuURL null", null);
				return null;
			}
		}

		// 配置http参数
		RequestParams params = new RequestParams();
		params.put("method", "upload.uploaditem");

		// start upload item when no range is requested
		if (rangeLocation == 0) {
			// These metadata fields go only into a request whose offset, as passed in, is 0.
			params.put("duration", Long.toString(aNode.paikuDuration));
			params.put("width", Integer.toString(aNode.paikuWidth));
			params.put("height", Integer.toString(aNode.paikuHeight));
			if (aNode.paikuTitle != null && aNode.paikuTitle.length() > 0) {
				params.put("description", aNode.paikuTitle);
			}

			if (aNode.paikuTakenTime > 0) {
				params.put("take_time", Long.toString(aNode.paikuTakenTime));
			}

			// Coordinates are held scaled by 1e6 and sent with six decimals in Locale.US so the
			// separator is a dot; for example 39904200 becomes "39.904200". paikuGisX is sent as
			// latitude and paikuGisY as longitude.
			if ((aNode.paikuGisX > 0) || ((aNode.paikuGisY > 0))) {
				double dX = aNode.paikuGisX / 1e6;
				double dY = aNode.paikuGisY / 1e6;
				params.put("latitude", String.format(Locale.US, "%.6f", dX));
				params.put("longitude", String.format(Locale.US, "%.6f", dY));
			}

			params.put("lens", Integer.toString(aNode.paikuShotMode));
			if (aNode.paikuShotMode == 4 && aNode.paikuMusicID > 0) {
				params.put("song_id", Long.toString(aNode.paikuMusicID));
			}
			if (aNode.paikuTag != null && aNode.paikuTag.length() > 0) {
				params.put("tags", aNode.paikuTag);
			}

			if (aNode.paikuCustomTags != null
					&& aNode.paikuCustomTags.length() > 0) {
				params.put("customs", aNode.paikuCustomTags);
			}

			if (aNode.paikuActID > 0) {
				params.put("act_id", Long.toString(aNode.paikuActID));
			}
		}

		// A recording no longer on the phone has nothing to send.
		if (file == null) {
			return null;
		}

		boolean retrans = false;

		// 起始位置超过文件长度时,从头重新上传
		if (rangeLocation > file.length()) {
			rangeLocation = 0;
			// This flag makes the File-Retrans header 1 for this request.
			retrans = true;
		}

		RequestHandle rHandle = null;
		// With no network, or when the fragment cannot be read, nothing is sent and null is returned.
		if (PaikuUtils.isNetworkAvailable()) {

			int fragmentSize;
			if (PaikuUtils.isWifiAvailable()) {
				fragmentSize = 0x1000 * 0x100; // 1MB
			} else {
				fragmentSize = 51200; // 50KB
			}

			// The last fragment is shortened to what remains: a 120000-byte file on mobile at
			// offset 102400 would need 153600 bytes, so 17600 are read.
			if (rangeLocation + fragmentSize > file.length()) {
				fragmentSize = (int) (file.length() - rangeLocation);
			}

			// The MIME type comes from the URL's extension and is null when MimeTypeMap does not
			// know that extension.
			String fileExtension = MimeTypeMap
					.getFileExtensionFromUrl(aNode.paikuURL);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String mimeTypeFromExtension = mime
					.getMimeTypeFromExtension(fileExtension);

			byte[] buffer = new byte[fragmentSize];
			// 上传数据
			try { // 1. fill the memory with data according to the range
				FileInputStream fin = new FileInputStream(file);
				// Bytes from rangeLocation onward, up to fragmentSize of them, are copied into
				// buffer, which becomes the input_file part.
				fin.skip(rangeLocation);
				fin.read(buffer, 0, fragmentSize);
				fin.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			params.put("input_file", new ByteArrayInputStream(buffer),
					aNode.paikuURL, mimeTypeFromExtension);

			// 2. calculate block checksum according the data in memeory
			CRC32 crc = new CRC32();
			// The CRC32 covers the whole buffer, exactly fragmentSize bytes, and is sent in
			// decimal as the Block-Checksum header.
			crc.update(buffer);
			long bcs = crc.getValue();

			List<Header> headers = new ArrayList<Header>();
			headers.add(new BasicHeader("File-Key", PaikuServerApi.getFileKey(aNode.paikuURL)));
			headers.add(new BasicHeader("Block-Checksum", Long
					.toString(bcs)));
			headers.add(new BasicHeader("File-Retrans", Integer
					.toString((retrans) ? 1 : 0)));
			// Tested after any reset, so a retransmission from 0 also carries the thumbnail and
			// File-Checksum, while the metadata above depended on the offset as passed in.
			if (rangeLocation == 0) { // for initial request, some other
										// information is required didn't get
										// from paikuNode
				// input preview images
				if (aNode.paikuArtURL != null) {
					FileInputStream in;
					try {
						in = new FileInputStream(aNode.paikuArtURL);
						// A missing thumbnail file is logged and the upload goes on without it.
						params.put("input_thumb", in);
					} catch (FileNotFoundException e) {
						PaikuLog.e(TAG, e.getLocalizedMessage());
					}

				}

				// add file checksum, only for initial request
				crc.reset();
				FileInputStream in;
				try {
					in = new FileInputStream(file);
					// The CRC32 reset above is fed the whole file in 0x10000-byte (64 KiB) reads
					// to produce the File-Checksum value.
					byte[] dta = new byte[0x10000];
					int read;
					while (true) {
						read = in.read(dta);
						if (read == -1)
							break;
						crc.update(dta, 0, read);
					}
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				long fcs = crc.getValue();

				headers
						.add(new BasicHeader("File-Checksum", Long
								.toString(fcs)));
			}

			// Continuing the example, 102400 + 17600 equals the 120000-byte length, so this
			// fragment gets Block-Merge.
			if (rangeLocation + fragmentSize == file.length()) { // the last
																	// section
																	// reached,
																	// add
																	// "Block-Merge"
				// in Header
				headers.add(new BasicHeader("Block-Merge", "1"));
			}

			PaikuLog.d(TAG,String.format("start upload item from: %d, length: %d;\nRequestHeaders: %s\nURL: %s",
									rangeLocation, fragmentSize,
									headers.toString(), params.toString()));

			// Returns the handle of the POST, or null when no network is available.
			rHandle = requestHttpPost(params,
					headers.toArray(new Header[headers.size()]),
					uploadHttpHandler);
		}

		return rHandle;

	}
}
