/*
 * Shows a share panel sliding up over a dimmed background and sends one item to WeChat chat,
 * WeChat moments, Qzone or Sina Weibo. onCreate reads the item id, title, art path and optional
 * share and thumbnail URLs from the intent extras, and asks the server for missing URLs and, for
 * type 0 items, a missing title. The Qzone and WeChat buttons share at once when a share URL is
 * known; otherwise they store the target in shareMode and start a URL request whose reply, handled
 * in requestCallback, performs the pending share. Request ids of -1 mark no request in flight,
 * WeChat and Qzone outcomes are reported to the server, and each successful share broadcasts an
 * update and finishes the activity.
 */
package com.jalvebex.paiku.share;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.BaseActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.usermanger.LoginActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class ShareActivity extends BaseActivity 
{
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_share);
        
        // Stays 0 unless the caller sets it; only 4 changes behaviour in the switch below, and any
        // other value shows the panel.
        int preselectedShare = 0;
        
		// Without extras the item id stays 0 and the title stays empty, so both server requests
		// below are sent for item 0.
		Bundle extras = getIntent().getExtras();
		if (extras!=null)
		{
			paikuId = extras.getLong("com.jalvebex.paiku.paikuId");
			shareTitle = extras.getString("com.jalvebex.paiku.paikuTitle");
			artPath = extras.getString("com.jalvebex.paiku.paikuArt");
			// Defaults to 0, and only type 0 makes onCreate fetch a missing title.
			itemType = extras.getInt("com.jalvebex.paiku.paikuitemtype", 0);
			
			// Both URLs default to null, and either one missing triggers the startup URL request
			// below.
			shareUrl = extras.getString("com.jalvebex.paiku.shareurl", null);
			thumbUrl = extras.getString("com.jalvebex.paiku.thumburl", null);

			preselectedShare = extras.getInt("com.jalvebex.paiku.preselectedshare", 0);
		}
		
        dimBackground = findViewById(R.id.view_dim_background);
        
        translucentView = (RelativeLayout) findViewById(R.id.share_translucent);
        
        titleView = (TextView) findViewById(R.id.share_title);
        titleView.setText(getString(R.string.str_fmt_share_to, getString(R.string.social_platform)));
        
        contentView = (RelativeLayout) findViewById(R.id.share_content);
        
    	qqZoneLayout = (LinearLayout) findViewById(R.id.share_qq_zone_lay);
    	sinaLayout = (LinearLayout) findViewById(R.id.share_sina_lay);
	
        qqZoneButton = (ImageButton) findViewById(R.id.share_qq_zone);
        sinaButton = (ImageButton) findViewById(R.id.share_sina);
        goodFriendButton = (ImageButton) findViewById(R.id.share_good_friend);
        friendCircleButton = (ImageButton) findViewById(R.id.share_friend_circle);
        cancelButton = (ImageButton) findViewById(R.id.share_cancel_button);
        
        qqZoneButton.setOnClickListener(clickListener);
        sinaButton.setOnClickListener(clickListener);
        goodFriendButton.setOnClickListener(clickListener);
        friendCircleButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        
        
		// The WeChat API is registered here and unregistered in onDestroy; shareToWeChat uses it
		// to check the installed client and to send.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		
		// The request is sent when either URL is missing, so a known share URL with no thumbnail
		// still triggers it. Its id stays in urlRequestId until the reply, which keeps button taps
		// from starting a second URL request meanwhile.
		if(shareUrl==null || shareUrl.trim().length()<=0
		|| thumbUrl==null || thumbUrl.trim().length()<=0){
	        urlRequestId = PaikuServerClient.Instance().getShareUrl(paikuId, itemType, requestCallback);
		}
        
        // The reply overwrites shareTitle in the infoRequestId branch of requestCallback.
        if(shareTitle==null || shareTitle.length() <= 0){
        	if(itemType == 0){
	        	infoRequestId = PaikuServerClient.Instance().getItemInfo(paikuId, 0, 0 , requestCallback);
        	}
        }
        
        // Moves the panel up from one full panel height below its place to its final position in
        // 200 ms; fill-after keeps it at the end position.
        slideInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideInAnimation.setDuration(200);
        slideInAnimation.setInterpolator(new DecelerateInterpolator());
        slideInAnimation.setFillAfter(true);
        contentView.startAnimation(slideInAnimation);
        
        // Reverse of the slide-in, moving the panel down by its own height; it is started by the
        // cancel button and by onBackPressed.
        slideOutAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        slideOutAnimation.setDuration(200);
        slideOutAnimation.setFillAfter(true);
        // Closing with the panel shown runs through this animation, and the activity finishes only
        // when it ends.
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				finish();				
			}
		});
        
        // Fades the dim background in over the same 200 ms so it appears together with the panel.
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        aa.setDuration(200);
        aa.setFillAfter(true);
        
        dimBackground.startAnimation(aa);
        
        // Preselected share 4 hides the panel and asks directly. Confirming behaves like tapping
        // the Qzone button, except that while the startup URL request is in flight the share is
        // kept pending for its reply instead of being dropped.
        switch(preselectedShare){
        case 4:
        {
        	contentView.setVisibility(View.GONE);
        	
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(R.string.paiku_item_publish_success);
            // The message is formatted with whatever shareTitle holds now, before any pending
            // title request has replied.
            builder.setMessage(builder.getContext().getString(R.string.confirm_to_share_to_qzone, shareTitle));

            builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) 
                {
                	if(shareUrl==null || shareUrl.length() <= 0)
                		shareMode = 5263;
                	qqZoneButton.performClick();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) 
                {
                	// Declining closes at once; the panel is hidden, so no slide-out is run.
                	finish();
                }
            });            
            builder.show();
        	
        	break;
        }
        default:
        	contentView.setVisibility(View.VISIBLE);
        	break;
        }
    }

    /**
     * The Qzone and both WeChat buttons follow one rule: with a known share URL they share at
     * once; with none and no URL request in flight they record the target in shareMode (5263
     * Qzone, 0 chat, 1 moments) and request the URL, and the reply performs the share. A tap made
     * while a URL request is already in flight changes nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) 
		{
			if(v.getId() == R.id.share_qq_zone){
		        if(shareUrl!=null && shareUrl.length() > 0)
		        	shareToQzone(shareUrl, thumbUrl, shareTitle, null);
		        else if(urlRequestId < 0){
		        	urlRequestId = -1;

		        	shareMode = 5263;
		        	
			        urlRequestId = PaikuServerClient.Instance().getShareUrl(paikuId, itemType, requestCallback);
		        }
			}
			else if(v.getId() == R.id.share_sina){
				// Sina sharing goes through the server in showSinaShareDialog, so it does not wait
				// for a share URL.
				showSinaShareDialog();
			}
			else if(v.getId() == R.id.share_good_friend){
		        if(shareUrl!=null && shareUrl.length() > 0)
		        	shareToWeChat(shareUrl, thumbUrl, null, shareTitle, null, false);
		        else if(urlRequestId < 0){
		        	urlRequestId = -1;

		        	shareMode = 0;
		        	
			        urlRequestId = PaikuServerClient.Instance().getShareUrl(paikuId, itemType, requestCallback);
		        }
			}
			else if(v.getId() == R.id.share_friend_circle){
		        if(shareUrl!=null && shareUrl.length() > 0)
		        	shareToWeChat(shareUrl, thumbUrl, null, shareTitle, null, true);
		        else if(urlRequestId < 0){
		        	urlRequestId = -1;
		        	
		        	shareMode = 1;
		        	
			        urlRequestId = PaikuServerClient.Instance().getShareUrl(paikuId, itemType, requestCallback);
		        }
			}
			else if(v.getId() == R.id.share_cancel_button){
				// Same close sequence as onBackPressed: slide the panel out and fade the
				// background; the slide-out listener then finishes the activity.
				contentView.startAnimation(slideOutAnimation);
		        
		        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
		        aa.setDuration(200);
		        aa.setFillAfter(true);
		        
		        dimBackground.startAnimation(aa);
			}
		}
    };
    
    /**
     * Sends a web-page message to WeChat chat, or to moments when isFriendCircle is set, with an
     * optional thumbnail scaled to fit 150 by 150. Nothing happens when shareUrl is null. A
     * thumbBmp passed in is used directly; otherwise one is loaded from disk. An accepted send is
     * reported, broadcast and closes the activity; a refused send is only reported as failed and
     * the activity stays open.
     */
    final void shareToWeChat(String shareUrl, String imageUrl, Bitmap thumbBmp, String shareTitle, String desp, boolean isFriendCircle){
    	boolean sendResult = false;
    	if(shareUrl != null){
			if(!wxApi.isWXAppInstalled()){
				PaikuUtils.Toast(ShareActivity.this, R.string.weixin_not_installed, Toast.LENGTH_SHORT);
			}
			else{
				int mode = SendMessageToWX.Req.WXSceneSession;
				if(isFriendCircle){
					// sharing to moments needs a newer WeChat client
					if(wxApi.getWXAppSupportAPI() > 0x21020001){
						// If the version check fails, mode stays WXSceneSession and the message is
						// still sent with that mode after the toast.
						mode = SendMessageToWX.Req.WXSceneTimeline;
					}else{
						PaikuUtils.Toast(ShareActivity.this, R.string.weixin_update_version, Toast.LENGTH_SHORT);
					}
					
				}
				
				// Runs only when imageUrl is set, yet tries artPath from the extras first, then
				// the art path derived from imageUrl, then its not-resized variant. The first file
				// that exists is decoded; decodeFile yields null for an undecodable file, which
				// leaves the message without a thumbnail.
				if(thumbBmp == null && imageUrl != null){
					File artFile = null;
					
					String path = null;
					if(artPath != null){
						path = artPath;
						artFile = new File(artPath);
					}
					
					if(artFile != null && artFile.exists()){
						thumbBmp = BitmapFactory.decodeFile(path);
					}else{
						path = PaikuUtils.getPaikuArtPath(imageUrl);
						artFile = new File(path);
						if(artFile.exists())
							thumbBmp = BitmapFactory.decodeFile(path);
						else{
							path = PaikuUtils.getPaikuArtPathNoResize(imageUrl);
							artFile = new File(path);
							if(artFile.exists()) 
								thumbBmp = BitmapFactory.decodeFile(path);
						}
					}
				}
				
				// Fits a 150 by 150 box keeping the aspect ratio: 600x400 gives 150x100, 300x900
				// gives 50x150, and a square gives 150x150.
				if(thumbBmp != null){
					int width = thumbBmp.getWidth();
					int height = thumbBmp.getHeight();
					int newWidth = 150;
					int newHeight = 150;
					if(width > height){
						newHeight = (int)((float)newHeight * height / width);
					}else if(width < height){
						newWidth = (int)((float)newWidth * width / height);
					}
					
					Bitmap scaleBmp = Bitmap.createScaledBitmap(thumbBmp, newWidth, newHeight, true);
					// the source comes back unchanged when it already has the target size
					if(scaleBmp != thumbBmp)
						thumbBmp.recycle();
					thumbBmp = scaleBmp;
				}
				
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = shareUrl;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = shareTitle;
				msg.description = desp;
				msg.setThumbImage(thumbBmp);
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.message = msg;
				req.scene = mode;
				sendResult = wxApi.sendReq(req);
				if(sendResult){
					// The second argument is 1 for moments and 2 for chat, the third is 0 for an
					// accepted send and 1 for a refused one.
					PaikuServerClient.Instance().reportShareResult(paikuId, isFriendCircle ? 1 : 2, 0, null);
					sendShareBroadcast();
					finish();
				}else{
					PaikuServerClient.Instance().reportShareResult(paikuId, isFriendCircle ? 1 : 2, 1, null);
				}
				PaikuLog.i("ShareActivity", "share2WeChat sendResult="+sendResult);
			}
    	}
    }
    
    /**
     * Opens the Tencent Qzone share with the title, summary, target URL and a one-entry image
     * list, which holds null when no thumbnail URL is known. The listener reports the outcome
     * under platform value 4 with status 0 complete, 1 error or 2 cancel; every outcome finishes
     * the activity and only completion broadcasts the update.
     */
    final void shareToQzone(String shareUrl, String imageUrl, String shareTitle, String desp){
    	int shareType = 1;
		
		Bundle params = new Bundle();
	    params.putInt("req_type", shareType);
	    params.putString("title", shareTitle);
	    params.putString("summary", desp);
	    params.putString("targetUrl", shareUrl);
	    
	    ArrayList<String> thumbUrls = new ArrayList<String>();
	    thumbUrls.add(imageUrl);
	    params.putStringArrayList("imageUrl", thumbUrls);
	    
	    Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		
		IUiListener listener = new IUiListener() {
			
			@Override
			public void onError(UiError e) 
			{
				PaikuLog.e("ShareActivity", "Share 2 Qzone onError: "+e.errorMessage);

				PaikuServerClient.Instance().reportShareResult(paikuId, 4, 1, null);
				String msg = getString(R.string.str_share_failed);
				// Error code -6 gets the install-QQ hint appended; both branches show a long
				// toast.
				if(e.errorCode == -6){
					msg += "\n"+getString(R.string.str_please_install_qq);
					PaikuUtils.Toast(ShareActivity.this, msg, Toast.LENGTH_LONG);
				}else
					PaikuUtils.Toast(ShareActivity.this, msg, Toast.LENGTH_LONG);
				
				finish();
			}
			
			@Override
			public void onCancel() 
			{
				PaikuLog.i("ShareActivity", "Share 2 Qzone onCancel");
				PaikuServerClient.Instance().reportShareResult(paikuId, 4, 2, null);
				finish();
			}
			
			@Override
			public void onComplete(Object obj) 
			{
				PaikuLog.i("ShareActivity", "Share 2 Qzone onComplete: "+obj.toString());
				PaikuServerClient.Instance().reportShareResult(paikuId, 4, 0, null);
				sendShareBroadcast();
				finish();
			}
		};
		
		tencent.shareToQzone(this, params, listener);
    }
    
	/**
	 * Handles replies to the three requests this activity makes, telling them apart by comparing
	 * request.requestId with infoRequestId, shareRequestId and urlRequestId. Each branch resets
	 * its id to -1 first so a later tap can start a new request. A reply whose id matches none of
	 * them is ignored.
	 */
	HttpHandler requestCallback = new HttpHandler() {
		@Override
		public void onSuccess(HttpResponse request) {
			PaikuLog.d("ShareActivity", "share onSuccess");
			if (request.requestId == infoRequestId){//item info
				infoRequestId = -1;
				// Starts at -1 so a parse exception, which is swallowed below, still reaches
				// onError at the rc check after the try.
				int rc = -1;
				PaikuNode item = null;
				try {
					HashMap<String, Object> map = XMLReader.parseToHashMap(request
							.getResponseString());
					// 错误判断
					rc = PaikuServerApi.getResponseCode(map);
					if (rc != 0){
						// onError then shows the network toast and clears any pending shareMode.
						onError(request);
						return;
					}
					map = (HashMap<String, Object>) map.get("response");
					Object obj = map.get("ItemInfo");
					item = null;
					if (obj instanceof HashMap<?, ?>) {
						item = new PaikuNode((HashMap<String, Object>) obj);
					}
				} catch (XmlPullParserException e) {
				} catch (IOException e) {
				}

				if (rc != 0)
					onError(request);
				else{
					// The title changes only when the reply holds an ItemInfo map; otherwise the
					// current title is kept.
					if (item != null) {
						shareTitle = item.paikuTitle;
					}
				}
			}else if (request.requestId == shareRequestId){
				shareRequestId = -1;
				int rc = -1;
				try {
					HashMap<String, Object> map = XMLReader.parseToHashMap(request
							.getResponseString());
					// 错误判断
					rc = PaikuServerApi.getResponseCode(map);

					// rc 0 means the server finished the Sina share, so the activity closes.
					if (rc == 0) {
						PaikuUtils.Toast(ShareActivity.this, R.string.str_share_success,
								Toast.LENGTH_SHORT);
						sendShareBroadcast();
						finish();
					}
					else if(rc == 6101 || rc == 6106 || 
							rc == 6124 || rc == 6127 || 
							rc == 6129){
						// The codes tested above are handled as an expired social login: the
						// login-required flag is stored and a dialog offers LoginActivity, while
						// this activity stays open so the share can be retried after logging in.
						PaikuPreference.writeLoginRequired(true);
						PaikuLog.e("ShareActivity", "share paiku RC: "+rc);
						
		                AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
		                builder.setTitle(getString(R.string.str_share_failed));
		                builder.setMessage(getString(R.string.str_sns_auth_expired));
		                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) 
		                    {
		                    	ShareActivity.this.startActivity(new Intent(ShareActivity.this, LoginActivity.class));
		                    }
		                });
		                builder.setNegativeButton(R.string.cancel, null);
		                builder.show();
					}
					else{
						// Any other code shows the failure text, followed on a new line by the
						// server's response.msg when it is not blank.
						String strServerMsg = (String) XMLReader.retrieveXMLMapForPath(
								map, "response.msg");
						String errMsg = null;
						if (strServerMsg == null || strServerMsg.trim().length() == 0) {
							errMsg = getString(R.string.str_share_failed);
						} 
						else
							errMsg = getString(R.string.str_share_failed) + "\n" +strServerMsg ;
						PaikuUtils.Toast(ShareActivity.this, errMsg,
								Toast.LENGTH_LONG);
					}
				} catch (XmlPullParserException e1) {
					e1.printStackTrace();
					onError(request);
				} catch (IOException e1) {
					e1.printStackTrace();
					onError(request);
				}

			} else if (request.requestId == urlRequestId) {
				urlRequestId = -1;
				// This local shadows the field; the field is written through ShareActivity.this so
				// later taps see the fetched URL.
				String shareUrl = null;
				int rc = -1;
				try {
					HashMap<String, Object> map = XMLReader.parseToHashMap(request.getResponseString());
					// 错误判断
					rc = PaikuServerApi.getResponseCode(map);
					// A failed URL reply shows the server message or a generic error and drops the
					// pending share.
					if (rc != 0) {
						String strServerMsg = (String) XMLReader.retrieveXMLMapForPath(
								map, "response.msg");
						String errMsg = null;
						if (strServerMsg == null || strServerMsg.trim().length() == 0) {
							errMsg = getString(R.string.get_url_error);
						} 
						else
							errMsg = strServerMsg;
						PaikuUtils.Toast(ShareActivity.this, errMsg,
								Toast.LENGTH_SHORT);
						shareMode = -1;
					}else{
						map = (HashMap<String, Object>) map.get("response");
						Object obj = map.get("ShareInfo");
						if (obj instanceof HashMap<?, ?>) {
							Object objShareUrl = ((HashMap<String, Object>)obj).get("share_url");
							Object objThumbUrl = ((HashMap<String, Object>)obj).get("share_thumb");
							// Fields are overwritten only by values present in the reply, so a
							// missing share_thumb keeps the thumbnail URL from the extras.
							if(objShareUrl != null){
								shareUrl = objShareUrl.toString();
								ShareActivity.this.shareUrl = shareUrl;
							}
							
							if(objThumbUrl != null){
								ShareActivity.this.thumbUrl = objThumbUrl.toString();
							}
							
				        	// Carries out the target stored by a tap or the preselected dialog:
				        	// 5263 goes to Qzone, 1 to moments and any other value to chat. For
				        	// example, a moments tap stored 1, so this calls shareToWeChat with
				        	// isFriendCircle true. When the reply gives no URL an error toast is
				        	// shown instead.
				        	if(shareMode > -1){
				        		boolean isFriendCircle = false;
				        		if(shareMode == 1)
				        			isFriendCircle = true;
				        		
				        		shareUrl = ShareActivity.this.shareUrl;
				        		
				            	if(shareUrl!=null && shareUrl.length() > 0){
				                	if(shareMode == 5263){
				                		shareToQzone(ShareActivity.this.shareUrl, 
				                				ShareActivity.this.thumbUrl, shareTitle, null);
				                	}
				                	else
				                		shareToWeChat(ShareActivity.this.shareUrl, 
				                				ShareActivity.this.thumbUrl, null, shareTitle, null, isFriendCircle);
				            	}
				            	else
				            		PaikuUtils.Toast(ShareActivity.this, R.string.get_url_error, Toast.LENGTH_SHORT);

				                // Clearing it stops a later URL reply from repeating this share.
				                shareMode = -1;
				        	}
						}
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					onError(request);
				} catch (IOException e) {
					e.printStackTrace();
					onError(request);
				}
			}
		}

		@Override
		public void onRetry(HttpResponse request) {

		}

		@Override
		public void onError(HttpResponse request) {
			// Any failed request drops the pending share, and only the id of the failing request
			// is reset so its button can try again.
			shareMode = -1;
			PaikuUtils.Toast(ShareActivity.this, getString(R.string.str_share_failed)
					+ "\n" + getString(R.string.toast_network_error),
					Toast.LENGTH_SHORT);
			if (request.requestId == infoRequestId)
				infoRequestId = -1;
			else if (request.requestId == shareRequestId)
				shareRequestId = -1;
			else if (request.requestId == urlRequestId)
				urlRequestId = -1;
		}

		@Override
		public void onCancel(HttpResponse request) {
		}

		@Override
		public void onStart(HttpResponse request) {
		}
	};
	
    /**
     * Asks for an optional message of up to 80 characters and sends the share request to the
     * server with the stored Sina token and user id; the outcome arrives in the shareRequestId
     * branch of requestCallback. While a share request is in flight, confirming again sends
     * nothing.
     */
    final void showSinaShareDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setTitle(getString(R.string.str_fmt_share_to, getString(R.string.sina_weibo)));
        
        final EditText text = new EditText(this);
        text.setInputType(InputType.TYPE_CLASS_TEXT);
        text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
        builder.setView(text);
        
        builder.setPositiveButton(getString(R.string.share), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
                String title = text.getText().toString().trim();
                String accessToken = PaikuPreference.readSinaToken();
                String userId = PaikuPreference.readSinaUserId();

                if (shareRequestId < 0) {
                	shareRequestId = -1;
    				shareRequestId = PaikuServerClient.Instance().sharePaiku(paikuId, itemType,
    						title, 1, 0, accessToken, userId, requestCallback);
                }
            }
            
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
            	dialog.dismiss();
            }
        });
        builder.show();
	}
    
    /**
     * Tells other components that item paikuId was shared, through this action with the id as
     * extra; called on each successful share path.
     */
    final void sendShareBroadcast(){
		Intent intent = new Intent("com.jalvebex.paiku.updateShare");
		intent.putExtra("com.jalvebex.paiku.paikuId", paikuId);
		ShareActivity.this.sendBroadcast(intent);
    }
    
	/**
	 * Back does not call super, so the activity closes only after the slide-out ends, or at once
	 * when the panel is hidden (a preselected share), as a hidden view runs no animation.
	 */
	@Override
	public void onBackPressed() 
	{
		if (contentView.getVisibility() != View.VISIBLE)
		{
			finish();
			return;
		}
		contentView.startAnimation(slideOutAnimation);
        
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(200);
        aa.setFillAfter(true);
        
        dimBackground.startAnimation(aa);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() 
	{
		// Undoes the registerApp call from onCreate.
		wxApi.unregisterApp();
		
		super.onDestroy();
		PaikuLog.i("ShareActivity", "onDestroy");
	}

	@Override
	public void onPause() 
	{
		super.onPause();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Read on every resume, so coming back from login can change the visible row: login type 1
		// shows only Sina, 2 shows only Qzone, and any other value leaves both rows as they are.
		int sharePlatform = PaikuPreference.readLoginType();
		if(sharePlatform == 1){
			sinaLayout.setVisibility(View.VISIBLE);
			qqZoneLayout.setVisibility(View.GONE);
		}else if(sharePlatform == 2){
			sinaLayout.setVisibility(View.GONE);
			qqZoneLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Stays 0 when the intent carries no extras.
	 */
	long paikuId = 0;
	private long extraId = 0;
	private String artPath = null;
	String shareUrl = null;
	String thumbUrl = null;
	/**
	 * Empty or null makes onCreate fetch the title for type 0 items.
	 */
	String shareTitle = "";
	int itemType = 0;
	private TextView titleView = null;
	View dimBackground = null;
	private RelativeLayout translucentView = null;
	RelativeLayout contentView = null;
	private LinearLayout qqZoneLayout = null;
	private LinearLayout sinaLayout = null;
	ImageButton qqZoneButton = null;
	private ImageButton sinaButton = null;
	private ImageButton goodFriendButton = null;
	private ImageButton friendCircleButton = null;
	private ImageButton cancelButton = null;
	
	/**
	 * Share target waiting for the URL reply: -1 none, 0 WeChat chat, 1 moments, 5263 Qzone.
	 */
	int shareMode = -1;
	int urlRequestId = -1;//获取item的url请求id
	/**
	 * -1 when no Sina share request is in flight; showSinaShareDialog checks it to avoid
	 * duplicates.
	 */
	int shareRequestId = -1;
	int infoRequestId = -1;
	private TranslateAnimation slideInAnimation = null;
	/**
	 * Shared by the cancel button and onBackPressed; its end listener finishes the activity.
	 */
	TranslateAnimation slideOutAnimation = null;
	
	private IWXAPI wxApi = null;
}
