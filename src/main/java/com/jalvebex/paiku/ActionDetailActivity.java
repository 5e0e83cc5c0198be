/*
 * Shows one event, identified by an id and title from the launching intent, as a list whose header
 * holds the event's details and whose rows each show up to three item thumbnails. onCreate builds
 * the views and starts a request through getPaiku. mHttpHandler parses the XML reply into an
 * ActNode for the header and PaikuNode items, which it appends to mPaikuList, the list the adapter
 * reads. Later pages are requested from the scroll listener while the footer is attached.
 * mRequestIdPaiku holds the id of the request in flight, or -1 when there is none. The share menu
 * item posts the event to the service matching the stored login type.
 */
package com.jalvebex.paiku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.Views.HttpThumbnailView;
import com.jalvebex.paiku.content.ActNode;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.usermanger.LoginActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class ActionDetailActivity extends Activity
{
    /**
     * Log tag taken from the simple class name.
     */
    private static final String TAG = ActionDetailActivity.class.getSimpleName();

    /**
     * Screen metrics, read once in onCreate; getView uses widthPixels to size each grid cell.
     */
    private DisplayMetrics mDisplay;
    private ListView mListView = null;
    private View mFooterView = null;
    private View mHeaderView = null;
    private View mWaitingView = null;
    private View mErrorView = null;
    private ImageView mIvError = null;

    /**
     * Created in initView and handed to the list; notified by the reply handlers after mPaikuList
     * changes.
     */
    private VideoListAdapter mAdapter = null;
    /**
     * Items of all loaded pages in order. It is created on the first refreshInfo and after that
     * only cleared and refilled, never replaced, because the adapter reads it directly rather than
     * keeping a copy.
     */
    private ArrayList<PaikuNode> mPaikuList = null;
    /**
     * Id that PaikuServerClient returned for the pending list request, or -1 when idle. The scroll
     * listener only starts a load when it is -1, and the handlers ignore replies whose id does not
     * match it.
     */
    private int mRequestIdPaiku = -1;
    /**
     * Next page to request; the value 1 means the event-info request.
     */
    private int pageIdx = 0;
    /**
     * Event id from the intent extras; it stays 0 when the intent carries no extras.
     */
    private long mActId = 0;
    private String mActTitle = null;

    /**
     * Latest event details parsed from a reply. It stays null until a reply carries an ActInfo
     * map, and while it is null updateHeaderView leaves the header untouched.
     */
    ActNode mActNode = null;

    /**
     * Header widgets, looked up in addHeaderView and filled by updateHeaderView.
     */
    private HttpThumbnailView mThumb = null;
    private TextView mTime = null;
    private TextView mPrize = null;
    private TextView mContent = null;
    private TextView mType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);
        mDisplay = getResources().getDisplayMetrics();

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras the id stays 0 and the title stays null, so setTitle is skipped and the
        // activity keeps its default title.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            mActId = bundle.getLong("com.jalvebex.paiku.actionId");
            mActTitle = bundle.getString("com.jalvebex.paiku.actionName");
        }
        PaikuLog.d(TAG, mActTitle + mActId);
        if(mActTitle != null) {
            setTitle(mActTitle);
        }
        // Order matters: initView must run first, because displayWaiting and the reply handlers
        // use the views it looks up. displayWaiting then hides the list until the first reply
        // arrives.
        initView();
        displayWaiting();
        refreshInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.movie_detail, menu);
        // The report and delete entries are hidden. findItem returns null if the menu resource
        // lacks an id, hence the null checks.
        MenuItem itemReport = menu.findItem(R.id.action_report);
        MenuItem itemDelete = menu.findItem(R.id.action_delete);

        if (itemReport != null)
            itemReport.setVisible(false);
        if (itemDelete != null)
            itemDelete.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button, enabled as up navigation in onCreate, closes the screen, share opens
        // the share dialog, and any other item goes to the superclass, whose result is returned.
        boolean handled = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_share:
                showShareDialog();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Restarts loading from scratch. Existing items are dropped and pageIdx is reset to 1, so
     * getPaiku sends the event-info request. The list on screen is redrawn only when a reply
     * handler calls notifyDataSetChanged.
     */
    private void refreshInfo()
    {
        if (null != mPaikuList)
        {
            mPaikuList.clear();
        }
        else
        {
            mPaikuList = new ArrayList<PaikuNode>();
        }
        pageIdx = 1;
        getPaiku();
    }

    private void initView()
    {
        mListView = (ListView) findViewById(R.id.list_video);
        mWaitingView = findViewById(R.id.view_progressbar_waiting);
        mErrorView = findViewById(R.id.view_error);
        mIvError = (ImageView) findViewById(R.id.iv_error);
        // The error icon doubles as a button, and its tag, set by displayError, decides what a tap
        // does. The no-login message opens LoginActivity, and any other message shows the spinner
        // and reloads from page 1.
        mIvError.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mIvError.getTag().equals(getString(R.string.str_no_login)))
                {
                    //to login activity
                    startActivity(new Intent(ActionDetailActivity.this, LoginActivity.class));
                }
                else
                {
                    displayWaiting();
                    refreshInfo();
                }
            }
        });
        // The load-more footer and the event header, both inflated without a parent.
        mFooterView = LayoutInflater.from(this).inflate(R.layout.timeline_load_more, null);
        mHeaderView = LayoutInflater.from(this).inflate(R.layout.action_header, null);
        // Header and footer are attached before setAdapter, since Android versions before 4.4
        // accept them only before an adapter is set. The footer is detached again right away and
        // reattached by the reply handler once a full page arrives.
        addHeaderView();
        addFooterView();
        mListView.setAdapter(mAdapter = new VideoListAdapter());
        removeFooterView();
        // Row taps do nothing; the adapter handles taps on each thumbnail instead.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            }
        });
        mListView.setOnScrollListener(mOnScrollList);
    }

    private void showShareDialog()
    {
        // Any login type other than 1 or 2 opens no dialog, so nothing is shared.
        int loginType = PaikuPreference.readLoginType();
        if (loginType == 1)//sina
        {
            showShare2SinaDialog();
        }
        else if (loginType == 2)//QZone
        {
            showShare2QZoneDialog();
        }
    }

    private void showShare2QZoneDialog()
    {
        // The dialog offers a free-text field. On Share, the trimmed text is sent as the
        // description together with the stored QQ token and user id, and the reply goes to
        // mSharePaikuHttpHandler. Cancel only dismisses.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.str_fmt_share_to, getString(R.string.q_zone)));

        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton(getString(R.string.share), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String descStr = input.getText().toString();
                descStr = descStr.trim();
                // The source id here and the fifth argument of sharePaiku differ from the Sina
                // dialog, which passes 1 and 0. Both are passed through as given.
                int snsSourceID = 2;
                String accessToken = PaikuPreference.readQQToken();
                String userId = PaikuPreference.readQQUserId();
                PaikuServerClient.Instance().sharePaiku(mActId, PaikuServerClient.ShareType.EVENT, descStr, snsSourceID, 2,
                        accessToken, userId, mSharePaikuHttpHandler);
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();

    }

    private void showShare2SinaDialog()
    {
        // Same flow as the QZone dialog, but it sends the stored Sina token and user id.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.str_fmt_share_to, getString(R.string.sina_weibo)));

        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton(getString(R.string.share), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String descStr = input.getText().toString();
                descStr = descStr.trim();
                int snsSourceID = 1;
                String accessToken = PaikuPreference.readSinaToken();
                String userId = PaikuPreference.readSinaUserId();
                PaikuServerClient.Instance().sharePaiku(mActId, PaikuServerClient.ShareType.EVENT, descStr, snsSourceID, 0,
                        accessToken, userId, mSharePaikuHttpHandler);
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    private void getPaiku()
    {
        mRequestIdPaiku = -1;
        // Page 1 is the activity-info request, which also carries the first items. After it,
        // pageIdx is 2, so the next scroll load asks getActItemList for page 2, then 3, and so on.
        // onError steps pageIdx back, so a failed page is asked for again.
        if(pageIdx == 1)
        {
            mRequestIdPaiku = PaikuServerClient.Instance().getActInfo(mActId, PaikuServerClient.DEFAULT_PAGE_COUNT, mHttpHandler);
            pageIdx++;
        }
        else
            mRequestIdPaiku = PaikuServerClient.Instance().getActItemList(mActId, pageIdx++, PaikuServerClient.DEFAULT_PAGE_COUNT, mHttpHandler);
    }

    /**
     * Loads the next page once the last position becomes visible. Header and footer count in
     * totalItemCount: with a header, 10 rows and the footer there are 12 positions, so first 5
     * plus 7 visible reaches 12 and a load starts. An attached footer means more pages exist, and
     * -1 means no request is in flight, so a burst of scroll events sends only one request.
     */
    private AbsListView.OnScrollListener mOnScrollList = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount)
        {
            if (firstVisibleItem + visibleItemCount >= totalItemCount
                    && mListView.getFooterViewsCount() > 0
                    && mRequestIdPaiku == -1)//have not requested
            {
                getPaiku();
            }
        }
    };

    /**
     * Groups mPaikuList three items per row, and also acts as the click listener for every
     * thumbnail it creates.
     */
    private class VideoListAdapter extends BaseAdapter implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The row comes from the tag getView put on the thumbnail, and the column from which
            // of the three thumbnails was tapped. Tapping the middle one in row 2 gives index
            // 2*3+1 = 7, the eighth item. Taps whose index is past the end of the list are
            // dropped.
            int vId = v.getId();
            int nRow = (Integer) v.getTag();
            int nCol;
            if (vId == R.id.list_item_iv_thumb_left) {
                nCol = 0;
            } else if (vId == R.id.list_item_iv_thumb_mid) {
                nCol = 1;
            } else {
                // Any other view id, which here is the right thumbnail, maps to column 2.
                nCol = 2;
            }

            int nIndex = nRow * 3 + nCol;
            if (null != mPaikuList && mPaikuList.size() > 0
                    && nIndex < mPaikuList.size()) {
                PaikuNode node = mPaikuList.get(nIndex);
                PaikuUtils.startMovieDetailActivity(node, ActionDetailActivity.this);
            }
        }

        @Override
        public int getCount() {
            // Rows are the item count divided by three, rounded up. For example, 7 items give
            // (7+2)/3 = 3 rows, and the last row holds one item. A null or empty list gives 0
            // rows.
            return (null != mPaikuList && mPaikuList.size() > 0) ? (mPaikuList
                    .size() + 2) / 3 : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the items are read from mPaikuList by index in getView
            // and onClick.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holds a row's cells, thumbnails and captions. It is stored as the row view's tag, so a
         * recycled row skips findViewById.
         */
        class ViewHolder {
            View vLeft;
            View vMid;
            View vRight;
            HttpThumbnailView ivLeft;
            HttpThumbnailView ivMid;
            HttpThumbnailView ivRight;
            TextView tvNameLeft;
            TextView tvNameMid;
            TextView tvNameRight;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // get the convertView
            ViewHolder holder = null;
            // A new row is inflated and wired once. The adapter becomes the click listener of all
            // three thumbnails, and each cell's height is set to a third of the screen width, so a
            // 1080 px wide screen gives 360 px cells.
            if (null == convertView) {
                convertView = LayoutInflater.from(ActionDetailActivity.this).inflate(
                        R.layout.master_list_item, null);

                holder = new ViewHolder();
                holder.vLeft = convertView.findViewById(R.id.list_item_rl_left);
                holder.vMid = convertView.findViewById(R.id.list_item_rl_mid);
                holder.vRight = convertView.findViewById(R.id.list_item_rl_right);
                holder.ivLeft = (HttpThumbnailView) convertView
                        .findViewById(R.id.list_item_iv_thumb_left);
                holder.ivMid = (HttpThumbnailView) convertView
                        .findViewById(R.id.list_item_iv_thumb_mid);
                holder.ivRight = (HttpThumbnailView) convertView
                        .findViewById(R.id.list_item_iv_thumb_right);
                holder.ivLeft.setOnClickListener(this);
                holder.ivMid.setOnClickListener(this);
                holder.ivRight.setOnClickListener(this);
                holder.tvNameLeft = (TextView) convertView.findViewById(R.id.list_item_tv_name_left);
                holder.tvNameMid = (TextView) convertView.findViewById(R.id.list_item_tv_name_mid);
                holder.tvNameRight = (TextView) convertView.findViewById(R.id.list_item_tv_name_right);

                holder.tvNameLeft.setVisibility(View.VISIBLE);
                holder.tvNameMid.setVisibility(View.VISIBLE);
                holder.tvNameRight.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layPara = holder.vLeft.getLayoutParams();
                layPara.height = mDisplay.widthPixels / 3;
                holder.vLeft.setLayoutParams(layPara);
                layPara = holder.vMid.getLayoutParams();
                layPara.height = mDisplay.widthPixels / 3;
                holder.vMid.setLayoutParams(layPara);
                layPara = holder.vRight.getLayoutParams();
                layPara.height = mDisplay.widthPixels / 3;
                holder.vRight.setLayoutParams(layPara);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Tags are reset on every bind, recycled row or not, so a tap maps to the row now
            // shown.
            holder.ivLeft.setTag(position);
            holder.ivMid.setTag(position);
            holder.ivRight.setTag(position);
            if (null != mPaikuList && mPaikuList.size() > 0) {
                // For any row below getCount, position*3 is inside the list, so the left cell is
                // filled without a check. The middle and right cells are set INVISIBLE, keeping
                // their space, once their index passes the end. Captions count from 1, so index 4
                // is labelled "5.".
                int nIndex = position * 3;
                PaikuNode paikuNode = mPaikuList.get(nIndex);
                PaikuUtils.setThumbnail(holder.ivLeft, paikuNode.paikuServerThumbUrl, false);
                holder.tvNameLeft.setText((nIndex + 1) + "." + paikuNode.paikuTitle);
                nIndex = position * 3 + 1;
                if (nIndex < mPaikuList.size()) {
                    holder.vMid.setVisibility(View.VISIBLE);
                    paikuNode = mPaikuList.get(nIndex);
                    PaikuUtils.setThumbnail(holder.ivMid, paikuNode.paikuServerThumbUrl, false);
                    holder.tvNameMid.setText((nIndex + 1) + "." + paikuNode.paikuTitle);
                } else {
                    holder.vMid.setVisibility(View.INVISIBLE);
                }
                nIndex = position * 3 + 2;
                if (nIndex < mPaikuList.size()) {
                    holder.vRight.setVisibility(View.VISIBLE);
                    paikuNode = mPaikuList.get(nIndex);
                    PaikuUtils.setThumbnail(holder.ivRight, paikuNode.paikuServerThumbUrl, false);
                    holder.tvNameRight.setText((nIndex + 1) + "." + paikuNode.paikuTitle);
                } else {
                    holder.vRight.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }
    }

    /**
     * Adds the header to the list and looks up the header widgets that updateHeaderView fills.
     */
    private void addHeaderView()
    {
        mListView.addHeaderView(mHeaderView);
        mThumb = (HttpThumbnailView) mHeaderView.findViewById(R.id.detail_iv_thumb);
        mTime = (TextView) mHeaderView.findViewById(R.id.detail_tv_time);
        mPrize = (TextView) mHeaderView.findViewById(R.id.detail_tv_prize);
        mContent = (TextView) mHeaderView.findViewById(R.id.detail_tv_content);
        mType = (TextView) mHeaderView.findViewById(R.id.detail_tv_type);
    }

    /**
     * The footer count doubles as the more-pages flag read by onScroll. The check avoids removing
     * a footer that is not attached.
     */
    private void removeFooterView()
    {
        if (mListView.getFooterViewsCount() != 0)
            mListView.removeFooterView(mFooterView);
    }

    private void addFooterView()
    {
        // Removing first keeps at most one copy of the footer attached.
        removeFooterView();
        mListView.addFooterView(mFooterView);
    }

    /**
     * displayWaiting, displayList and displayError each make exactly one of the list, spinner and
     * error views visible. The null checks cover calls made before initView.
     */
    private void displayWaiting()
    {
        if (null != mListView)
            mListView.setVisibility(View.INVISIBLE);
        if (null != mErrorView)
            mErrorView.setVisibility(View.INVISIBLE);
        if (null != mWaitingView)
            mWaitingView.setVisibility(View.VISIBLE);
    }

    private void displayList()
    {
        if (null != mListView)
            mListView.setVisibility(View.VISIBLE);
        if (null != mErrorView)
            mErrorView.setVisibility(View.INVISIBLE);
        if (null != mWaitingView)
            mWaitingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Picks the error icon by comparing msg with known strings, and a message matching none of
     * them leaves the previous icon. msg is stored as the icon's tag so its click listener can
     * choose between login and retry.
     */
    private void displayError(String msg)
    {
        if (null != mListView)
            mListView.setVisibility(View.INVISIBLE);
        if (null != mWaitingView)
            mWaitingView.setVisibility(View.INVISIBLE);
        if (null != mErrorView)
        {
            mErrorView.setVisibility(View.VISIBLE);
            if (msg.equals(getResources().getString(R.string.str_no_network)))
                mIvError.setImageResource(R.drawable.ic_no_network);
            else if(msg.equals(getResources().getString(R.string.str_no_login)))
                mIvError.setImageResource(R.drawable.ic_no_login);
            else if(msg.equals(getResources().getString(R.string.str_no_content)))
                mIvError.setImageResource(R.drawable.ic_no_content);
            else if(msg.equals(getResources().getString(R.string.str_no_comment)))
                mIvError.setImageResource(R.drawable.ic_no_comment);
            mIvError.setTag(msg);
        }
    }

    /**
     * Handles replies to both the event-info request and the later page requests.
     */
    private HttpHandler mHttpHandler = new HttpHandler()
    {
        @Override
        public void onStart(HttpResponse hr)
        {

        }

        @Override
        public void onSuccess(HttpResponse hr)
        {
            // Replies whose id is not the current request id are dropped.
            if (hr.requestId == mRequestIdPaiku)
            {
                // rc starts at -1, so an exception thrown before the response code is read is
                // still treated as a failure below.
                int rc = -1;
                ArrayList<PaikuNode> tempArray = new ArrayList<PaikuNode>();
                try
                {
                    HashMap<String, Object> mp = XMLReader.parseToHashMap(hr.getResponseString());
                    rc = PaikuServerApi.getResponseCode(mp);
                    // onError resets the request id and steps pageIdx back; the return skips the
                    // second rc check further down.
                    if (rc != 0)
                    {
                        onError(hr);
                        return;
                    }

                    //get video list
                    HashMap<String, Object> responseValueMap = (HashMap<String, Object>) mp.get("response");
                    Object mapDetail = responseValueMap.get("ActInfo");
                    // ActInfo is read only when it is a map. Otherwise mActNode keeps its earlier
                    // value.
                    if(mapDetail instanceof HashMap)
                        mActNode = new ActNode((HashMap<String, Object>)mapDetail);

                    // ItemInfo can be a list of maps, one per item, or a single map for a single
                    // item. List entries that are not maps are skipped.
                    mapDetail = responseValueMap.get("ItemList");
                    if (mapDetail instanceof HashMap) {
                        HashMap<String, Object> itemListMap = (HashMap<String, Object>) mapDetail;
                        mapDetail = itemListMap.get("ItemInfo");
                        if (mapDetail instanceof ArrayList) //多个video
                        {
                            ArrayList<Object> tempArrayList = (ArrayList<Object>) mapDetail;
                            for (Object item : tempArrayList) {
                                if (item instanceof HashMap)
                                    tempArray.add(new PaikuNode((HashMap<String, Object>) item));
                            }
                        } else if (mapDetail instanceof HashMap) {
                            tempArray.add(new PaikuNode(
                                    (HashMap<String, Object>) mapDetail));
                        }
                    }
                }
                catch (XmlPullParserException e)
                {
                    // a parse failure before the response code leaves rc at -1 and is reported below
                }
                catch (IOException e)
                {
                    // handled like a parse failure
                }
                if (rc != 0)
                    onError(hr);
                else
                {
                    // The header is refreshed on every successful page, not only the first. It
                    // uses whatever mActNode currently holds.
                    updateHeaderView();
                    // A page with fewer than 30 items is taken as the last one: removing the
                    // footer stops onScroll from loading more. A page of 30 or more keeps the
                    // footer, so the next scroll asks for the following page.
                    if (tempArray.size() < 30)//no more info
                        removeFooterView();
                    else
                        addFooterView();
                    if (tempArray.size() > 0)
                        mPaikuList.addAll(tempArray);
                    // When no items arrive at all, the no-content error view is shown, and tapping
                    // its icon retries.
                    if (mPaikuList.size() > 0)
                        displayList();
                    else
                        displayError(getResources().getString(R.string.str_no_content));
                    PaikuLog.d(TAG, "LIST:" + mPaikuList.size());
                    mAdapter.notifyDataSetChanged();
                    // Marks the list request as idle, so the next scroll can request the following
                    // page.
                    mRequestIdPaiku = -1;
                }
            }
        }

        @Override
        public void onError(HttpResponse hr)
        {
            if (hr.requestId == mRequestIdPaiku)
            {
                // If items are already shown, a failed page only shows a toast and the list stays.
                // With no items, the no-network error screen replaces the list.
                if (null != mPaikuList && mPaikuList.size() > 0)
                {
                    PaikuUtils.Toast(ActionDetailActivity.this, R.string.toast_network_error, Toast.LENGTH_SHORT);
                    mAdapter.notifyDataSetChanged();
                }
                else
                    displayError(getString(R.string.str_no_network));
                mAdapter.notifyDataSetChanged();
                // Example: if the first request fails, pageIdx is 2 and drops back to 1, so the
                // retry sends the event-info request again.
                pageIdx--;
                mRequestIdPaiku = -1;
            }
        }

        @Override
        public void onRetry(HttpResponse hr)
        {
        }

        @Override
        public void onCancel(HttpResponse hr)
        {
        }
    };

    /**
     * Handles the share reply, telling apart success, a set of codes that point to expired
     * authorization, and other failures.
     */
    private HttpHandler mSharePaikuHttpHandler = new HttpHandler() {
        //successful return
        @Override
        public void onSuccess(HttpResponse hr) {
            PaikuLog.i(TAG, "share onSuccess after upload");
            try {
                HashMap<String, Object> map = XMLReader.parseToHashMap(hr.getResponseString());
                int nRc = PaikuServerApi.getResponseCode(map);
                // Code 0 is success. For the listed codes, the login-required flag is saved and a
                // dialog offers to open LoginActivity. Any other code, or a reply that cannot be
                // parsed, shows a failure toast.
                if(nRc == 0)
                {
                    PaikuUtils.Toast(ActionDetailActivity.this, R.string.str_share_success, Toast.LENGTH_SHORT);
                }
                else if (nRc == 6101 || nRc == 6106
                        || nRc == 6124 || nRc == 6127
                        || nRc == 6129)
                {
                    PaikuPreference.writeLoginRequired(true);
                    PaikuLog.e(TAG, "share paiku RC: " + nRc);
                    AlertDialog.Builder alert = new AlertDialog.Builder(ActionDetailActivity.this);
                    alert.setTitle(getString(R.string.str_share_failed));
                    alert.setMessage(getString(R.string.str_sns_auth_expired));
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //to login activity
                            startActivity(new Intent(ActionDetailActivity.this, LoginActivity.class));
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, null);
                    alert.show();
                }
                else
                {
                    PaikuUtils.Toast(ActionDetailActivity.this, R.string.str_share_failed, Toast.LENGTH_SHORT);
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                PaikuUtils.Toast(ActionDetailActivity.this, R.string.str_share_failed, Toast.LENGTH_SHORT);
            } catch (IOException e) {
                e.printStackTrace();
                PaikuUtils.Toast(ActionDetailActivity.this, R.string.str_share_failed, Toast.LENGTH_SHORT);
            }
        }

        //error return
        @Override
        public void onError(HttpResponse hr) {
            // A transport failure shows the share-failed and network-error texts together in one
            // toast.
            PaikuUtils.Toast(ActionDetailActivity.this,
                    getString(R.string.str_share_failed) + "\n"
                            + getString(R.string.toast_network_error), Toast.LENGTH_SHORT);
        }

        @Override
        public void onStart(HttpResponse httpResponse) {

        }

        @Override
        public void onRetry(HttpResponse httpResponse) {

        }

        @Override
        public void onCancel(HttpResponse httpResponse) {

        }
    };

    private void updateHeaderView()
    {
        // Fills the header from mActNode. A null prize or description clears its field, while a
        // null thumbnail URL leaves the previous image in place.
        if(mActNode != null)
        {
            if(mActNode.actThumbURL != null)
            {
                PaikuUtils.setThumbnail(mThumb, mActNode.actThumbURL, true);
            }
            if(mActNode.actPrize != null)
            {
                mPrize.setText(mActNode.actPrize);
            }
            else {
                mPrize.setText("");
            }
            if(mActNode.actDesc != null)
            {
                mContent.setText(mActNode.actDesc);
            }
            else {
                mContent.setText("");
            }
            // actFinish values 0 and 1 give the same label and 2 gives another; any other value
            // leaves the label unchanged.
            if(mActNode.actFinish == 0)
                mType.setText("参赛作品");
            else if(mActNode.actFinish == 1)
                mType.setText("参赛作品");
            else if(mActNode.actFinish == 2)
                mType.setText("获奖作品");
            // The time line shows the start and end dates, each formatted by getFormatDay and
            // joined with a hyphen.
            String start = PaikuUtils.getFormatDay(mActNode.actStartTime, true);
            String end = PaikuUtils.getFormatDay(mActNode.actEndTime, true);
            mTime.setText("活动时间: " + start + "-" + end);
        }
    }
}
