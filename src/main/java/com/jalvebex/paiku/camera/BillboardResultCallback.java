/*
 * Matches every reply against the activity's pendingRequestId and resets it to -1 once handled, so
 * replies to old ids are dropped. On success the XML becomes BillboardNode objects first, and the
 * shared list is touched only after rc is known to be 0. Any other rc sends the reply through
 * onError, which parses the body again to choose the toast.
 */
package com.jalvebex.paiku.camera;

import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.content.BillboardNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The reply to MusicBillboardActivity's billboard request: its BillboardList.BillboardInfo rows
 * (one map or a list) replace the billboard's rows and the load-more footer goes. A failure
 * toasts (code 39: not logged in) and also drops the footer. Replies to other requests are
 * ignored.
 */
class BillboardResultCallback extends HttpHandler
{
	private final MusicBillboardActivity activity;

	BillboardResultCallback(MusicBillboardActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onSuccess(HttpResponse response)
	{
		if (response.requestId != activity.pendingRequestId) return;

		int code = -1;
		// Collected separately so that a failed parse or a bad rc leaves the shown rows unchanged.
		ArrayList billboards = new ArrayList();
		try
		{
			HashMap responseMap = XMLReader.parseToHashMap(response.getResponseString());
			code = PaikuServerApi.getResponseCode(responseMap);
			Object list = XMLReader.retrieveXMLMapForPath(responseMap, "response.BillboardList");
			if (list instanceof HashMap)
			{
				Object info = ((HashMap) list).get("BillboardInfo");
				if (info instanceof ArrayList)
				{
					for (Object item : (ArrayList) info)
					{
						// Entries that are not maps are skipped.
						if (item instanceof HashMap)
						{
							billboards.add(new BillboardNode((HashMap) item));
						}
					}
				}
				else if (info instanceof HashMap)
				{
					billboards.add(new BillboardNode((HashMap) info));
				}
			}
		}
		catch (XmlPullParserException e) {}
		catch (IOException e) {}

		if (code != 0)
		{
			// onError sees the same requestId, so its guard passes and it toasts and removes the
			// footer.
			onError(response);
			return;
		}
		// Clearing and then adding keeps the same list object, which MusicListAdapter reads
		// through activity.billboardItems.
		activity.billboardItems.clear();
		activity.billboardItems.addAll(billboards);
		activity.removeLoadMore();
		activity.adapter.notifyDataSetChanged();
		activity.pendingRequestId = -1;
	}

	@Override
	public void onError(HttpResponse response)
	{
		if (response.requestId != activity.pendingRequestId) return;

		int code = -1;
		try
		{
			code = PaikuServerApi.getResponseCode(XMLReader.parseToHashMap(response.getResponseString()));
		}
		catch (XmlPullParserException e) {}
		catch (IOException e) {}
		// Every other code, including -1 from a body that will not parse, gets the network error
		// toast.
		if (code == 39)
		{
			PaikuUtils.Toast(activity, R.string.str_no_login, Toast.LENGTH_SHORT);
		}
		else
		{
			PaikuUtils.Toast(activity, R.string.toast_network_error, Toast.LENGTH_SHORT);
		}
		activity.removeLoadMore();
		activity.pendingRequestId = -1;
	}

	@Override
	public void onCancel(HttpResponse response)
	{
		// A cancel clears the pending id without a toast or any footer change.
		activity.pendingRequestId = -1;
	}

	@Override
	public void onStart(HttpResponse response)
	{
	}

	@Override
	public void onRetry(HttpResponse response)
	{
	}
}
