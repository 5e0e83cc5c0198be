/*
 * Shows one user's profile header above a three-column grid of that user's uploaded or liked
 * videos, loaded page by page from the server. onCreate reads the user id, builds the header and
 * list, shows the waiting view and asks for the first page. mHttpHandler parses each XML reply. It
 * fills userInfoNode from the first page, appends items to mTimelineList (which the adapter reads
 * three per row) and copies that list into the cache of the active tab, so that switching tabs can
 * restore it without a new request. mRequestIdTimeline ties each reply to the latest request and
 * also gates paging from the scroll listener. The friend button changes bit 0 of relationShip at
 * the tap, and two further handlers keep or undo that change.
 */
package com.jalvebex.paiku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.Views.HttpThumbnailView;
import com.jalvebex.paiku.Views.UserHeadIcon;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.content.UserInfoNode;
import com.jalvebex.paiku.usermanger.LoginActivity;
import com.jalvebex.paiku.usermanger.UserInfoActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class UserDetailActivity extends Activity
{
    /**
     * Tag for the log lines written by the add and delete friend handlers.
     */
    private static final String TAG = UserDetailActivity.class.getSimpleName();
    private ListView mListView = null;
    private View mHeaderView = null;
    private View mFooterView = null;
    private View mWaitingView = null;
    private View mErrorView = null;
    private ImageView mIvError = null;
    private RelativeLayout mRlPreview = null;
    private HttpThumbnailView mThumb = null;
    /**
     * 用户头像
     */
    private UserHeadIcon mHead = null;
    private TextView mName = null;
    private TextView mSignature = null;
    /**
     * 添加/删除好友
     */
    private ImageView mAddDelFriend = null;
    /**
     * 上传的视频
     */
    private TextView mVideoCountText = null;
    private TextView mVideoCount = null;
    /**
     * 喜欢的视频
     */
    private TextView mFavoriteCountText = null;
    private TextView mFavoriteCount = null;
    private TextView mFollowingCount = null;
    private TextView mFollowerCount = null;
    private ImageView mSelectedLeft = null;
    private ImageView mSelectedRight = null;
    private HttpThumbnailView mLevel = null;
    private ImageView mGender = null;

    private DisplayMetrics mDisplay;
    private ViewGroup.LayoutParams mLayPara;
    /**
     * Id of the user being shown. It stays 0 when the intent has no extras, and it is passed both
     * to the timeline request and to the following and follower list screens.
     */
    private long mUserId = 0;
    /**
     * True from refreshTimeLine until a reply with rc 0 arrives. While it is set, the timeline
     * handler clears the list and userInfoNode before adding items, then switches to the list view
     * and redraws the header.
     */
    private boolean isRefreshing = false;

    // 更新timeline
    private int mRequestIdTimeline = -1;
    /**
     * Items of the active tab, in server order, backing the adapter. The timestamp of its last
     * item is the cursor used to load the next page.
     */
    private ArrayList<PaikuNode> mTimelineList = null;
    /**
     * Copies of mTimelineList taken after each successful page of the matching tab. The tab switch
     * methods restore from these copies instead of fetching again.
     */
    private ArrayList<PaikuNode> mTimelineListUpload = null;
    private ArrayList<PaikuNode> mTimelineListFavorite = null;
    /**
     * Set by the timeline handler after each successful page of the matching tab. Read on a tab
     * switch to decide whether the load-more footer goes back on. Both flags start false.
     */
    boolean haveNextPageUpload;// 上传数据是否还有下一页
    boolean haveNextPageLiked;// 喜欢数据是否还有下一页
    /**
     * getTimeLineItemsForType turns 0 into filter 2 and 1 into filter 3. Any other value makes it
     * return without sending a request.
     */
    private int mUserTimeLineType = 0;// 0是上传，1是喜欢
    // UserInfoNode
    UserInfoNode userInfoNode = null;

    /**
     * Builds the screen and starts the first load. initView must run before updateView, because
     * updateView writes into the header views that initView finds. When extras exist but the id
     * string is missing or is not a number, Long.parseLong throws NumberFormatException.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userdetail);
        // The up arrow is handled in onOptionsItemSelected, where android.R.id.home finishes the
        // activity.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mDisplay = getResources().getDisplayMetrics();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            // The id arrives as a string extra and is parsed into a long here.
            mUserId = Long.parseLong(bundle.getString("com.jalvebex.paiku.userid"));
        }

        mTimelineList = new ArrayList<PaikuNode>();
        mTimelineListUpload = new ArrayList<PaikuNode>();
        mTimelineListFavorite = new ArrayList<PaikuNode>();

        // userInfoNode is still null at this point, so updateView only blanks the action bar
        // title. The header is filled later, after the first reply.
        initView();
        updateView();
        displayWaiting();
        // Asks for page one of the upload tab, because mUserTimeLineType starts at 0.
        refreshTimeLine();
    }

    /**
     * The home item closes this screen and reports the event as handled. Every other item is
     * passed to the superclass, and its result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bHandled = true;
        switch (item.getItemId())
        {
        case android.R.id.home:
            finish();
            break;
        default:
            bHandled = super.onOptionsItemSelected(item);
            break;
        }
        return bHandled;
    }

    /**
     * Copies userInfoNode into the header views and the action bar title. It runs once from
     * onCreate with no user, which only blanks the title, and again after each refreshing reply.
     * Each view is null-checked, so the method is harmless if it runs before initView.
     */
    private void updateView()
    {
        if (userInfoNode == null)
        {
            getActionBar().setTitle("");
        }
        else
        {
            getActionBar().setTitle(userInfoNode.userNickName);

            if (mThumb != null)
            {
                PaikuUtils.setThumbnail(mThumb, userInfoNode.userBackgroundUrl, true);
            }

            if (mHead != null)
            {
                PaikuUtils.setHeadIcon(mHead, R.drawable.ic_default_head_large, userInfoNode.userHeadIconUrl, null);
            }
            if (mName != null)
            {
                mName.setText(userInfoNode.userNickName);
            }
            if (mSignature != null)
            {
                String strSignature = userInfoNode.userSignature;
                // A null or empty signature hides the line with GONE, so it takes no space in the
                // header.
                if (strSignature != null && strSignature.length() > 0)
                {
                    mSignature.setText(strSignature);
                    mSignature.setVisibility(View.VISIBLE);
                }
                else
                {
                    mSignature.setText("");
                    mSignature.setVisibility(View.GONE);
                }
            }
            if (mVideoCount != null)
            {
                // Concatenating with an empty string turns the int count into text.
                mVideoCount.setText("" + userInfoNode.userItemCount);
            }
            if (mFavoriteCount != null)
            {
                mFavoriteCount.setText("" + userInfoNode.userFavoriteItemCnt);
            }

            if (mFollowingCount != null)
            {
                mFollowingCount.setText(getResources().getString(R.string.str_following_s, userInfoNode.userFriendCnt));
                // The listener is replaced on every updateView and reads userInfoNode when the tap
                // happens. Kind 1 is paired with the following title, kind 2 with the follower
                // title.
                mFollowingCount.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        String str = getResources().getString(R.string.str_owner_following, userInfoNode.userNickName);
                        PaikuUtils.startUserlistActivity(1, str, mUserId, UserDetailActivity.this);
                    }
                });
            }

            if (mFollowerCount != null)
            {
                mFollowerCount.setText(getResources().getString(R.string.str_follower_s, userInfoNode.userFollowerCnt));
                mFollowerCount.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        String str = getResources().getString(R.string.str_owner_follower, userInfoNode.userNickName);
                        PaikuUtils.startUserlistActivity(2, str, mUserId, UserDetailActivity.this);
                    }
                });
            }

            if (mAddDelFriend != null)
            {
                // Bit 0 of relationShip drives the button's selected state. For example, a value
                // of 3 or 1 selects it, while 2 or 0 clears it.
                mAddDelFriend.setSelected((userInfoNode.relationShip & 1) > 0);
            }

            String gender = userInfoNode.userGender;
            // A null gender becomes an empty string so that the equals calls below cannot throw.
            // Any value other than "m" or "f" clears the image.
            if (gender == null)
                gender = "";
            if (mGender != null)
            {
                if (gender.equals("m"))
                {
                    mGender.setImageResource(R.drawable.ic_gender_m);
                }
                else if (gender.equals("f"))
                {
                    mGender.setImageResource(R.drawable.ic_gender_f);
                }
                else
                {
                    mGender.setImageDrawable(null);
                }
            }

            int level = userInfoNode.userLevel;
            if (mLevel != null)
            {
                // Levels 1 to 8 each have a drawable. Any other value, such as 0, 9 or a negative
                // number, keeps this level-1 default.
                int resId = R.drawable.ic_level_1;
                switch (level)
                {
                case 1:
                    resId = R.drawable.ic_level_1;
                    break;
                case 2:
                    resId = R.drawable.ic_level_2;
                    break;
                case 3:
                    resId = R.drawable.ic_level_3;
                    break;
                case 4:
                    resId = R.drawable.ic_level_4;
                    break;
                case 5:
                    resId = R.drawable.ic_level_5;
                    break;
                case 6:
                    resId = R.drawable.ic_level_6;
                    break;
                case 7:
                    resId = R.drawable.ic_level_7;
                    break;
                case 8:
                    resId = R.drawable.ic_level_8;
                    break;
                default:
                    break;
                }
                mLevel.setImageResource(resId);
            }
        }
    }

    /**
     * Three display methods switch among the list, the waiting view and the error view, each
     * showing one and making the other two INVISIBLE.
     */
    private void displayWaiting()
    {
        if (mListView != null)
        {
            mListView.setVisibility(View.INVISIBLE);
        }
        if (mErrorView != null)
        {
            mErrorView.setVisibility(View.INVISIBLE);
        }
        if (mWaitingView != null)
        {
            mWaitingView.setVisibility(View.VISIBLE);
        }
    }

    private void displayList()
    {
        if (mListView != null)
        {
            mListView.setVisibility(View.VISIBLE);
        }
        if (mErrorView != null)
        {
            mErrorView.setVisibility(View.INVISIBLE);
        }
        if (mWaitingView != null)
        {
            mWaitingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * msg must not be null, because equals is called on it. It is matched against four resource
     * strings to pick an error image, and a message that matches none keeps the previous image.
     * The message is stored as the image's tag, which the click listener in initView reads.
     */
    private void displayError(String msg)
    {
        if (mListView != null)
        {
            mListView.setVisibility(View.INVISIBLE);
        }
        if (mWaitingView != null)
        {
            mWaitingView.setVisibility(View.INVISIBLE);
        }
        if (mErrorView != null && mIvError != null)
        {
            mErrorView.setVisibility(View.VISIBLE);
            if (msg.equals(getResources().getString(R.string.str_no_network)))
            {
                mIvError.setImageResource(R.drawable.ic_no_network);
            }
            else if (msg.equals(getResources().getString(R.string.str_no_login)))
            {
                mIvError.setImageResource(R.drawable.ic_no_login);
            }
            else if (msg.equals(getResources().getString(R.string.str_no_content)))
            {
                mIvError.setImageResource(R.drawable.ic_no_content);
            }
            else if (msg.equals(getResources().getString(R.string.str_no_comment)))
            {
                mIvError.setImageResource(R.drawable.ic_no_comment);
            }
            mIvError.setTag(msg);
        }
    }

    /**
     * Marks the next reply as a full replacement and asks for the first page of the current tab.
     */
    private void refreshTimeLine()
    {
        isRefreshing = true;
        getTimeLineItemsForType(0);
    }

    /**
     * Type 0 asks for the first page with timestamp 0. Type 1 asks for the page after the last
     * loaded item, using that item's server timestamp as the cursor. With an empty list, type 1
     * also sends 0. The tab picks the filter.
     */
    private void getTimeLineItemsForType(int type)
    {
        long timeStamp = 0;
        if (type == 1) // type为1加载更多时
        {
            if (mTimelineList.size() > 0)
            {
                PaikuNode paikuNode = mTimelineList.get(mTimelineList.size() - 1);
                timeStamp = paikuNode.paikuServerTimeStamp;
            }
        }
        int filter = 2;// 过滤器条件
        if (mUserTimeLineType == 0)
        {
            filter = 2;// 上传的
        }
        else if (mUserTimeLineType == 1)
        {
            filter = 3;// 喜欢的
        }
        else
        {
            return;
        }

        // Clearing the id first means that, until the new id is stored, a reply to the earlier
        // request no longer matches. After this, only a reply carrying the returned id is
        // processed.
        mRequestIdTimeline = -1;
        mRequestIdTimeline = PaikuServerClient.Instance().getTimelineItems(mUserId, 1, filter, type, timeStamp, PaikuServerClient.DEFAULT_PAGE_COUNT,
                mHttpHandler);
    }

    /**
     * Handles timeline replies. Only onSuccess does any work.
     */
    private HttpHandler mHttpHandler = new HttpHandler()
    {

        @Override
        public void onStart(HttpResponse response)
        {
        }

        @Override
        public void onSuccess(HttpResponse response)
        {
            // Replies to older requests, such as one sent before a tab switch reset the id, are
            // ignored here.
            if (response.requestId == mRequestIdTimeline)
            {
                int rc = -1;
                HashMap<String, Object> responseMap;
                ArrayList<PaikuNode> tempArray = new ArrayList<PaikuNode>();
                // The clear happens before the reply is parsed, so it also takes effect when rc
                // turns out to be non-zero.
                if (isRefreshing)
                {
                    mTimelineList.clear();
                    userInfoNode = null;
                }
                try
                {
                    responseMap = XMLReader.parseToHashMap(response.getResponseString());
                    rc = PaikuServerApi.getResponseCode(responseMap);
                    if (rc == 0)
                    {
                        Object responseMayBe;
                        HashMap<String, Object> responseValueMap = (HashMap<String, Object>) responseMap
                                .get("response");
                        // The UserInfo block is read only when userInfoNode is null, which means
                        // on a refreshing reply or before any header data has been loaded. Later
                        // pages leave the header as it is.
                        if (userInfoNode == null)
                        {
                            responseMayBe = responseValueMap.get("UserInfo");
                            if (responseMayBe instanceof HashMap)
                                userInfoNode = new UserInfoNode((HashMap<String, Object>) responseMayBe);
                        }

                        // ItemInfo is accepted in two shapes: a list, where each map entry becomes
                        // a node and other entries are skipped, or a single map, which becomes one
                        // node. Anything else adds no items.
                        responseMayBe = responseValueMap.get("ItemList");
                        if (responseMayBe instanceof HashMap)
                        {
                            responseMayBe = ((HashMap<String, Object>) responseMayBe).get("ItemInfo");
                            if (responseMayBe instanceof ArrayList)
                            {
                                for (Object object : (ArrayList<Object>) responseMayBe)
                                {
                                    if (object instanceof HashMap)
                                        tempArray.add(new PaikuNode((HashMap<String, Object>) object));
                                }
                            }
                            else if (responseMayBe instanceof HashMap)
                            {
                                tempArray.add(new PaikuNode((HashMap<String, Object>) responseMayBe));
                            }
                        }
                    }
                }
                catch (XmlPullParserException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                if (rc == 0)
                {
                    // A page with fewer than 30 items is treated as the last one. For example, 12
                    // items removes the footer and clears the next-page flag, so onScroll stops
                    // paging. Exactly 30 items re-adds the footer and sets the flag.
                    if (tempArray.size() < 30)
                    {
                        removeFooterView();
                        if (mUserTimeLineType == 0)
                        {
                            haveNextPageUpload = false;
                        }
                        else
                        {
                            haveNextPageLiked = false;
                        }
                    }
                    else
                    {
                        addFooterView();
                        if (mUserTimeLineType == 0)
                        {
                            haveNextPageUpload = true;
                        }
                        else
                        {
                            haveNextPageLiked = true;
                        }
                    }
                    if (tempArray.size() > 0)
                    {
                        mTimelineList.addAll(tempArray);
                    }

                    // The cache of the active tab is replaced with the whole visible list, not
                    // just the new page.
                    if (mUserTimeLineType == 0)
                    {
                        mTimelineListUpload.clear();
                        mTimelineListUpload.addAll(mTimelineList);
                    }
                    else
                    {
                        mTimelineListFavorite.clear();
                        mTimelineListFavorite.addAll(mTimelineList);
                    }

                    // Only the first reply after refreshTimeLine swaps out the waiting view and
                    // redraws the header. Later pages only append.
                    if (isRefreshing)
                    {
                        displayList();
                        updateView();
                        isRefreshing = false;
                    }

                    mAdapter.notifyDataSetChanged();
                    // With the id back at -1, onScroll is allowed to request the next page.
                    mRequestIdTimeline = -1;
                }
                else
                {
                    // A non-zero rc, including a parse failure, is handed to onError together with
                    // this reply.
                    onError(response);
                }
            }
        }

        @Override
        public void onError(HttpResponse response)
        {
            if (response.requestId == mRequestIdTimeline)
            {
            }
        }

        @Override
        public void onCancel(HttpResponse response)
        {
        }

        @Override
        public void onRetry(HttpResponse response)
        {
        }
    };

    // 定义listview的滚动监听事件
    private AbsListView.OnScrollListener mOnScrollList = new AbsListView.OnScrollListener()
    {
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
        }

        /*
         * firstVisibleItem：当前看见的第一个列表项ID（从0开始） visibleItemCount：当前能看见的列表项个数（小半个也算） totalItemCount：列表项共数
         */
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // A further page is requested only when the list is scrolled to its end and the footer
            // is attached. It must also be true that no request id is pending. A response with rc
            // 0, or a switch of tab, resets the id to -1.
            if (firstVisibleItem + visibleItemCount >= totalItemCount && mListView.getFooterViewsCount() > 0)
            {
                if (mRequestIdTimeline == -1)
                {
                    // Type 1 continues from the timestamp of the last item in mTimelineList.
                    getTimeLineItemsForType(1);
                }
            }
        }
    };

    /**
     * Finds the views and inflates the header and the load-more footer. It then sizes the preview,
     * wires the listeners and attaches the header and footer. It relies on mDisplay, so onCreate
     * must set mDisplay before calling it.
     */
    private void initView()
    {
        mListView = (ListView) findViewById(R.id.user_detail_listView);
        mWaitingView = findViewById(R.id.view_progressbar_waiting);
        mErrorView = findViewById(R.id.view_error);
        mIvError = (ImageView) findViewById(R.id.iv_error);

        mIvError.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag is the message stored by displayError. The no-login message opens
                // LoginActivity, and any other message shows the waiting view and reloads the
                // first page.
                if (mIvError.getTag().equals(getString(R.string.str_no_login)))
                {// 登陆
                    startActivity(new Intent(UserDetailActivity.this, LoginActivity.class));
                }
                else
                {
                    displayWaiting();
                    refreshTimeLine();
                }
            }
        });

        mHeaderView = LayoutInflater.from(this).inflate(R.layout.fragment_my_paiku_header, null);
        mFooterView = LayoutInflater.from(this).inflate(R.layout.timeline_load_more, null);

        mRlPreview = (RelativeLayout) mHeaderView.findViewById(R.id.my_paiku_rl_preview);
        mLayPara = mRlPreview.getLayoutParams();
        // The preview is three quarters as tall as the screen is wide. For example, a width of
        // 1080 pixels gives a height of 810.
        mLayPara.height = mDisplay.widthPixels * 3 / 4;
        mRlPreview.setLayoutParams(mLayPara);

        mThumb = (HttpThumbnailView) mHeaderView.findViewById(R.id.my_paiku_iv_thumb);
        mHead = (UserHeadIcon) mHeaderView.findViewById(R.id.my_paiku_iv_headicon);
        mHead.setOnTouchListener(null);
        mHead.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the profile detail screen only once header data has loaded. It passes the
                // profile fields as extras, with the liked and commented counts formatted through
                // str_s_times.
                if (userInfoNode != null)
                {
                    Intent intent = new Intent(UserDetailActivity.this, UserInfoActivity.class);
                    intent.putExtra("com.jalvebex.paiku.userInfoType", 1);
                    intent.putExtra("com.jalvebex.paiku.userInfoNickname", userInfoNode.userNickName);
                    intent.putExtra("com.jalvebex.paiku.userInfoHeadIcon", userInfoNode.userHeadIconUrl);
                    intent.putExtra("com.jalvebex.paiku.userInfoBirthday", userInfoNode.userBirthday);
                    intent.putExtra("com.jalvebex.paiku.userInfoGender", userInfoNode.userGender);
                    intent.putExtra("com.jalvebex.paiku.userInfoLocation", userInfoNode.userCity);
                    intent.putExtra("com.jalvebex.paiku.userInfoSignature", userInfoNode.userSignature);
                    intent.putExtra("com.jalvebex.paiku.userInfoLevel", userInfoNode.userLevelName);
                    intent.putExtra("com.jalvebex.paiku.userInfoLikedCount", getResources().getString(R.string.str_s_times, userInfoNode.userFavoritedCnt));
                    intent.putExtra("com.jalvebex.paiku.userInfoCommentCount", getResources().getString(R.string.str_s_times, userInfoNode.userCommentedCnt));
                    startActivity(intent);
                }
            }
        });
        mLevel = (HttpThumbnailView) mHeaderView.findViewById(R.id.my_paiku_iv_level);
        mGender = (ImageView) mHeaderView.findViewById(R.id.my_paiku_iv_gender);
        mName = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_nickname);
        mSignature = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_signatue);

        mAddDelFriend = (ImageView) mHeaderView.findViewById(R.id.my_paiku_iv_edit);
        mAddDelFriend.setImageResource(R.drawable.btn_add_friend);

        mAddDelFriend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A userId of 0 or less is ignored, and so is a tap before the header has loaded.
                if (userInfoNode != null && userInfoNode.userId > 0)
                {
                    // Bit 0 of relationShip and the button's selected state are both changed here,
                    // before the server answers. The handlers apply the same change again on
                    // success and undo it on a rejection or an error.
                    if (v.isSelected())
                    {// 删除好友
                        // The mask keeps only bit 1, so a value of 3 becomes 2 and 1 becomes 0.
                        // Any higher bits are also cleared.
                        userInfoNode.relationShip &= 2;
                        PaikuServerClient.Instance().delFriend(userInfoNode.userId, mDelFriendHandler);
                    }
                    else
                    {// 添加为好友
                        // Sets bit 0 and leaves the other bits alone, so 2 becomes 3.
                        userInfoNode.relationShip |= 0x1;
                        PaikuServerClient.Instance().addFriend(userInfoNode.userId, mAddFriendHandler);
                    }
                    // The selected state was read above to pick the request, and it is flipped
                    // only afterwards.
                    v.setSelected(!v.isSelected());
                }
            }
        });

        mVideoCount = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_my_movie);
        // The count and its label both switch to the upload tab.
        mVideoCount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickedMyMovie();
            }
        });

        mVideoCountText = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_my_movie_text);
        mVideoCountText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickedMyMovie();
            }
        });

        mFavoriteCount = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_my_favorite);
        // The liked count and its label both switch to the liked tab.
        mFavoriteCount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickedMyFavorite();
            }
        });

        mFavoriteCountText = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_my_favorite_text);
        mFavoriteCountText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickedMyFavorite();
            }
        });

        mFollowingCount = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_following_cnt);
        mFollowerCount = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_follower_cnt);

        mSelectedLeft = (ImageView) mHeaderView.findViewById(R.id.my_paiku_iv_selected_left);
        mSelectedRight = (ImageView) mHeaderView.findViewById(R.id.my_paiku_iv_selected_right);

        // 添加到listview中
        mListView.addHeaderView(mHeaderView);
        // Before API 19, ListView accepts footers only when they are added before setAdapter.
        // Adding the footer here and removing it after setAdapter lets addFooterView work later.
        addFooterView();

        // 添加适配器
        mListView.setAdapter(mAdapter = new TimeLineAdapter());
        removeFooterView();

        // The scroll listener triggers the next page when the end of the list is reached.
        mListView.setOnScrollListener(mOnScrollList);
    }

    /**
     * The footer count is checked so that removal runs only when a footer is attached. The only
     * footer this code adds is mFooterView.
     */
    private void removeFooterView()
    {
        if (mListView.getFooterViewsCount() != 0)
        {
            mListView.removeFooterView(mFooterView);
        }
    }

    private void addFooterView()
    {
        // Removing first keeps the footer from being attached twice.
        removeFooterView();
        mListView.addFooterView(mFooterView);
    }

    /**
     * Switches to the upload tab. Nothing happens when that tab is already active.
     */
    private void clickedMyMovie()
    {
        if (mUserTimeLineType != 0)
        {
            mUserTimeLineType = 0;

            mSelectedLeft.setVisibility(View.VISIBLE);
            mSelectedRight.setVisibility(View.INVISIBLE);
            removeFooterView();
            mTimelineList.clear();
            // A page still on its way for the other tab is dropped.
            mRequestIdTimeline = -1;
            // refreshTimeLine below sets the flag again whenever a fetch is needed.
            isRefreshing = false;
            // When the count in the header is 0, the list stays empty and no request is sent. The
            // cache is used when it holds items, and otherwise (or with no header yet) the first
            // page is fetched.
            if (userInfoNode == null || userInfoNode.userItemCount != 0)
            {
                if (mTimelineListUpload != null && mTimelineListUpload.size() > 0)
                {
                    mTimelineList.addAll(mTimelineListUpload);
                    if (haveNextPageUpload)
                    {
                        addFooterView();
                    }
                    mAdapter.notifyDataSetChanged();
                }
                else
                {
                    refreshTimeLine();
                }
            }
            // This call also runs when the upload count is 0, so the now empty list is drawn.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors clickedMyMovie for the liked tab. It uses filter 3 through mUserTimeLineType 1, the
     * liked cache and haveNextPageLiked.
     */
    private void clickedMyFavorite()
    {
        if (mUserTimeLineType != 1)
        {
            mUserTimeLineType = 1;
            mSelectedLeft.setVisibility(View.INVISIBLE);
            mSelectedRight.setVisibility(View.VISIBLE);
            removeFooterView();
            mTimelineList.clear();
            mRequestIdTimeline = -1;
            isRefreshing = false;
            // When the liked count is 0, the list stays empty and no request is sent. The liked
            // cache is used when it holds items, and otherwise (or with no header yet) the first
            // page is fetched.
            if (userInfoNode == null || userInfoNode.userFavoriteItemCnt != 0)
            {
                if (mTimelineListFavorite != null && mTimelineListFavorite.size() > 0)
                {
                    mTimelineList.addAll(mTimelineListFavorite);
                    if (haveNextPageLiked)
                    {
                        addFooterView();
                    }
                    mAdapter.notifyDataSetChanged();
                }
                else
                {
                    refreshTimeLine();
                }
            }
            // This call also redraws the empty grid when the liked count is 0.
            mAdapter.notifyDataSetChanged();
        }
    }

    // ===*****===*****===*****===*****===*****===*****===*****===*****===Adapter Class===*****===*****===*****===*****===*****===*****===*****===*****
    private TimeLineAdapter mAdapter = null;

    /**
     * Shows mTimelineList as rows of three thumbnails. Each thumbnail's tag holds its node, and
     * tapping a thumbnail opens that node in the movie detail screen.
     */
    private class TimeLineAdapter extends BaseAdapter implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The tag is the node set in getView. A view whose tag is still null ignores the
            // click.
            PaikuNode paikuNode = (PaikuNode) v.getTag();
            if (paikuNode != null)
            {
                PaikuUtils.startMovieDetailActivity(paikuNode, UserDetailActivity.this);
            }
        }

        @Override
        public int getCount()
        {
            if (mTimelineList != null && mTimelineList.size() > 0)
            {
                // Rounds up to whole rows. For example, 7 items give (7 + 2) / 3 = 3 rows, and 30
                // items give 10 rows.
                return (mTimelineList.size() + 2) / 3;
            }
            return 0;
        }

        @Override
        public Object getItem(int position)
        {
            // Both getItem and getItemId return the row position. The nodes themselves are reached
            // through the thumbnail tags.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Caches the cell views of one row so that a recycled row skips the findViewById calls.
         */
        class ViewHolder
        {
            RelativeLayout vLeft;
            RelativeLayout vMid;
            RelativeLayout vRight;
            HttpThumbnailView ivLeft;
            HttpThumbnailView ivMid;
            HttpThumbnailView ivRight;
            TextView tvPlayCntLeft;
            TextView tvPlayCntMid;
            TextView tvPlayCntRight;
            View textViewWrapperLeft;
            View textViewWrapperMid;
            View textViewWrapperRight;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A new row is inflated only when there is no view to recycle. Its setup, including
            // sizing, listeners and visibility, therefore runs once per row view.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(UserDetailActivity.this).inflate(R.layout.movie_list_item, null);
                holder = new ViewHolder();
                holder.vLeft = (RelativeLayout) convertView.findViewById(R.id.list_item_rl_left);
                holder.vMid = (RelativeLayout) convertView.findViewById(R.id.list_item_rl_mid);
                holder.vRight = (RelativeLayout) convertView.findViewById(R.id.list_item_rl_right);

                // 设置宽高
                mLayPara = holder.vLeft.getLayoutParams();
                mLayPara.height = mDisplay.widthPixels / 3;
                holder.vLeft.setLayoutParams(mLayPara);
                mLayPara = holder.vMid.getLayoutParams();
                mLayPara.height = mDisplay.widthPixels / 3;
                holder.vMid.setLayoutParams(mLayPara);
                mLayPara = holder.vRight.getLayoutParams();
                mLayPara.height = mDisplay.widthPixels / 3;
                holder.vRight.setLayoutParams(mLayPara);

                holder.ivLeft = (HttpThumbnailView) convertView.findViewById(R.id.list_item_iv_thumb_left);
                holder.ivMid = (HttpThumbnailView) convertView.findViewById(R.id.list_item_iv_thumb_mid);
                holder.ivRight = (HttpThumbnailView) convertView.findViewById(R.id.list_item_iv_thumb_right);

                holder.ivLeft.setOnClickListener(this);
                holder.ivMid.setOnClickListener(this);
                holder.ivRight.setOnClickListener(this);

                holder.tvPlayCntLeft = (TextView) convertView.findViewById(R.id.list_item_tv_play_count_left);
                holder.tvPlayCntMid = (TextView) convertView.findViewById(R.id.list_item_tv_play_count_mid);
                holder.tvPlayCntRight = (TextView) convertView.findViewById(R.id.list_item_tv_play_count_right);


                holder.tvPlayCntLeft.setVisibility(View.VISIBLE);
                holder.tvPlayCntMid.setVisibility(View.VISIBLE);
                holder.tvPlayCntRight.setVisibility(View.VISIBLE);

                holder.textViewWrapperLeft = convertView.findViewById(R.id.text_banner_wrapper_left);
                holder.textViewWrapperMid = convertView.findViewById(R.id.text_banner_wrapper_mid);
                holder.textViewWrapperRight = convertView.findViewById(R.id.text_banner_wrapper_right);

                holder.textViewWrapperLeft.setVisibility(View.VISIBLE);
                holder.textViewWrapperMid.setVisibility(View.VISIBLE);
                holder.textViewWrapperRight.setVisibility(View.VISIBLE);


                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // The left cell always has an item for any row below getCount. The middle and right
            // cells are filled only when their index is still inside the list. For example, with 7
            // items, row 2 shows index 6 and hides the other two cells.
            if (mTimelineList != null && mTimelineList.size() > 0)
            {
                PaikuNode leftNode = mTimelineList.get(position * 3);
                PaikuUtils.setThumbnail(holder.ivLeft, leftNode.paikuServerThumbUrl, false);
                // The node is stored as the tag so that onClick can open it.
                holder.ivLeft.setTag(leftNode);
                holder.tvPlayCntLeft.setText(" " + leftNode.paikuViewCount);

                if (position * 3 + 1 < mTimelineList.size())
                {
                    holder.vMid.setVisibility(View.VISIBLE);
                    PaikuNode midNode = mTimelineList.get(position * 3 + 1);
                    PaikuUtils.setThumbnail(holder.ivMid, midNode.paikuServerThumbUrl, false);
                    holder.ivMid.setTag(midNode);
                    holder.tvPlayCntMid.setText(" " + midNode.paikuViewCount);

                }
                else
                {
                    // INVISIBLE keeps the empty cell's space, so the cells still showing keep
                    // their column widths.
                    holder.vMid.setVisibility(View.INVISIBLE);
                }

                if (position * 3 + 2 < mTimelineList.size())
                {
                    holder.vRight.setVisibility(View.VISIBLE);
                    PaikuNode rightNode = mTimelineList.get(position * 3 + 2);
                    PaikuUtils.setThumbnail(holder.ivRight, rightNode.paikuServerThumbUrl, false);
                    holder.ivRight.setTag(rightNode);
                    holder.tvPlayCntRight.setText(" " + rightNode.paikuViewCount);

                }
                else
                {
                    holder.vRight.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }
    }

    /**
     * add friend handler
     */
    private HttpHandler mAddFriendHandler = new HttpHandler()
    {

        @Override
        public void onStart(HttpResponse response)
        {

        }

        // Parses the response code. On a rejected code it delegates to onError.
        @Override
        public void onSuccess(HttpResponse response)
        {
            int rc = -1;
            HashMap<String, Object> responseMap;
            try
            {
                responseMap = XMLReader.parseToHashMap(response.getResponseString());
                rc = PaikuServerApi.getResponseCode(responseMap);
                PaikuLog.i(TAG, "add friend rc: " + rc);
                // Both 0 and 7021 count as accepted here. Any other code undoes the change made at
                // the tap, while a parse exception falls through to the update below.
                if (!(rc == 0 || rc == 7021))
                {// 添加好友失败
                    onError(response);
                    return;
                }
            }
            catch (XmlPullParserException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            userInfoNode.relationShip |= 1;
        }

        // Runs after a failed request or a rejected code from onSuccess. It clears bit 0 and shows
        // the button as not selected.
        @Override
        public void onError(HttpResponse response)
        {
            PaikuLog.e(TAG, "ADD FRIEND ERROR: " + response.getResponseString());
            // The change made at the tap did not happen.
            userInfoNode.relationShip &= 2;
            mAddDelFriend.setSelected(false);
        }

        @Override
        public void onCancel(HttpResponse response)
        {

        }

        @Override
        public void onRetry(HttpResponse response)
        {
        }
    };

    /**
     * del friend handler
     */
    private HttpHandler mDelFriendHandler = new HttpHandler()
    {

        // Handles the reply to a delete-friend request sent from the friend button.
        @Override
        public void onStart(HttpResponse response)
        {

        }

        // Any non-zero code from the delete request is treated as a failure.
        @Override
        public void onSuccess(HttpResponse response)
        {
            int rc = -1;
            HashMap<String, Object> responseMap;
            try
            {
                responseMap = XMLReader.parseToHashMap(response.getResponseString());
                rc = PaikuServerApi.getResponseCode(responseMap);
                PaikuLog.i(TAG, "delete friend rc: " + rc);
                // Any non-zero code undoes the change made at the tap, while a parse exception
                // falls through to the mask.
                if (rc != 0)
                {// 删除好友失败
                    onError(response);
                    return;
                }
            }
            catch (XmlPullParserException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            userInfoNode.relationShip &= 2;
        }

        // Sets bit 0 again and reselects the button, since the friendship was not removed.
        @Override
        public void onError(HttpResponse response)
        {
            PaikuLog.e(TAG, "delete FRIEND ERROR: " + response.getResponseString());
            userInfoNode.relationShip |= 1;
            mAddDelFriend.setSelected(true);
        }

        @Override
        public void onCancel(HttpResponse response)
        {

        }

        @Override
        public void onRetry(HttpResponse response)
        {
        }
    };

}
