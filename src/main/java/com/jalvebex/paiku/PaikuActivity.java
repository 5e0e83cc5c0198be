/*
 * Main screen: a navigation drawer with six entries switches between fragments that share one
 * content frame. Creation registers two broadcast receivers (login state and notification state),
 * attaches an update-check notifier and starts a sync that replaces the stored events and tags.
 * Every switch goes through selectDrawerItem, which hides the current fragment, shows or adds the
 * chosen one and records its tag in mCurrentFragmentTag. onSaveInstanceState saves that tag and
 * onPostCreate restores it. Notification broadcasts swap the drawer indicator icon and redraw the
 * list, so the friends and news rows show a dot while the application's counters are above zero.
 */
package com.jalvebex.paiku;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.Upgrader.NotificationUpdate;
import com.jalvebex.paiku.Upgrader.UpdateManager;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.action.ActionListFragment;
import com.jalvebex.paiku.camera.PaikuCameraActivity;
import com.jalvebex.paiku.content.ActNode;
import com.jalvebex.paiku.content.TagNode;
import com.jalvebex.paiku.db.PaikuDBManager;
import com.jalvebex.paiku.friends.FriendPageFragment;
import com.jalvebex.paiku.friends.SearchPeopleActivity;
import com.jalvebex.paiku.homepage.HomePageFragment;
import com.jalvebex.paiku.mypaiku.MyPaikuFragment;
import com.jalvebex.paiku.news.NewsPageFragment;
import com.jalvebex.paiku.setting.SettingFragment;

import java.util.HashMap;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class PaikuActivity extends BaseActivity {
	private static final String TAG = PaikuActivity.class.getSimpleName();
	private PullToRefreshAttacher mPullToRefreshAttacher;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private String[] mDrawerItemTitles;
	private TypedArray mDrawerItemThumbs;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Time of the last back press that showed the quit toast. It starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mTimeLastPressedBack;
	private static final boolean REPLACE = false;

	public static enum DrawerItem {
		HOME, EVENTS, PROFILE, FRIENDS, MESSAGES, SETTINGS
	}

	/**
	 * Tag of the fragment now shown. It stays empty until the first selection, so that selection
	 * has nothing to hide.
	 */
	private String mCurrentFragmentTag = "";
	/**
	 * Set as the UpdateManager listener in initUploadManager. onPause releases and nulls it, but
	 * only while the activity is finishing.
	 */
	private NotificationUpdate mNotificationUpdate = null;

	/**
	 * The order must match the drawer positions: R.array.drawer_items, the position checks in
	 * selectDrawerItem and the hard-coded 3 and 4 in the adapter. Each entry is the tag of the
	 * fragment at that position.
	 */
	private String[] mFragmentTags = { HomePageFragment.class.getSimpleName(), ActionListFragment.class.getSimpleName(),
			MyPaikuFragment.class.getSimpleName(), FriendPageFragment.class.getSimpleName(), NewsPageFragment.class.getSimpleName(), SettingFragment.class.getSimpleName() };

	/**
	 * Set only when onPostCreate restores from saved state. It changes how the next
	 * selectDrawerItem call hides fragments, and that call clears it.
	 */
	private boolean isRestart = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set background transparent
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.activity_paiku);

		// selectDrawerItem calls setRefreshComplete on this attacher on every switch, and
		// fragments get it through getPullToRefreshAttacher.
		mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
		mDrawerItemTitles = getResources().getStringArray(R.array.drawer_items);
		// Icon resource ids, read by position in the adapter, so this array must line up with
		// drawer_items.
		mDrawerItemThumbs = getResources().obtainTypedArray(R.array.drawer_item_thumbs);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		mDrawerList.setAdapter(new DrawerListAdapter(this));

		// Configure the action bar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setLogo(R.drawable.paiku_logo);
		getActionBar().setDisplayUseLogoEnabled(true);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// Starts with the plain indicator; mNotifyStateReceiver later rebuilds the toggle with the
		// notify icon and back.
		initDrawerToggle(R.drawable.ic_drawer);
		// Both receivers registered here are unregistered in onDestroy.
		registerIntentLogin();
		registerNotifyStateReceiver();
		// 初始化上传管理器
		initUploadManager();
		// 同步活动和标签, 供发布页选择
		PaikuServerClient.Instance().syncPaikuData(mSyncHandler);
	}

	/** item.sync: the events and tags replace those stored, then PAIKU_SYNCFINISHED is sent. */
	private HttpHandler mSyncHandler = new HttpHandler() {
		// Runs when the sync request succeeds; the other four callbacks below have empty bodies.
		@Override
		public void onSuccess(HttpResponse response) {
			HashMap<String, Object> map;
			// A response that cannot be parsed is only logged, and the stored tags and events stay
			// as they were.
			try {
				map = XMLReader.parseToHashMap(response.getResponseString());
			} catch (Exception e) {
				PaikuLog.e(TAG, "sync: " + e.getMessage());
				return;
			}
			// A nonzero response code returns before anything is deleted or any broadcast is sent.
			if (PaikuServerApi.getResponseCode(map) != 0)
				return;
			PaikuDBManager db = PaikuDBManager.getInstance();
			// Deleting before inserting leaves the table holding only the rows from this response.
			db.deleteAllTag();
			for (HashMap<String, Object> row : XMLReader.retrieveXMLRowsForPath(map, "response.TagList.TagInfo"))
				db.insertTagNode(new TagNode(row));
			db.deleteAllAct();
			for (HashMap<String, Object> row : XMLReader.retrieveXMLRowsForPath(map, "response.ActList.ActInfo"))
				db.insertActNode(new ActNode(row));
			// Sent only after both tables have been rewritten.
			sendBroadcast(new Intent(PaikuGlobalDef.PAIKU_SYNCFINISHED));
		}

		@Override
		public void onStart(HttpResponse response) {
		}

		@Override
		public void onRetry(HttpResponse response) {
		}

		@Override
		public void onError(HttpResponse response) {
		}

		@Override
		public void onCancel(HttpResponse response) {
		}
	};


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Checked only when finishing, so a pause while another screen opens keeps the notifier
		// attached.
		if (isFinishing() && mNotificationUpdate != null) {
			// A check still running then answers no one, not the released notifier.
			if (UpdateManager.instance() != null)
				UpdateManager.instance().setListener(null);
			mNotificationUpdate.release();
			mNotificationUpdate = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under fragmentTag, the same key onPostCreate reads back.
		outState.putString("fragmentTag", mCurrentFragmentTag);
	}

	@Override
	public void onBackPressed() {
		// The first press warns and starts a 2000 ms window; a second press within it, say 1500 ms
		// later, closes the activity. Waiting 2500 ms instead only warns again.
		if ((System.currentTimeMillis() - mTimeLastPressedBack) > 2000) {
			PaikuUtils.Toast(this, R.string.str_press_twice_quit, Toast.LENGTH_LONG);
			mTimeLastPressedBack = System.currentTimeMillis();
		}
		else
			super.onBackPressed();
	}

	private void initUploadManager() {
		UpdateManager um = UpdateManager.instance(this);
		mNotificationUpdate = new NotificationUpdate(this);
		um.setListener(mNotificationUpdate);
		// The listener is set in either case, but the update check starts only when isNoSdCard
		// returns false.
		if (!PaikuUtils.isNoSdCard())
			um.checkUpdate();
	}

	private void initDrawerToggle(int iResIndicator) {
		// When the toggle is rebuilt to swap icons, the old one's indicator is turned off first.
		if (mDrawerToggle != null) {
			mDrawerToggle.setDrawerIndicatorEnabled(false);
		}
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, iResIndicator, R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Rebuilds the options menu, so onCreateOptionsMenu picks the menu for the
				// fragment chosen while the drawer was open.
				invalidateOptionsMenu();
			}
		};
		// Replaces the previous listener, so only the newest toggle gets drawer events.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		// Draws the indicator to match whether the drawer is open right now.
		mDrawerToggle.syncState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterIntentLogin();
		unregisterNotifyStateReceiver();
		// The next main screen binds a new UpdateManager; release() resets the server path.
		UpdateManager.release();
		UpdateManager.setUpdateServerPath(PaikuPreference.readServerHost());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The friends fragment gets the paiku_people menu; every other fragment, and the empty tag
		// before the first selection, gets R.menu.paiku.
		if(mCurrentFragmentTag != null && mCurrentFragmentTag.equals(FriendPageFragment.class.getSimpleName())){
			getMenuInflater().inflate(R.menu.paiku_people, menu);
		} else {
			getMenuInflater().inflate(R.menu.paiku, menu);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return ret;
		}

		// Handle your other action bar items...
		switch (item.getItemId()) {
		case R.id.action_camera:
			startActivity(new Intent(PaikuActivity.this, PaikuCameraActivity.class));
			break;
		case R.id.action_search_people:
			startActivity(new Intent(PaikuActivity.this, SearchPeopleActivity.class));
			break;
		default:
			// Items not handled above go to the base class, and its result is returned.
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
		// A fresh start opens position 0 (home) when the network is available and position 2
		// (MyPaikuFragment) when it is not.
		if (savedInstanceState == null) {
			if(PaikuUtils.isNetworkAvailable()){
				selectDrawerItem(0);
			}
			else{
				selectDrawerItem(2);
			}
		} else {
			// Without this flag, the restored tag would equal mCurrentFragmentTag and
			// selectDrawerItem would return early without showing anything.
			isRestart = true;
			mCurrentFragmentTag = savedInstanceState.getString("fragmentTag");
			PaikuLog.d(TAG, mCurrentFragmentTag + "title :" + mFragmentTags.length);
			// A saved tag not found in mFragmentTags leaves typeIndex at 0, which opens home.
			if (mCurrentFragmentTag != null && mCurrentFragmentTag.length() != 0) {
				int typeIndex = 0;

				// A linear search over the tags; for example, a saved FriendPageFragment tag stops
				// at i = 3.
				for (int i = 0; i < mFragmentTags.length; i++) {
					if (mCurrentFragmentTag.equals(mFragmentTags[i])) {
						typeIndex = i;
						break;
					}
				}
				selectDrawerItem(typeIndex);
			} else {
				selectDrawerItem(0);
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Writes straight to the action bar title.
		getActionBar().setTitle(title);
	}

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 切换主tabview，停止videoview播放
			broadcastToStopVideoView();
			selectDrawerItem(position);
		}
	}

	/**
	 * Builds each drawer row from mDrawerItemTitles and mDrawerItemThumbs at the same position.
	 */
	private class DrawerListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		private DrawerListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count follows the title array, and a null array gives an empty drawer.
			return mDrawerItemTitles != null ? mDrawerItemTitles.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.drawer_list_item, null);
			}

			TextView tvItemTitle = (TextView) view.findViewById(R.id.drawer_item_title);
			if (tvItemTitle != null) {
				tvItemTitle.setText(mDrawerItemTitles[position]);
			}
			ImageView iv = (ImageView) view.findViewById(R.id.drawer_item_icon);
			if (iv != null) {
				// -1 is the default when the array entry is not a resource.
				iv.setImageResource(mDrawerItemThumbs.getResourceId(position, -1));
			}
			ImageView ivNotifyIndicator = (ImageView) view.findViewById(R.id.drawer_item_notify_indicator);
			// Hidden first because convertView may be a recycled row whose dot was visible.
			ivNotifyIndicator.setVisibility(View.INVISIBLE);
			// Position 3 is FriendPageFragment in mFragmentTags; its dot shows while either the
			// fan or the recommend counter is above zero.
			if (position == 3) { // friends
				PaikuApplication app = (PaikuApplication) getApplication();
				if (app.getNewsFanCount() > 0 || app.getNewsRecommendCount() > 0) {
					ivNotifyIndicator.setVisibility(View.VISIBLE);
				}
			}
			// Position 4 is NewsPageFragment; its dot shows while either the message or the system
			// message counter is above zero.
			if (position == 4) { // news
				PaikuApplication app = (PaikuApplication) getApplication();
				if (app.getNewsMsgCount() > 0 || app.getNewsSysMsgCount() > 0) {
					ivNotifyIndicator.setVisibility(View.VISIBLE);
				}
			}

			return view;
		}

	}

	/**
	 * Fragments are added once and afterwards only hidden or shown, so each keeps its state across
	 * switches. Positions at or past mFragmentTags.length do nothing.
	 */
	private void selectDrawerItem(int position) {
		PaikuLog.d(TAG, "selectDrawerItem :" + position);
		if (position < mFragmentTags.length) {

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			PaikuLog.d(TAG, "selectDrawerItem :" + isRestart);
			// After a restore, every fragment the FragmentManager holds under one of the six tags
			// is hidden, not only the current one. The check for reselecting the current entry is
			// skipped.
			if (isRestart) {
				String tag;
				Fragment fragment;
				for (int i = 0; i < mFragmentTags.length; i++) {
					tag = mFragmentTags[i];
					PaikuLog.d(TAG, "selectDrawerItem :" + mFragmentTags[i]);
					// Skips null or empty tags.
					if (tag == null || tag.length() <= 0)
						continue;
					if ((fragment = fragmentManager.findFragmentByTag(tag)) != null)
						fragmentTransaction.hide(fragment);
				}
				isRestart = false;
			} else {
				String fragmentTag = mFragmentTags[position];
				// Reselecting the entry already shown only updates the check mark and title and
				// closes the drawer. The transaction begun above is never committed.
				if (fragmentTag == null || fragmentTag.length() == 0 || fragmentTag.equals(mCurrentFragmentTag)) {
					mDrawerList.setItemChecked(position, true);
					// update selected item and title, then close the drawer
					setTitle(mDrawerItemTitles[position]);
					mDrawerLayout.closeDrawer(mDrawerList);
					return;
				}
				// On the first selection the tag is empty, so there is nothing to hide.
				if (mCurrentFragmentTag != null && mCurrentFragmentTag.length() > 0) {
					Fragment currentFragment = fragmentManager.findFragmentByTag(mCurrentFragmentTag);
					if (currentFragment != null) {
						fragmentTransaction.hide(currentFragment);
					}
				}
			}
			String fragmentTag = mFragmentTags[position];
			// Looking the fragment up by tag reuses one added earlier, or one the FragmentManager
			// restored, instead of creating a duplicate.
			Fragment f = fragmentManager.findFragmentByTag(fragmentTag);
			if (f == null) {
				// These branches must follow the order of mFragmentTags, because each new fragment
				// is added under mFragmentTags[position].
				if (position == 0) {
					f = new HomePageFragment();
				} else if (position == 1) {
					f = new ActionListFragment();
				} else if (position == 2) {
					f = new MyPaikuFragment();
				} else if (position == 3) {
					f = new FriendPageFragment();
				} else if (position == 4) {
					f = new NewsPageFragment();
				} else if (position == 5) {
					f = new SettingFragment();
				}
				// mFragmentTags has six entries and the bound check above keeps position in 0..5, so
				// one branch has always set f.
				fragmentTransaction.add(R.id.content_frame, f, fragmentTag).commit();
			} else {
				// A reused fragment keeps its state and is only shown again.
				fragmentTransaction.show(f).commit();

				// MyPaikuFragment is told to update its list each time an existing instance is
				// shown again; a newly added one is not.
				if (position == 2) {
					((MyPaikuFragment) f).updateList();
				}
			}
			mCurrentFragmentTag = fragmentTag;

			// Clears any refresh indicator left by the page being hidden.
			mPullToRefreshAttacher.setRefreshComplete();

			mDrawerList.setItemChecked(position, true);
			// update selected item and title, then close the drawer
			setTitle(mDrawerItemTitles[position]);
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	/**
	 * Fragments get the activity's shared pull-to-refresh attacher through this.
	 */
	public PullToRefreshAttacher getPullToRefreshAttacher() {
		return mPullToRefreshAttacher;
	}

	private void registerIntentLogin() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvebex.paiku.loginsuccess");
		intentFilter.addAction("com.jalvebex.paiku.loginfail");
		registerReceiver(mBRLoginStateReceiver, intentFilter);
	}

	private void registerNotifyStateReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvebex.paiku.NewNotify");
		intentFilter.addAction("com.jalvebex.paiku.ClearNotify");
		registerReceiver(mNotifyStateReceiver, intentFilter);
	}

	private void unregisterIntentLogin() {
		if (null != mBRLoginStateReceiver)
			unregisterReceiver(mBRLoginStateReceiver);
	}

	private void unregisterNotifyStateReceiver() {
		if (null != mNotifyStateReceiver)
			unregisterReceiver(mNotifyStateReceiver);
	}

	private BroadcastReceiver mBRLoginStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				// Each of the five content fragments that exists is told to update its view;
				// fragments never opened are skipped, and SettingFragment is not included.
				if (action.equals("com.jalvebex.paiku.loginsuccess")) {
					PaikuUtils.Toast(PaikuActivity.this, R.string.toast_login_success, Toast.LENGTH_LONG);
					FragmentManager fragmentManager = getSupportFragmentManager();

					Fragment homeFragment = fragmentManager.findFragmentByTag(HomePageFragment.class.getSimpleName());
					if (homeFragment != null)
						((HomePageFragment) homeFragment).updateView();

					Fragment actionListFragment = fragmentManager.findFragmentByTag(ActionListFragment.class.getSimpleName());
					if (actionListFragment != null)
						((ActionListFragment) actionListFragment).updateView();

					Fragment myPaikuFragment = fragmentManager.findFragmentByTag(MyPaikuFragment.class.getSimpleName());
					if (myPaikuFragment != null)
						((MyPaikuFragment) myPaikuFragment).updateView();

					Fragment friendPageFragment = fragmentManager.findFragmentByTag(FriendPageFragment.class.getSimpleName());
					if (friendPageFragment != null)
						((FriendPageFragment) friendPageFragment).updateView();

					Fragment newsPageFragment = fragmentManager.findFragmentByTag(NewsPageFragment.class.getSimpleName());
					if (newsPageFragment != null)
						((NewsPageFragment) newsPageFragment).updateView();

				} else if (action.equals("com.jalvebex.paiku.loginfail")) {
					PaikuUtils.Toast(PaikuActivity.this, R.string.toast_login_fail, Toast.LENGTH_LONG);
				}
			}
		}

	};

	/**
	 * True while the indicator shows the notify icon. It keeps NewNotify from rebuilding the
	 * toggle each time and lets ClearNotify restore the plain icon only once.
	 */
	boolean mDrawerToggleIconWithNotify = false;
	// News Notify State Receiver
	private BroadcastReceiver mNotifyStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null)
				return;
			DrawerListAdapter adapter;
			if (action.equals("com.jalvebex.paiku.NewNotify")) {
				if (!mDrawerToggleIconWithNotify) {
					initDrawerToggle(R.drawable.ic_drawer_notify);
					mDrawerToggleIconWithNotify = true;
				}
				// The list is redrawn even when the icon is already in the notify state, so the
				// row dots follow the latest counters.
				adapter = (DrawerListAdapter)mDrawerList.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else if (action.equals("com.jalvebex.paiku.ClearNotify")) {
				PaikuApplication app = (PaikuApplication)getApplication();
				// The plain icon comes back only when all four application counters are zero. For
				// example, one unread fan with no messages keeps the notify icon.
				if (app.getNewsMsgCount() == 0 && app.getNewsSysMsgCount() == 0 && app.getNewsFanCount() == 0
						&& app.getNewsRecommendCount() == 0 && mDrawerToggleIconWithNotify) {
					initDrawerToggle(R.drawable.ic_drawer);
					mDrawerToggleIconWithNotify = false;
				}
				adapter = (DrawerListAdapter)mDrawerList.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Sent by the drawer click listener before each switch. The intent carries only its action and
	 * no extras.
	 */
	public void broadcastToStopVideoView(){
		sendBroadcast(new Intent("com.jalvebex.paiku.videoview"));
	}


}
