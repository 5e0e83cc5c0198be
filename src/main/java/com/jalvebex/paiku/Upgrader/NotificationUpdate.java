package com.jalvebex.paiku.Upgrader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvebex.paiku.R;

/**
 * 1.自动更新功能
 * 2.显示更新的进度
 * 3.强制升级,建议升级
 * 4.自动升级，推送消息的显示
 */
public class NotificationUpdate implements IUpdateListener{
	private static final String TAG = "NotificationUpdate";
	private Context mContext = null;
	private NotificationManager mNotificationManager = null;
	private Handler mHandler = null;
	private static final String WEB_URI = "(?s)https?://.*";//http 或 https 下载地址
	
	private static final String SP_NAME = "Update";//存储shareperference的文件名
	private static final String VERSION_CODE = "VersionCode";//存储版本code,用于判断
	private static final String NOTIFY_ID = "notifyid";//存储消息编号
	
	private static final int NOTIFICATION_ID = 1;

	
	private static final int DOWNLOAD_FINISH = 100;
	private static final int MSG_UPDATE_APK = 1;
	private static final int MSG_UPDATE_PARSE = 2;
	private static final int MSG_LVL_FATAL = 3;
	private static final int MSG_LVL_DLG = 4;
	private static final int MSG_LVL_TOAST = 5;
	private static final int MSG_LVL_NOTIFY = 6;

	private static class MsgLevel{
		
		/*
		 * LVL_FATAL：强制更新，显示服务器返回的通知内容，取消则关闭界面
		 * LVL_DIALOG_FATAL:以对话框方式显示，每次都显示
		 * LVL_DIALOG_WARNING:以对话框方式显示，仅消息编号变化时显示
		 * LVL_TOAST_FATAL:toast显示，每次都显示
		 * LVL_TOAST_WARNING:toast显示，仅消息编号变化时显示
		 * LVL_NOTIFY_FATAL:每次都显示通知
		 * LVL_NOTIFY_WARNING:仅消息编号变化时显示通知
		 */
		public static final int LVL_FATAL = 0;
		public static final int LVL_DIALOG_FATAL = 1;
		public static final int LVL_DIALOG_WARNING = 2;
		public static final int LVL_TOAST_FATAL = 4;
		public static final int LVL_TOAST_WARNING = 8;
		public static final int LVL_NOTIFY_FATAL = 16;
		public static final int LVL_NOTIFY_WARNING = 32;
	}

	public NotificationUpdate(Context context){
		mContext = context;
		
		if(mContext != null){
			mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case MSG_UPDATE_APK:
					if(msg.obj == null || !(msg.obj instanceof UpdateResponse))
						break;
					UpdateResponse response = (UpdateResponse)msg.obj;
					String version_name = response.getVersionName();
					String version_code = response.getVersionCode();
					String change_log = response.getChangeLog();
					showUpdateDialog(version_name, version_code, change_log);
					break;
				case MSG_LVL_FATAL:
					if(msg.obj == null || !(msg.obj instanceof UpdateResponse))
						break;
					showMandatoryUpdateDialog((UpdateResponse)msg.obj);
					break;
				case MSG_LVL_DLG:
					if(msg.obj == null || !(msg.obj instanceof UpdateResponse))
						break;
					showNotifyDialog((UpdateResponse) msg.obj);
					break;
				case MSG_LVL_TOAST:
					if(msg.obj == null || !(msg.obj instanceof UpdateResponse))
						break;
					String notifymsg = ((UpdateResponse)msg.obj).getNotifyMessage();
					showNotifyToast(notifymsg);
					break;
				default:
					break;
				}
			}

		};
	}

	@Override
	public void onProgress(int percent) {

		if(mNotificationManager != null && mContext != null){
			if(percent == DOWNLOAD_FINISH){
				mNotificationManager.cancel(NOTIFICATION_ID);
			}else{
				Notification n = new Notification();
				n.icon = android.R.drawable.stat_sys_download;
				n.flags |= Notification.FLAG_ONGOING_EVENT; 

				RemoteViews expandedView = new RemoteViews("com.jalvebex.paiku", R.layout.status_bar_ongoing_event_progress_bar);
				expandedView.setTextViewText(R.id.title, mContext.getString(R.string.str_update_title));

				expandedView.setProgressBar(R.id.progress_bar, 100, percent, false);
				expandedView.setTextViewText(R.id.progress_text, (percent)+"%");
				expandedView.setImageViewResource(R.id.appIcon, android.R.drawable.stat_sys_download);

				n.contentView = expandedView;

				PendingIntent intent = PendingIntent.getService(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
				n.contentIntent = intent;
				if(mNotificationManager != null)
					mNotificationManager.notify(NOTIFICATION_ID, n);
			}
			ULog.i(TAG, "download progress:" + percent);
		}
	}

	@Override
	public void onFailed() {

		if(mContext == null || mNotificationManager == null)
			return;

		Notification n = new Notification();
		n.icon = android.R.drawable.stat_sys_download_done;

		PendingIntent intent = PendingIntent.getService(mContext,0, new Intent(), PendingIntent.FLAG_IMMUTABLE);  
		n.setLatestEventInfo(mContext, 
				mContext.getString(R.string.str_update_title),
				mContext.getString(R.string.toast_download_fail),
				intent);

		mNotificationManager.notify(NOTIFICATION_ID, n);
		ULog.i(TAG, "download failed");
	}

	@Override
	public void onResult(int result, UpdateResponse info) {
		switch(result){
		case UpdateManager.ResultType.UPDATE:
			if(info != null){
				String notifymsg = info.getNotifyMessage();
				String notifylevel = info.getNotifyLevel();
				String notifyid = info.getNotifyId();
				
				if(notifymsg == null || notifymsg.length() == 0 ||
						notifylevel == null || notifylevel.length() == 0 ||
						notifyid == null || notifyid.length() == 0){
					if(info.getDownloadUri() != null && info.getDownloadUri().matches(WEB_URI) &&							
							info.getVersionCode()!= null &&
							!info.getVersionCode().equalsIgnoreCase(getVersionCodeByPreferences())){//老版本直接更新
						
						Message msg = new Message();
						msg.what = MSG_UPDATE_APK;
						msg.obj = info;
						mHandler.sendMessage(msg);
					}
					break;
				}	
				
				String orgnotifyid = getNotifyIDFromSP();
				
				int orgid = -1;
				if(orgnotifyid != null && orgnotifyid.length() > 0)
					orgid = Integer.valueOf(orgnotifyid);
				int id = Integer.valueOf(notifyid);
				int level = Integer.valueOf(notifylevel);
				boolean bcheckVersion = true;//判断是否需要检测版本
				
				if(level == MsgLevel.LVL_FATAL){
					if(info.getDownloadUri() != null && info.getDownloadUri().matches(WEB_URI))
					{					
						Message msg = new Message();
						msg.what = MSG_LVL_FATAL;
						msg.obj = info;
						mHandler.sendMessage(msg);
					}
					
					break;
				}
				
				if((level & MsgLevel.LVL_DIALOG_FATAL) == MsgLevel.LVL_DIALOG_FATAL){
					bcheckVersion = false;
					Message msg = new Message();
					msg.what = MSG_LVL_DLG;
					msg.obj = info;
					mHandler.sendMessage(msg);
				}
				
				if((level & MsgLevel.LVL_DIALOG_WARNING) == MsgLevel.LVL_DIALOG_WARNING){
					if(id != orgid){
						bcheckVersion = false;
						Message msg = new Message();
						msg.what = MSG_LVL_DLG;
						msg.obj = info;
						mHandler.sendMessage(msg);
					}
				}
				
				if((level & MsgLevel.LVL_TOAST_FATAL) == MsgLevel.LVL_TOAST_FATAL){
					Message msg = new Message();
					msg.what = MSG_LVL_TOAST;
					msg.obj = info;
					mHandler.sendMessage(msg);
				}
				
				if((level & MsgLevel.LVL_TOAST_WARNING) == MsgLevel.LVL_TOAST_WARNING){
					if(id != orgid){
						Message msg = new Message();
						msg.what = MSG_LVL_TOAST;
						msg.obj = info;
						mHandler.sendMessage(msg);
					}
				}
			
				
				if((level & MsgLevel.LVL_NOTIFY_FATAL) == MsgLevel.LVL_NOTIFY_FATAL){
					Message msg = new Message();
					msg.what = MSG_LVL_NOTIFY;
					msg.obj = info;
					mHandler.sendMessage(msg);
				}
				
				
				if((level & MsgLevel.LVL_NOTIFY_WARNING) == MsgLevel.LVL_NOTIFY_WARNING){
					if(id != orgid){
						Message msg = new Message();
						msg.what = MSG_LVL_NOTIFY;
						msg.obj = info;
						mHandler.sendMessage(msg);
					}					
				}
				
							
				if(bcheckVersion &&	info.getDownloadUri() != null && info.getDownloadUri().matches(WEB_URI)
						&& info.getVersionCode()!= null && !info.getVersionCode().equalsIgnoreCase(getVersionCodeByPreferences())){
					
					Message msg = new Message();
					msg.what = MSG_UPDATE_APK;
					msg.obj = info;
					mHandler.sendMessage(msg);
				}
						
				writeNotifyID2SP(notifyid);
			
			}else{
				ULog.e(TAG, "response==null");
			}

			break;
		case UpdateManager.ResultType.UPDATE_PARSER:
			Message msg = new Message();
			msg.what = MSG_UPDATE_PARSE;
			mHandler.sendMessage(msg);
			break;
		default:
			break;
		}
	}
	
	private void showUpdateDialog(String version_name, final String version_code, String change_log){
		ULog.i(TAG, "showUpdateDialog");
		
		AlertDialog.Builder alertDialog = 
			new AlertDialog.Builder(mContext).setTitle(R.string.str_update_dialog_title);
		
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_update, null);
        if (view == null) 
            return;

        TextView TitleView = (TextView)view.findViewById(R.id.text_update_title);
        if(TitleView!=null)
        	TitleView.setText(mContext.getString(R.string.str_update_dialog_msg, version_name));	
                  
        TextView changeLogView = (TextView)view.findViewById(R.id.text_update_change_log);
        if(changeLogView!=null && change_log != null)
        	changeLogView.setText(change_log);	
        
		alertDialog.setView(view);
		final CheckBox cBox=(CheckBox)view.findViewById(R.id.cb_update);
		
		alertDialog.setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	        	   if(cBox!=null && cBox.isChecked())
	        		   writePreferences(version_code);
	           }
	       });
		
		alertDialog.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	        	   if(UpdateManager.instance()!=null)
	        		   UpdateManager.instance().update();
	        	   if(cBox!=null && cBox.isChecked())
	        		   writePreferences(version_code);
	           }
	       });
		
		alertDialog.show();
	}
	
	private void showMandatoryUpdateDialog(UpdateResponse response){
		ULog.i(TAG, "showMandatoryUpdateDialog");
		
		if(response == null)
			return;
		
		AlertDialog.Builder alertDialog = 
			new AlertDialog.Builder(mContext).setTitle(R.string.str_update_dialog_title);
		
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_update, null);
        if (view == null) 
            return;

        view.findViewById(R.id.text_update_title).setVisibility(View.GONE);
                         
        TextView changeLogView = (TextView)view.findViewById(R.id.text_update_change_log);
        changeLogView.setText(response.getNotifyMessage());	
        
		alertDialog.setView(view);

		view.findViewById(R.id.cb_update).setVisibility(View.GONE);
		
		alertDialog.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	        	   if(UpdateManager.instance()!=null)
	        		   UpdateManager.instance().update();
	           }
	       });
		
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				((Activity)mContext).finish();
			}			
		});
		
		alertDialog.show();
	}
	
	private void showNotifyDialog(final UpdateResponse response){
		ULog.i(TAG, "showWarningDialog");
		
		if(response == null || response.getNotifyMessage() == null)
			return;
		
		AlertDialog.Builder alertDialog = 
			new AlertDialog.Builder(mContext).setTitle(R.string.str_dialog_tip_title);
		
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_update, null);
        if (view == null) 
            return;

        view.findViewById(R.id.text_update_title).setVisibility(View.GONE);
                         
        TextView changeLogView = (TextView)view.findViewById(R.id.text_update_change_log);
        changeLogView.setText(response.getNotifyMessage());	
        
		alertDialog.setView(view);
		
		view.findViewById(R.id.cb_update).setVisibility(View.GONE);
		
		alertDialog.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	        	   if(response.getDownloadUri() != null && response.getDownloadUri().matches(WEB_URI)
							&& response.getVersionCode()!= null && !response.getVersionCode().equalsIgnoreCase(getVersionCodeByPreferences())){
					
					Message msg = new Message();
					msg.what = MSG_UPDATE_APK;
					msg.obj = response;
					mHandler.sendMessage(msg);
				}
	           }
	       });
		
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				if(response.getDownloadUri() != null && response.getDownloadUri().matches(WEB_URI)
						&& response.getVersionCode()!= null && !response.getVersionCode().equalsIgnoreCase(getVersionCodeByPreferences())){
					
					Message msg = new Message();
					msg.what = MSG_UPDATE_APK;
					msg.obj = response;
					mHandler.sendMessage(msg);
				}
			}			
		});
		
		alertDialog.show();
	}
	
	private void showNotifyToast(String message){
		ULog.i(TAG, "showWarningDialog");
		if(message != null)
			Toast.makeText(mContext, message,  Toast.LENGTH_LONG).show();
	}

	private void writePreferences(String VersionCode){
		ULog.i(TAG, "writePreferences");
		SharedPreferences preferences = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(VERSION_CODE, VersionCode);
		editor.commit();
	}
	
	private String getVersionCodeByPreferences(){
		ULog.i(TAG, "getVersionCodeByPreferences");
		SharedPreferences preferences = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		String version_code = null;
		if(preferences != null && preferences.getString(VERSION_CODE, null) != null){
			version_code = preferences.getString(VERSION_CODE, null);
		}
		ULog.i(TAG, "getVersionCodeByPreferences:" + version_code);
		return version_code;
	}
	
	private void writeNotifyID2SP(String notifyid){
		ULog.i(TAG, "writeNotifyID2SP");
		SharedPreferences preferences = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(NOTIFY_ID, notifyid);
		editor.commit();
	}
	
	private String getNotifyIDFromSP(){
		ULog.i(TAG, "getNotifyIDFromSP");
		String notifyid = null;
		SharedPreferences preferences = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if(preferences != null){
			notifyid = preferences.getString(NOTIFY_ID, null);
		}
		ULog.i(TAG, "getNotifyIDFromSP: " + notifyid);
		return notifyid;
	}
	
	public void release(){
		if(mHandler != null)
			mHandler = null;
		if(mNotificationManager != null)
			mNotificationManager = null;
		if(mContext != null)
			mContext = null;
	}
	
	public NotificationManager getNotificationManager(){
		return mNotificationManager;
	}

}
