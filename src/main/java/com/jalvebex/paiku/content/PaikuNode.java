/*
 * Models one media item along with its activities, tags, comments and users, built either from a
 * nested parsed map or from one row of a database cursor. The map path runs the no-arg constructor
 * first, then parseMap. parseMap copies scalar keys and turns each *List key into ActNode,
 * TagNode, CommentNode or UserInfoNode objects, which it appends to the four lists. appendData
 * reruns parseMap on the same object, so a later map overwrites the scalars it names and adds to
 * the lists. The cursor path fills scalars only, writing the video path into paikuURL, whereas the
 * map path uses paikuServerItemUrl.
 */
package com.jalvebex.paiku.content;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PaikuNode 
{
	public static final String KEY_VIDEO_URL = "paiku_node_key_video_url";
	public static final String KEY_VIDEO_WIDTH = "paiku_node_key_video_width";
	public static final String KEY_VIDEO_HEIGHT = "paiku_node_key_video_height";
	public static final String KEY_VIDEO_DURATION = "paiku_node_key_video_duration";
	public static final String KEY_MUSIC_ID = "paiku_node_key_music_id";
	public static final String KEY_VIDEO_PURPOSE = "paiku_node_key_video_purpose";//视频用途
	public static final String KEY_THUMB_URL = "paiku_node_key_thumb_url";//缩略图地址
	public static final String KEY_SHOT_MODE = "paiku_node_key_shot_mode";
	public long paikuId;					//Paiku id
	public String paikuTitle;				//Paiku 标题
	public int paikuItemType;			//Paiku 媒体类型
	public String paikuTakenUser;			//Paiku 拍摄者
	public long paikuTakenUserId;		//Paiku 拍摄者ID
	public String paikuTakenUserHeadUrl;   //Paiku 拍摄用户的头像URL
	public String paikuItemHandlerName;	//Paiku 处理者
	public long paikuItemHandlerId;	//Paiku 处理者ID
	public String paikuItemHandlerHeadUrl;   //Paiku 处理用户的头像URL
	public int paikuFavoriteCount;		//Paiku 收藏数
	public int paikuCommentCount;		//Paiku 评论数
	public long paikuServerTimeStamp;	//Paiku 更新时间戳
	/**
	 * paikuArtURL and paikuURL are set only from the cursor, so a node built from a map keeps the
	 * empty strings from the no-arg constructor.
	 */
	public String paikuArtURL;			//Paiku  缩略图（本地路径）
	public String paikuServerThumbUrl;			//Paiku  缩略图（服务器路径）
	public String paikuServerItemUrl;	//Paiku  视频路径（服务器路径）
	public String paikuURL;				//Paiku  视频路径
	public long paikuItemCreatedTime;	//Paiku 拍摄时间戳
	public long paikuItemUpdatedTime;	//Paiku 更新时间戳
	public long paikuCreateDate;		//Paiku 上传时间戳
	public long paikuTakenTime;			//Paiku客户端拍摄时间
	public long paikuDuration;			//Paiku时长
	public int paikuViewCount;			//Paiku 观看次数
	public String paikuCustomTags;		//Paiku 话题
	public int paikuHeight;				//Paiku高
	public int paikuWidth;				//Paiku宽
	public int paikuShotMode;			//拍摄模式 单个照片或多个照片
	public int paikuShareMode;			//保存share的模式
	public String paikuShareURL;		//paiku分享路径
	public int paikuLike;				//用户是否赞paiku
	/**
	 * The fields from paikuGisX down to paikuOwnerUserId are filled only by the cursor
	 * constructor, with miID taken from the _id column. parseMap has no keys for them, so a node
	 * built from a map keeps 0 or null there.
	 */
	public long paikuGisX;
	public long paikuGisY;
	public long paikuMusicID;
	public String paikuTag;
	public String paikuActTitle;
	public long paikuActID;
	public long miID;
	public long paikuOwnerUserId;		//拥有者用户id
	
	/**
	 * No constructor here sets this, so it starts at 0; the layout-style constants below use 2 and
	 * 3.
	 */
	public int layoutStyle;
	/**
	 * Values for paikuItemType, which is read from item_type. The default of -1 matches neither 0
	 * nor 1, so a node whose map lacked item_type is distinguishable from both.
	 */
	public static final int PaikuItemTypeUpload = 0;		//上传或/redo的item
	public static final int PaikuItemTypeFavorite = 1;		//赞的item
	public static final int PaikuFavoriteItemLayoutStyleLeft = 2;		//赞的item图标在左边
	public static final int PaikuFavoriteItemLayoutStyleRight = 3;		//赞的item图标在右边
	
	/**
	 * Set only from the cursor column paikuuploadstatus; the no-arg constructor leaves it 0, which
	 * equals UploadStatus.DEFAULT.
	 */
	public int paikuUploadStatus;       //paiku上传状态
	/**
	 * These inner classes only hold int constants. Because the constants are static final, code
	 * reads them as PaikuNode.UploadStatus.FAILED without needing an instance.
	 */
	public class UploadStatus
	{
		public static final int DEFAULT = 0;		//默认状态    
		public static final int FAILED = 1;			//上传失败  
	}
	
	/**
	 * Each value is a separate bit (1, 2, 4, 8), so several fit in one int. For example, WEIBO |
	 * QZONE is 5, and (mode & QZONE) != 0 tests for one of them.
	 */
	public class ShareMode{
		public static final int WEIBO = 1;       //分享到sina weibo
		public static final int WEIXIN = 2;      //分享到Weixin
		public static final int QZONE = 4;       //分享到qzone
		public static final int QQWEIBO = 8;      //分享到qq weibo
	}
	
	public class VideoPurpose{
		public static final int DEFAULT = 0;       //default
		public static final int QZONE = 1;       //Qzone
	}
	
	/**
	 * parseMap only appends to these lists and never clears them.
	 */
	public ArrayList<ActNode> paikuItemActArray;					//paiku 所参加的活动列表
	public ArrayList<TagNode> paikuItemTagArray;					//Paiku 上的标签列表
	public ArrayList<CommentNode> paikuItemCommentArray;			//Paiku 上的评论列表
	public ArrayList<UserInfoNode> paikuItemFavUserArray;			//Paiku 上的 用户列表
	
	/**
	 * Every map or cursor build starts here. So the four child lists exist and are empty,
	 * paikuItemType is -1, and paikuTakenUser, paikuArtURL and paikuURL start as empty strings
	 * rather than null.
	 */
	public PaikuNode()
	{
		paikuId = 0;
		paikuTitle = null;
		paikuItemType = -1;
		paikuTakenUser = "";
		paikuTakenUserId = 0;
		paikuTakenUserHeadUrl = null;
		paikuItemHandlerName = null;
		paikuItemHandlerId = 0;
		paikuItemHandlerHeadUrl = null;
		paikuFavoriteCount = 0;
		paikuCommentCount = 0;
		paikuServerTimeStamp = 0;
		paikuArtURL = "";
		paikuURL = "";
		paikuItemCreatedTime = 0;
		paikuItemUpdatedTime = 0;
		paikuCreateDate = 0;
		paikuTakenTime = 0;
		paikuDuration = 0;
		paikuViewCount = 0;
		paikuCustomTags = null;
		paikuHeight = 0;
		paikuWidth = 0;
		paikuShotMode = 0;
		paikuShareMode = 0;
		paikuShareURL = null;
		paikuGisX = 0;
		paikuGisY = 0;
		paikuMusicID = 0;
		paikuTag = null;
		paikuActTitle = null;
		paikuActID = 0;
		paikuServerThumbUrl = null;
		paikuLike = 0;
		
		paikuItemActArray = new ArrayList<ActNode>();						//paiku 所参加的活动列表				
		paikuItemTagArray = new ArrayList<TagNode>();
		paikuItemCommentArray = new ArrayList<CommentNode>();
		paikuItemFavUserArray = new ArrayList<UserInfoNode>();
	}
	
	/**
	 * Runs the defaults first so that parseMap appends to existing lists and keys missing from the
	 * map keep the values set above.
	 */
	public PaikuNode(HashMap<String, Object> sourceHashMap)
	{
		this();
		parseMap(sourceHashMap);
		
	}
	
	/**
	 * Merges another map into this node: scalar keys present in it overwrite current values, other
	 * fields are kept, and the child lists grow. For example, a node holding 2 activities, given a
	 * map whose ActList has one ActInfo map, ends with 3. Passing the same map twice duplicates
	 * every child entry.
	 */
	public void appendData(HashMap<String, Object>sourceHashMap){
		parseMap(sourceHashMap);
	}
	
	/**
	 * Reads the cursor's current row, so the caller must move the cursor onto a row first. Only
	 * scalars are set. The four child lists stay empty, and the handler fields, paikuServerItemUrl
	 * and the created and updated times stay at their defaults.
	 */
	public PaikuNode(Cursor aCursor)
	{
		this();
		int miIDIndex = aCursor.getColumnIndex("_id");
		int paikuTitleIndex = aCursor.getColumnIndex("paikutitle");
		int paikuCustomTagIndex = aCursor.getColumnIndex("paikucustomtags");
		int paikuIDIndex = aCursor.getColumnIndex("paikuid");
		int paikuTakenTimeIndex = aCursor.getColumnIndex("paikutakentime");
		int paikuTakenUserIndex = aCursor.getColumnIndex("paikutakenuser");
		int paikuTakenUserIDIndex = aCursor.getColumnIndex("paikutakenuserid");
		int paikuServerItemURLIndex = aCursor.getColumnIndex("paikuurl");
		int paikuArtURLIndex = aCursor.getColumnIndex("paikuarturl");
		int paikuArtWebURLIndex = aCursor.getColumnIndex("paikuartweburl");
		int paikuWidthIndex = aCursor.getColumnIndex("paikuwidth");
		int paikuHeightIndex = aCursor.getColumnIndex("paikuheight");
		int paikuDurationIndex = aCursor.getColumnIndex("paikuduration");
		int paikuUploadStatusIndex = aCursor.getColumnIndex("paikuuploadstatus");
		int paikuLikeIndex = aCursor.getColumnIndex("paikulike");
		int paikuOwnerUserIDIndex = aCursor.getColumnIndex("paikuowneruserid");
		int paikuShareModeIndex = aCursor.getColumnIndex("paikusharemode");
		int paikuShotModeIndex = aCursor.getColumnIndex("paikushotmode");
		int paikuMusicIDIndex = aCursor.getColumnIndex("paikumusicid");
		int paikuGisXIndex = aCursor.getColumnIndex("paikugisx");
		int paikuGisYIndex = aCursor.getColumnIndex("paikugisy");
		int paikuTagIndex = aCursor.getColumnIndex("paikutag");
		int paikuActIDIndex = aCursor.getColumnIndex("paikuactid");
		int paikuActTitleIndex = aCursor.getColumnIndex("paikuacttitle");
		int paikuFavIndex = aCursor.getColumnIndex("paikufavcount");
		int paikuViewIndex = aCursor.getColumnIndex("paikuviewcount");
		int paikuCommentIndex = aCursor.getColumnIndex("paikucommentcount");
		
		// The row's _id goes to miID, separately from the server id in paikuid.
		miID = aCursor.getLong(miIDIndex);
		paikuTitle = aCursor.getString(paikuTitleIndex);
		paikuCustomTags = aCursor.getString(paikuCustomTagIndex);
		paikuId = aCursor.getLong(paikuIDIndex);
		paikuTakenTime = aCursor.getLong(paikuTakenTimeIndex);
		paikuTakenUser = aCursor.getString(paikuTakenUserIndex);
		paikuTakenUserId = aCursor.getLong(paikuTakenUserIDIndex);
		// The paikuurl column fills paikuURL, not paikuServerItemUrl, which only item_url from a
		// map sets.
		paikuURL = aCursor.getString(paikuServerItemURLIndex);
		paikuArtURL = aCursor.getString(paikuArtURLIndex);
		// paikuartweburl fills the same server thumbnail field that parseMap fills from
		// item_thumb.
		paikuServerThumbUrl = aCursor.getString(paikuArtWebURLIndex);
		paikuWidth = aCursor.getInt(paikuWidthIndex);
		paikuHeight = aCursor.getInt(paikuHeightIndex);
		paikuDuration = aCursor.getLong(paikuDurationIndex);
		paikuUploadStatus = aCursor.getInt(paikuUploadStatusIndex);
		paikuLike = aCursor.getInt(paikuLikeIndex);
		paikuOwnerUserId = aCursor.getLong(paikuOwnerUserIDIndex);
		paikuShareMode = aCursor.getInt(paikuShareModeIndex);
		paikuShotMode = aCursor.getInt(paikuShotModeIndex);
		paikuMusicID = aCursor.getLong(paikuMusicIDIndex);
		paikuGisX = aCursor.getLong(paikuGisXIndex);
		paikuGisY = aCursor.getLong(paikuGisYIndex);
		paikuTag = aCursor.getString(paikuTagIndex);
		paikuActID = aCursor.getLong(paikuActIDIndex);
		paikuActTitle = aCursor.getString(paikuActTitleIndex);
		paikuFavoriteCount = aCursor.getInt(paikuFavIndex);
		paikuViewCount = aCursor.getInt(paikuViewIndex);
		paikuCommentCount = aCursor.getInt(paikuCommentIndex);
	}
	
	/**
	 * Walks the map one key at a time, and order is irrelevant because each key writes its own
	 * field. Null values are skipped and unknown keys are ignored. A numeric key whose text isn't
	 * a whole number throws NumberFormatException, and fields from keys already visited stay
	 * updated.
	 */
	private void parseMap(HashMap<String, Object> sourceHashMap){
		Iterator<String> keys = sourceHashMap.keySet().iterator();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object elementNode = sourceHashMap.get(key);
        	if(elementNode == null)
        	{
        		continue;
        	}
	        else if(key.equals("item_id"))
	        {
	        	paikuId = Long.parseLong(elementNode.toString());
	        }
	        else if(key.equals("item_desc"))
	        {
	        	paikuTitle = elementNode.toString();
	        }
	        else if(key.equals("item_type"))
	        {
	        	paikuItemType = Integer.parseInt(elementNode.toString());
	        }
	        else if(key.equals("item_owner_name"))
	        {
	    		paikuTakenUser = elementNode.toString();
	        }
	        else if(key.equals("item_owner_id"))
	        {
	    		paikuTakenUserId = Long.parseLong(elementNode.toString());
	        }
	        else if(key.equals("item_owner_head"))
	        {
	    		paikuTakenUserHeadUrl = elementNode.toString();
	        }
	        else if(key.equals("item_handler_name"))
	        {
	    		paikuItemHandlerName = elementNode.toString();
	        }
	        else if(key.equals("item_handler_id"))
	        {
	    		paikuItemHandlerId = Long.parseLong(elementNode.toString());
	        }
	        else if(key.equals("item_handler_head"))
	        {
	    		paikuItemHandlerHeadUrl = elementNode.toString();
	        }
	        else if(key.equals("timestamp"))
	        {
	    		paikuServerTimeStamp = Long.parseLong(elementNode.toString());
	        }
	        else if(key.equals("item_thumb"))
	        {
	        	paikuServerThumbUrl = elementNode.toString();
	        }
	        else if(key.equals("item_url"))
	        {
	    		paikuServerItemUrl = elementNode.toString();
	        }
	        else if(key.equals("is_liked"))
	        {
	        	paikuLike = Integer.parseInt(elementNode.toString());
	        }
	        else if(key.equals("ActList"))
            {
            	// This null check matters only if a caller has set the public list to null,
            	// because after the no-arg constructor the list already exists.
            	if(paikuItemActArray==null){
            		paikuItemActArray = new ArrayList<ActNode>();
            	}
                // ActList must be a map whose ActInfo entry is either a list of maps or a single
                // map. Both shapes produce ActNode entries, so one activity and many are handled
                // alike. A non-map ActList, or an ActInfo of any other type, adds nothing.
                if(elementNode instanceof HashMap)
                {
                	Object childItem = ((HashMap<String, Object>)elementNode).get("ActInfo");
                	if(childItem instanceof ArrayList)
                	{
                		ArrayList<Object> nodeList = (ArrayList<Object>)childItem;
                		Iterator<Object> childKeys = nodeList.iterator();
                		Object childNode ;
                        while (childKeys.hasNext())
                        {
                        	childNode = childKeys.next();
        	                // List entries that are not maps are skipped silently instead of
        	                // failing the whole parse.
        	                if(childNode instanceof HashMap)
        	                {
        	                	paikuItemActArray.add(new ActNode((HashMap<String, Object>)childNode));
        	                }
                        }
                	}
                	else if(childItem instanceof HashMap)
                	{
                		paikuItemActArray.add(new ActNode((HashMap<String, Object>)childItem));
                	}
                }
            }
            else if(key.equals("TagList"))
            {
            	if(paikuItemTagArray==null){
            		paikuItemTagArray = new ArrayList<TagNode>();
            	}
                // Uses the same two shapes as ActList, under TagInfo: a list of maps adds one
                // TagNode per map, and a lone map adds one.
                if(elementNode instanceof HashMap)
                {
                	Object childItem = ((HashMap<String, Object>)elementNode).get("TagInfo");
                	if(childItem instanceof ArrayList)
                	{
                		ArrayList<Object> list = (ArrayList<Object>)childItem;
                		Iterator<Object> childKeys = list.iterator();
                		Object childNode ;
                        while (childKeys.hasNext())
                        {
                        	childNode = childKeys.next();
        	                if(childNode instanceof HashMap)
        	                {
        	                	paikuItemTagArray.add(new TagNode((HashMap<String, Object>)childNode));
        	                }
                        }
                	}
                	else if(childItem instanceof HashMap)
                	{
                		paikuItemTagArray.add(new TagNode((HashMap<String, Object>)childItem));
                	}
                }
            }
            else if(key.equals("CommentList"))
            {
            	if(paikuItemCommentArray==null){
            		paikuItemCommentArray = new ArrayList<CommentNode>();
            	}
                // Reads CommentInfo; each comment map becomes a CommentNode appended after any
                // comments already held, for example from an earlier appendData.
                if(elementNode instanceof HashMap)
                {
                	Object childItem = ((HashMap<String, Object>)elementNode).get("CommentInfo");
                	if(childItem instanceof ArrayList)
                	{
                		ArrayList<Object> nodeList = (ArrayList<Object>)childItem;
                		Iterator<Object> childKeys = nodeList.iterator();
                		Object childNode ;
                        while (childKeys.hasNext())
                        {
                        	childNode = childKeys.next();
        	                if(childNode instanceof HashMap)
        	                {
        	                	paikuItemCommentArray.add(new CommentNode((HashMap<String, Object>)childNode));
        	                }
                        }
                	}
                	else if(childItem instanceof HashMap)
                	{
                		paikuItemCommentArray.add(new CommentNode((HashMap<String, Object>)childItem));
                	}
                }
            }
            else if(key.equals("FavUserList"))
            {
            	if(paikuItemFavUserArray==null){
            		paikuItemFavUserArray = new ArrayList<UserInfoNode>();
            	}
                // Reads UserInfo; each map becomes a UserInfoNode appended to
                // paikuItemFavUserArray.
                if(elementNode instanceof HashMap)
                {
                	Object childItem = ((HashMap<String, Object>)elementNode).get("UserInfo");
                	if(childItem instanceof ArrayList)
                	{
                		ArrayList<Object> nodeList = (ArrayList<Object>)childItem;
                		Iterator<Object> childKeys = nodeList.iterator();
                		Object childNode ;
                        while (childKeys.hasNext())
                        {
                        	childNode = childKeys.next();
        	                if(childNode instanceof HashMap)
        	                {
        	                	paikuItemFavUserArray.add(new UserInfoNode((HashMap<String, Object>)childNode));
        	                }
                        }
                	}
                	else if(childItem instanceof HashMap)
                	{
                		paikuItemFavUserArray.add(new UserInfoNode((HashMap<String, Object>)childItem));
                	}
                }
            }
            else if(key.equals("favorite_count"))
            {
            	// Counts arrive as separate keys and are not derived from the list sizes, so
            	// favorite_count need not equal paikuItemFavUserArray.size().
            	paikuFavoriteCount = Integer.parseInt(elementNode.toString());
            }
            else if(key.equals("comment_count"))
            {
            	paikuCommentCount = Integer.parseInt(elementNode.toString());
            }
            else if(key.equals("create_date"))
            {
            	paikuCreateDate = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("item_created"))
            {
            	paikuItemCreatedTime = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("item_updated"))
            {
            	paikuItemUpdatedTime = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("item_taked"))
            {
            	paikuTakenTime = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("duration"))
            {
            	// Parsed as a long, so a fractional value such as "12.5" throws
            	// NumberFormatException.
            	paikuDuration = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("view_count"))
            {
            	paikuViewCount = Integer.parseInt(elementNode.toString());
            }
            else if(key.equals("ShareInfo"))
            {
            	// ShareInfo must be a HashMap whose share_url is a String or absent. It is cast
            	// without a type check, so any other shape throws ClassCastException. Only
            	// share_url is read from it.
            	paikuShareURL = (String) ((HashMap<String, Object>)elementNode).get("share_url");
            }
        }
	}
	
}
