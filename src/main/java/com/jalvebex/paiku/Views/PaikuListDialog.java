/*
 * Builds and shows a list dialog with a title, a close icon, optional left and right text buttons
 * and rows of icon and text. Callers first register rows with add and set the title and button
 * labels, then call show. Show inflates a fresh dialog each time and binds the row list through an
 * adapter that reads the shared list at draw time. A row click forwards the row to the item
 * listener and dismisses. The close icon and a system cancel both run one cancel handler, which
 * dismisses and then notifies the item listener.
 */
package com.jalvebex.paiku.Views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvebex.paiku.R;

import java.util.ArrayList;

/**
 * 自定义对话框
 *
 */
public class PaikuListDialog{
	@SuppressWarnings(value = { "UnusedDeclaration" })
	private static final String tag = "PaikuListDialog";
	
	public static class KaListDialogID {
		/**
		 * The ids are 40201 for camera and 40202 for gallery.
		 */
		private static final int BASE = 40200;
		public static final int CHOOSE_HEAD_ICON_FROM_CAMERA = BASE + 1;
		public static final int CHOOSE_HEAD_ICON_FROM_GALLERY = BASE + 2;
	}
	
	/**
	 * Inner, non-static class, so a row can only be made through an instance of the dialog; add
	 * fills its package-private fields.
	 */
	public class DialogItem{
		String mText;
		/**
		 * -1 means no icon; the adapter then hides the icon view.
		 */
		int mImageId;
		/**
		 * Caller-chosen id, returned by getItemId and passed to the listener as its id argument.
		 */
		int mId;
		private Intent mIntent;
		
		public DialogItem setIntent(Intent intent)
		{
			mIntent = intent;
			return this;
		}
		
		public Intent getIntent()
		{
			return mIntent;
		}
	}

	private Context mContext = null;
	private Dialog mDialog = null;
	private OnKaListClickListener mListener = null;
	private OnKalistClickBtnListener mBtnListener = null;
	private String mTitle = null;
	/**
	 * String resource ids for the button labels; -1 until setLeftString or setRightString is
	 * called.
	 */
	private int mLeftId = -1;
	private int mRightId = -1;
	/**
	 * Both flags stay false when no button listener is given, so the button row is hidden.
	 */
	private boolean mIsEnableLeft = false;
	private boolean mIsEnableRight = false;
	
	private ArrayList<DialogItem> mAryItems = null;

	/**
	 * Shared by the close icon and the dialog's own cancel, so both paths dismiss and then tell
	 * the item listener.
	 */
	private DialogInterface.OnCancelListener mCancel = new DialogInterface.OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog) {
			if(mDialog != null){
				mDialog.dismiss();	
			}
			if(mListener != null){
				mListener.onCancel(dialog);
			}
		}
	};

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads the shared row list directly, so its size is taken when the list asks.
			return mAryItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return mAryItems.get(position).mId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New row views are inflated with a ViewHolder cached in their tag; recycled views
			// reuse the holder and skip the lookups.
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.dialog_list_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_context_menu_icon);
				holder.text = (TextView) convertView.findViewById(R.id.tv_context_menu_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if(mAryItems != null){
				holder.text.setText(mAryItems.get(position).mText);
			}
			
			if(mAryItems != null){
				// The icon is reset for every bind, so a recycled view never keeps an earlier
				// row's icon or visibility.
				if (mAryItems.get(position).mImageId == -1) {
					holder.icon.setVisibility(View.GONE);

				} else {
					holder.icon
							.setImageResource(mAryItems.get(position).mImageId);
					holder.icon.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}
		private class ViewHolder {
			ImageView icon;
			TextView text;
		}
	}

	public PaikuListDialog(Context context, OnKaListClickListener listener) {
		this(context,listener,null);			
	}

	/**
	 * @param context context
	 * @param listener listener
	 * @param btnListener btnListener
     */
	public PaikuListDialog(Context context, OnKaListClickListener listener, OnKalistClickBtnListener btnListener) {
		// Without a right-button flag, only the left button can appear.
		this(context,listener,btnListener,false);			
	}
	
	/**
	 * 列表对话框初始化
	 *
	 * @param context context
	 * @param listener listener
	 * @param btnListener btnListener
	 * @param isHaveRight isHaveRight
	 */
	public PaikuListDialog(Context context,OnKaListClickListener listener, OnKalistClickBtnListener btnListener,boolean isHaveRight) {
		mContext = context;
		mListener = listener;
		mTitle = "";
		mAryItems = new ArrayList<DialogItem>();
		// A right button is shown only when a button listener exists and isHaveRight is true.
		if(null != btnListener)
		{
			mBtnListener = btnListener;
			mIsEnableLeft =true;
			mIsEnableRight = isHaveRight;
		}else{
			mIsEnableLeft = false;
			mIsEnableRight = false;
		}
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void add(int id, String title) {
		// Passes -1 as the icon, so the row shows text only.
		add(id, -1, title, null);
	}

	public void add(int id, int icon, String title) {
		add(id, icon, title, null);
	}
	/**
	 * @param icon  icon
	 * @param id id
	 * @param intent intent
	 * @param title title
	 */
	public void add(int id, int icon, String title, Intent intent) {
		// Rows keep the order in which they were added.
		DialogItem di = new DialogItem();
		di.mId = id;
		di.mImageId = icon;
		di.mText = title;
		di.setIntent(intent);
		mAryItems.add(di);
	}

	/**
	 * 添加左侧按钮
	 * @param id id
	 */
	public void setLeftString(int id) {
		mLeftId = id;
	}

	/**
	 * 添加右侧按钮
	 * @param id id
	 */
	public void setRightString(int id) {
		mRightId = id;
	}
	
	public void show() {
		// A new Dialog is built on each call and replaces the one kept in mDialog.
		mDialog = new Dialog(mContext, R.style.Theme_Dialog_Alert);
		View entryView =LayoutInflater.from(mContext).inflate(R.layout.dialog_list, null);
		TextView title = (TextView) entryView.findViewById(R.id.tv_dialog_title);
		// An empty title makes the title view INVISIBLE, so its space is kept.
		if (!"".equals(mTitle)) {
			title.setText(mTitle);
			title.setVisibility(View.VISIBLE);
		} else {
			title.setVisibility(View.INVISIBLE);
		}
		ImageView ivClose = (ImageView) entryView.findViewById(R.id.iv_close);
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCancel.onCancel(mDialog);
			}
		});
		View viewText  = entryView.findViewById(R.id.rl_text);
		TextView tvLeft = (TextView) entryView.findViewById(R.id.dialog_text_left);
		TextView tvRight = (TextView) entryView.findViewById(R.id.dialog_text_right);
		if (mIsEnableLeft)
		{
			viewText.setVisibility(View.VISIBLE);
			// mLeftId is passed to setText as a string resource id, so setLeftString has to be
			// called before show whenever a button listener was given.
			tvLeft.setText(mLeftId);
			tvLeft.setVisibility(View.VISIBLE);
			tvLeft.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					mBtnListener.onLeft(mDialog);		
				}
			});
			
			if(mIsEnableRight)
			{
				// mRightId is likewise a string resource id; setRightString has to be called
				// before show when isHaveRight is true.
				tvRight.setText(mRightId);
				tvRight.setVisibility(View.VISIBLE);
				tvRight.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						mBtnListener.onRight(mDialog);		
					}
				});
			}else{
				tvRight.setVisibility(View.GONE);
			}
		}
		else{
			viewText.setVisibility(View.GONE);
		}
		
		ListView list = (ListView) entryView.findViewById(R.id.list_context_menu);
		list.setAdapter(new EfficientAdapter(mContext));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mListener != null){
					// The listener runs before the dismiss; dismissing does not call the cancel
					// listener, so picking a row never triggers onCancel.
					mListener.onItemClick(mAryItems.get(position), parent, view, position, id);
				}
                if(mDialog != null){
                    mDialog.dismiss();
                }
			}
		});
		// Back press and other system cancels reach mCancel through this listener.
		mDialog.setOnCancelListener(mCancel);
		mDialog.setContentView(entryView);
		mDialog.show();
	}

	/**
	 * 
	 * @Title: Dismiss
	 * @Description: 隐藏对话框
	 * @return void 返回类型
	 */
	public void Dismiss() {
		// Does nothing before show; a dismiss does not call the cancel listener.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * 
	 * @Title: Cancel
	 * @Description: 取消对话框
	 * @return void 返回类型
	 */
	public void Cancel() {
		if (mDialog != null) {
			// A cancel does call the cancel listener, so the item listener also gets onCancel.
			mDialog.cancel();
		}
	}

    /**
     * 
     * @Title: autoSelectFirstItem
     * @Description: 自动选择列表第一个Item
     * @return void 返回类型
     */
    public void autoSelectFirstItem() {
        // Needs at least one added row; an empty list makes get(0) throw.
        DialogItem di = mAryItems.get(0);
        if(mListener != null) {
            // There is no list view here, so parent and view are null; position is 0 and id is the
            // row's own id.
            mListener.onItemClick(di, null, null, 0, di.mId);
        }
        if(mDialog != null) {
            mDialog.dismiss();  
        }
    }

	public interface OnKaListClickListener {
		/**
		 * 
		 * @Title: onItemClick
		 * @Description:
		 * @param id
		 *            开发者之前设定的id
		 * @return void 返回类型
		 */
		public void onItemClick(DialogItem item, AdapterView<?> parent,
				View view, int position, long id);

		/**
		 * 
		 * @Title: onCancel
		 * @Description: 取消对话框
		 * @return void 返回类型
		 */
		public void onCancel(DialogInterface dialog);
	}

	public interface OnKalistClickBtnListener{
		/**
		 * 
		 * @Title: onLeft
		 * @Description: 点击左侧按钮
		 * @return void 返回类型
		 */
		public void onLeft(DialogInterface dialog);
		/**
		 * 
		 * @Title: onRight
		 * @Description: 点击右侧按钮
		 * @return void 返回类型
		 */
		public void onRight(DialogInterface dialog);
	}
}
