/*
 * Holds, as string constants, the element and attribute names found in a response document, plus
 * one value, TAG_RESPONSE_0. The names are grouped by record kind: share, category, activity,
 * item, user, comment, SNS, notification and tag. Wrapper names in CapitalCase, such as
 * CategoryList and CategoryInfo, sit above snake_case field names. Read through XMLReader, each
 * name becomes a HashMap key, so spelling and case must match the document exactly. No value here
 * contains a dot, which retrieveXMLMapForPath uses to split a path.
 */
package com.jalvebex.paiku.Utils;

/**
 * Interface fields are implicitly public, static and final, so the modifiers written below change
 * nothing, and a class that implements this interface can use the names without qualifying them.
 */
public interface ResponseTag
{
	/**
	 * Unlike the other constants, this is a value rather than a name: an XML name cannot start
	 * with a digit, so "0" can only appear as text or as an attribute value.
	 */
	static final String TAG_RESPONSE_0 = "0";		//返回成功
	//通用数据定义
	static final String TAG_RESPONSE = "response";
	static final String TAG_RC = "rc";
	static final String TAG_AT_RC = "@rc";
	static final String TAG_MSG = "msg";
	static final String TAG_TOKEN = "token";
	
	//ShareInfo 分享信息
	static final String TAG_SHAREINFO = "ShareInfo";
	static final String TAG_PLAYERURL_LIST = "PlayUrlList";
	static final String TAG_PLAYERURL = "PlayUrl";
	static final String TAG_TYPE = "type";
	static final String TAG_VIEW_COUNT = "view_count";
	static final String TAG_DURATION = "duration";
	static final String TAG_ITEM_STAMP = "timestamp";
	static final String TAG_RANGE = "range";
	static final String TAG_SHARE_URL = "share_url";
	
	//Category Info
	static final String TAG_CT_LIST = "CategoryList";
	static final String TAG_CT_INFO = "CategoryInfo";
	
	static final String TAG_CT_ID = "ct_id";
	static final String TAG_CT_TITLE = "ct_title";
	static final String TAG_CT_DESC = "ct_desc";
	static final String TAG_CT_ICON = "ct_icon";
	static final String TAG_COUNT = "count";
	
	//Activity Info
	static final String TAG_ACT_LIST = "ActList";
	static final String TAG_ACT_INFO = "ActInfo";
	
	static final String TAG_ACT_ID = "act_id";
	static final String TAG_ACT_TITLE = "act_title";
	static final String TAG_ACT_DESC = "act_desc";
	static final String TAG_ACT_LARGER = "act_larger";
	static final String TAG_ACT_THUMB = "act_thumb";
	static final String TAG_ACT_START = "act_start";
	static final String TAG_ACT_END = "act_end";
	static final String TAG_ACT_PRIZE = "act_prize";
	static final String TAG_ACT_FINISH = "act_finish";
	
	//ItemList,Item info 列表
	static final String TAG_ITEM_LIST = "ItemList";
	/**
	 * An index step such as "ItemList.ItemInfo.1.item_id" works only when two or more ItemInfo
	 * elements made an ArrayList. With just one ItemInfo, the map is searched for a key "1", and
	 * the lookup returns null.
	 */
	static final String TAG_ITEM_INFO = "ItemInfo";
	static final String TAG_TOTAL_COUNT = "total_count";
	static final String TAG_ITEM_CREATED = "item_created";
	static final String TAG_ITEM_UPDATED = "item_updated";
	
	static final String TAG_ITEM_ID = "item_id";
	static final String TAG_ITEM_TYPE = "item_type";
	static final String TAG_ITEM_TAKED = "item_taked";
	static final String TAG_ITEM_DESC = "item_desc";
	static final String TAG_ITEM_THUMB = "item_thumb";
	static final String TAG_ITEM_URL = "item_url";
	
	static final String TAG_ITEM_HANDLER_HEAD = "item_handler_head";
	static final String TAG_ITEM_HANDLER_ID = "item_handler_id";
	static final String TAG_ITEM_HANDLER_NAME = "item_handler_name";
	static final String TAG_ITEM_OWNER_HEAD = "item_owner_head";
	static final String TAG_ITEM_OWNER_ID = "item_owner_id";
	static final String TAG_ITEM_OWNER_NAME = "item_owner_name";
	
	//Action Info
	static final String TAG_IS_NEW = "is_new";
	static final String TAG_COMMENT_COUNT = "comment_count";
	static final String TAG_IS_LIKED = "is_liked";
	static final String TAG_FAVORITE_COUNT = "favorite_count";
	static final String TAG_USER_LIST = "UserList";
	
	//User Info
	static final String TAG_USER_INFO = "UserInfo";
	
	static final String TAG_USER_ID = "user_id";
	static final String TAG_NICKNAME = "nickname";
	static final String TAG_USER_HEAD_ICON = "user_head_icon";
	
	static final String TAG_USER_CITY = "user_city";
	static final String TAG_USER_BACKGROUND = "user_background";
	static final String TAG_USER_GENDER = "user_gender";
	static final String TAG_USER_BIRTHDAY = "user_birthday";
	static final String TAG_USER_SIGNATURE = "user_signature";
	static final String TAG_USER_STATE = "user_state";
	static final String TAG_USER_LEVEL = "user_level";
	static final String TAG_USER_LEVELNAME = "user_levelname";
	static final String TAG_USER_SCORE = "user_score";
	static final String TAG_LOGIN_TYPE = "login_type";
	
	static final String TAG_ITEM_COUNT = "item_count";
	static final String TAG_FOLLOWER_COUNT = "follower_count";  //fans_count
	static final String TAG_FRIEND_COUNT = "friend_count"; ////follow_count
	static final String TAG_IS_FRIEND = "is_friend";//是否已是朋友
	
	static final String TAG_WEIBO_USER_ID = "weibo_user_id";
	static final String TAG_WEIBO_USER_NAME = "weibo_user_name";
	static final String TAG_USER_TIMELINE_TYPE = "timeline_type";
	static final String TAG_USER_SOURCE = "user_source";	//用户的注册来源
	static final String TAG_WEIBO_SOURCE = "weibo_source";	//微博Code
	
	static final String TAG_CREATE_DATE = "create_date";
	static final String TAG_PRIZE_COUNT = "prize_count";
	static final String TAG_FAVORITE_ITEM_COUNT = "favorite_itemcount";
	
	static final String TAG_COMMENTED_COUNT = "commented_count";
	static final String TAG_FAVORITED_COUNT = "favorited_count";
	static final String TAG_USER_TIMELINE_DATE = "timeline_date";
	static final String TAG_USER_TIMELINE_DESC = "timeline_desc";
	
	//CommentList 评论、通知
	static final String TAG_COMMENT_LIST = "CommentList";
	static final String TAG_COMMENT_INFO = "CommentInfo";
	
	static final String TAG_PARENT_USER_ID = "parent_user_id";
	static final String TAG_PARENT_USER_NAME = "parent_user_name";
	static final String TAG_COMMENT_ID = "comment_id";
	static final String TAG_COMMENT_CREATED = "comment_created";
	static final String TAG_COMMENT_TYPE = "comment_type";
	/**
	 * The constant is named CONTENT, but its key is the bare "comment", not a comment_-prefixed
	 * key like its neighbours.
	 */
	static final String TAG_COMMENT_CONTENT = "comment";
	
	static final String TAG_COMMENT_COMMENTER_HEAD_ICON = "commenter_head_icon";
	static final String TAG_COMMENT_COMMENTER_ID = "commenter_id";
	static final String TAG_COMMENT_COMMENTER_NAME = "commenter_name";
	
	//SnsList 用户更多信息
	static final String TAG_SNS_LIST = "SnsList";
	static final String TAG_SNS_INFO = "SnsInfo";
	
	static final String TAG_SNS_USER_ID = "sns_user_id";
	/**
	 * These two keys are camelCase, unlike the snake_case keys around them, and lookups are
	 * case-sensitive, so "snsUserName" will not match "sns_user_name".
	 */
	static final String TAG_SNS_USER_HEAD_ICON = "snsUserHeadicon";
	static final String TAG_SNS_USER_NAME = "snsUserName";
	
	//NotifyList Notify 推送列表
	static final String TAG_NOTIFYTYPELIST = "NotifyTypeList";
	static final String TAG_NOTIFYLIST = "NotifyList";
	static final String TAG_NOTIFYTYPE = "NotifyType";
	static final String TAG_NOTIFYINFO = "NotifyInfo";
	
	static final String TAG_NOTIFYTITLE = "notify_title";
	static final String TAG_NOTIFY_CONTENT = "notify_content";
	static final String TAG_NOTIFUDATE= "notify_date";
	
	/**
	 * These two keys are also camelCase, while weibo_token below is snake_case, so each must be
	 * written exactly as given.
	 */
	static final String TAG_WEIBO_INPUTDATE = "weiboInputdate";
	static final String TAG_WEIBO_STATE = "weiboState";
	static final String TAG_WEIBO_TOKEN = "weibo_token";
	
	static final String TAG_USER_CLIENT_ACCOUNT = "user_client_account";
	
	//FavUserList 收藏的用户列表
	static final String TAG_FAV_USER_LIST = "FavUserList";
	
	//Tag
	static final String TAG_TAG_LIST = "TagList";
	static final String TAG_TAG_INFO = "TagInfo";
	static final String TAG_TAG_ID = "tag_id";
	static final String TAG_TAG_NAME = "tag_name";
}
