package com.jalvebex.paiku.Utils;

import android.os.Message;

import com.cr_wd.android.network.HttpClient;
import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpParams;
import com.jalvebex.paiku.usermanger.UserManager;

/**
 * Builds parameter sets for the content server and sends each one as a GET through a single shared
 * HttpClient. Every public request method returns the task id that the client hands back, except
 * where a method returns -1 as noted.
 */
public class PaikuServerClient
{
	private static String tag ="PaikuUserServerClient";
	private HttpClient mHttpClient=null;//used to request http data;
	private static PaikuServerClient mInstance=null;
	public static final int OnlineDataRefreshStateReload = 0; //reload online video list;
	public static final int OnlineDataRefreshStateAppend = 1;//append online video list
	public static final int UserTimeLineTypeUpload = 0;
	public static final int UserTimeLineTypeLiked = 1;
	/**
	 * The instance and its HttpClient are created on the first call. Later calls return that same
	 * instance, so all requests share one client.
	 */
	public static PaikuServerClient Instance()
	{
		if(mInstance==null) 
		{
			mInstance = new PaikuServerClient();
			mInstance.mHttpClient = new HttpClient();
		}
		return mInstance;
	} 

	public static final int DEFAULT_PAGE_COUNT = 30;
	public static final int DEFAULT_PAGE_COUNT_DISCOVERY = 3;
	
	/**
	 * 获取profile页 某个好友或个人的主页 时间轴 timeline 数据列表 包括发布列表和喜欢列表
	 * @param userId 用户id
	 * @param  flag 是否用于详情页 flag=1是详情页，flag=0是timeline 页
	 * @param filter 筛选功能6=开球，7=图文、处女秀，10=技巧、内涵技巧、8=黄金球标准、唯美集锦、17=花式、特色、各种招，12=语录、特色球员，9=整场、现场直播
	 * @param type 类型 0默认返回 发布列表+类容 ；当type=1时 返回赞过的列表 content字段为空
	 * @param timestamps 时间戳  0是首页 非0上拉|下拉时使用
	 * @param pageCount 每页条数
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int  getTimelineItems(long userId,int flag, int filter,int type, long timestamps, int pageCount,final HttpHandler handler)
	{
		// type and timestamp are always sent. A timestamp of 0 asks for the first page, as the doc
		// above says.
		HttpParams params = new HttpParams();
		params.put("method", "item.timeline");
		params.put("type", type);
		params.put("timestamp", timestamps);
		// user_id, filter, pcount and flag go out only when greater than 0. Passing 0 or a
		// negative value leaves that field out of the request.
		if (userId > 0) { 
			params.put("user_id", userId);
		}
		if (filter > 0) {
			params.put("filter", filter);
		}
		if (pageCount > 0) {
			params.put("pcount", pageCount);
		}
		if (flag > 0) {
			params.put("flag", flag);
		}

		return requestHttp(params, handler);
	}

	/**
	 * 获取发现页分类列表 method=item.getcategorylist
	 * @param type 类型 :默认为0 1最热 推荐 2最新 3 全部按照分类
	 * @param vCount 画面总行数
	 * @param pageNum 页数
	 * @param pageCount 每页条数
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int getDiscoveryItems(int type, int vCount, int pageNum, int pageCount, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.getcategorylist");
		params.put("type", type);
		params.put("vcount",vCount);
		params.put("pnum", pageNum);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}
	
	/** 
	 * 名将风采列表 method=auth.gettalentlist;参数 pnum;pcount
	 * @param pageNum
	 * @param pageCount
	 * @param handler
	 * @return 
	 */
	public int getMasterList(int pageNum, int pageCount, final HttpHandler handler) 
	{
		HttpParams params = new HttpParams();
		params.put("method", "auth.gettalentlist");
		params.put("pnum", pageNum);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}
	
	/**
	 * 获取最新消息列表  method=item.getcommentlist;参数 type=1刚刚 type=2今天 type=3昨天
	 * @param type 类型 type=1刚刚 type=2今天 type=3昨天
	 * @param pageNum 页数
	 * @param pageCount 每页条数
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int getCommentList(int type, int pageNum, int pageCount, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.getcommentlist");
		params.put("type", type);
		params.put("pnum", pageNum);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}
	/**
	 * paiku通知列表 method=item.sysnotify;参数 type、pnum、pcount
	 * @param type 类型
	 * @param pageNum 页数
	 * @param pageCount 每页条数
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int getPaikuNotify(int type, int pageNum, int pageCount, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.sysnotify");
		params.put("type", type);
		params.put("pnum", pageNum);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}
	
	public class ShareType {
		public static final int VIDEO = 0;
		public static final int EVENT = 1;
	}
	
	/** 获取paiku详情 method=item.iteminfo
	 * @param paiku_id 视频id
	 * @param favCount 返回喜欢人的个数，大于0时才提交
	 * @param comCount 返回评论的个数，大于0时才提交
	 * @param handler
	 * @return
	 */
	public int getItemInfo(long paiku_id, int favCount, int comCount, final HttpHandler handler) 
	{
		HttpParams params = new HttpParams();
		// item_id is always sent. fav_count and com_count are left out when they are 0 or below.
		params.put("method", "item.iteminfo");
		params.put("item_id", paiku_id);
		
		if (favCount > 0) {
			params.put("fav_count", favCount);
		}
		if (comCount > 0) {
			params.put("com_count", comCount);
		}
		return requestHttp(params, handler);
	}

	/** 获取个人中心关注用户列表 method=relation.getrelationlist; 参数 type,user_id(可选),pnum,pcount
	 * @param Type		：		0所有关系，1我的粉丝，2我关注的人，3共同关注的人
	 * @param pageNum	：		页码
	 * @param pageCount	：		每一页记录个数
	 * @param lUserID 用户id，大于0时才提交
	 * @param handler
	 * @return
	 */
	public int getRelationList(int Type, int pageNum, int pageCount, long lUserID, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "relation.getrelationlist");
		params.put("type", Type);
		// user_id is left out when lUserID is 0 or negative, while type, pnum and pcount are
		// always sent.
		if(lUserID>0)
			params.put("user_id", lUserID);
		params.put("pnum", pageNum);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}
	
	/**
	 * 获取活动的视频列表 method=item.getactitemlist;参数 act_id pnum、pcount
	 * @param lActId 活动id
	 * @param pageNum 页数
	 * @param pageCount 每页条数
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int getActItemList(long lActId, int pageNum, int pageCount, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.getactitemlist");
		params.put("act_id", lActId);
		params.put("pnum", pageNum);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}
	/** paiku的喜欢列表 method=item.getfavuserlist
	 * @param paikuID		：		paiku视频id
	 * @param pageNum		：		页数
	 * @param pageCount		：		每页数
	 * @param handler
	 * @return
	 */
	public int getFavUserlist(long paikuID, int pageNum, int pageCount, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.getfavuserlist");
		params.put("item_id", paikuID);
		params.put("pnum", pageNum);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}
	
	/**
	 * 获取活动详情 method=item.actinfo;参数 act_id flag=1 pcount
	 * @param lActId 活动id
	 * @param pageCount 每页条数 
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int getActInfo(long lActId, int pageCount, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.actinfo");
		params.put("act_id", lActId);
		// flag is always 1 here. pcount is sent even when it is 0 or negative, unlike in the
		// timeline request.
		params.put("flag", 1);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}
	
	/**
	 * 作者、上传。喜欢总榜 method=item.topitemlist;参数 type pnum、pcount
	 * @param type 类型
	 * @param pageNum 页数
	 * @param pageCount 每页条数
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int getTopItems(int type, int pageNum, int pageCount, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.topitemlist");
		params.put("type", type);
		params.put("pnum", pageNum);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}
	
	/**
	 * 请求发现页某个目录的视频列表 
	 * @param lCtId 目录id
	 * @param pageNum 页数
	 * @param pageCount 每页条数 
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int getCategoryVideo(long lCtId, int pageNum, int pageCount, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.getcategoryvideo");
		params.put("ct_id", lCtId);
		params.put("pnum", pageNum);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}
	
	
	/**
	 * 根据tag获取视频信息 
	 * @param tagId 标签id
	 * @param pageNum 页数
	 * @param pageCount 每页条数 
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int getTagVideo(long tagId, int pageNum, int pageCount, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.gettagitemlist");
		params.put("tag_id", tagId);
		params.put("pnum", pageNum);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}
	
	/**
	 * 获取视频的评论列表 method=item.getcommentlist;参数 item_id,type,pnum、pcount
	 * @param itemId 视频id
	 * @param itemtype 类型
	 * @param pageNum 页数
	 * @param pageCount 每页条数
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int getComment(long itemId, int itemtype, int pageNum, int pageCount, final HttpHandler handler) {
		HttpParams params = new HttpParams();
		// This uses the same method name as getCommentList and differs only by also sending
		// item_id.
		params.put("method", "item.getcommentlist");
		params.put("item_id", itemId);
		params.put("type", itemtype);
		params.put("pnum", pageNum);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}
	/** 喜欢一个paiku 
	 * @param paiku_id		：		视频id
	 * @param handler
	 * @return
	 */
	public int addFavorite(long paiku_id, final HttpHandler handler) 
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.addfavorite");
		params.put("item_id", paiku_id);
		return requestHttp(params, handler);
	}
	/**
	 * 取消喜欢id为paiku_id的视频  
	 * @param paiku_id		：		视频id 
	 * @param handler
	 * @return
	 */
	public int delFavorite(long paiku_id, final HttpHandler handler) 
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.delfavorite");
		params.put("item_id", paiku_id);
		return requestHttp(params, handler);
	}
	/**
	 * 给id为paiku_id的视频添加评论  
	 * @param paiku_id		：		视频id 
	 * @param comment_id	：		回复的评论id，大于0时才提交
	 * @param comStr		：		评论内容
	 * @param handler
	 * @return
	 */
	public int addComment(long paiku_id, long comment_id,String comStr , final HttpHandler handler) 
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.addcomment");
		params.put("item_id", paiku_id);
		// comment_id goes out only when greater than 0. The comment text goes out only when it is
		// non-null and non-empty, so an empty comStr still sends the request, just without a
		// comment field.
		if(comment_id>0)
			params.put("comment_id", comment_id);
	    if(comStr!=null && comStr.length()>0)
	     params.put("comment", comStr);
		return requestHttp(params, handler);
	}
	
	/** 获取视频的标签 type 0全部,1最热
	 * @param nType 类型
	 * @param handler
	 * @return
	 */
	public int getTags(int nType, final HttpHandler handler) {
		HttpParams params = new HttpParams();
		params.put("method", "item.gettaglist");
		params.put("type", nType);
		return requestHttp(params, handler);
	}
	
	/** 获取活动列表 method=item.getactlist; type-int.0全部，1最热
	 * @param nType		：    类型
	 * @param handler
	 * @return
	 */
	public int getActs(int nType, final HttpHandler handler) 
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.getactlist");
		params.put("type", nType);
		return requestHttp(params, handler);
	}
	
	/** 同步paiku数据 method=item.sync; 
	 * @param handler
	 * @return
	 */
	public int syncPaikuData(final HttpHandler handler) 
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.sync");
		return requestHttp(params, handler);
	}

	/** 获取paiku推荐 method=auth.recommend;参数 pnum、pcount
	 * @param pageNum 页数
	 * @param pageCount 每页条数
	 * @param handler
	 * @return
	 */
	
	public int getAuthRecommand(int pageNum, int pageCount, final HttpHandler handler) 
	{
		HttpParams params = new HttpParams();
		params.put("method", "auth.recommend");
		params.put("pnum", pageNum);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}

	/** 获取视频的真实播放地址 method=item.getplayurl
	 * @param lPaikuId		：		视频id
	 * @param handler
	 * @return
	 */
	public int getPaikuPlayerUrl(long lPaikuId, final HttpHandler handler) 
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.getplayurl");
		params.put("item_id", lPaikuId);
		return requestHttp(params, handler);
	}
	// 分享paiku到服务器
	public int sharePaiku(long paikuId, int shareType, String paikuTitle,
			int snsSourceID, int ttSNSType, String accessToken, String userId,
			final HttpHandler handler) {
		HttpParams params = new HttpParams();
		params.put("method", "item.share");
		// Unlike most requests here, ids and numbers are put in as strings rather than ints.
		params.put("item_id", Long.toString(paikuId));
		params.put("item_type", Integer.toString(shareType));
		if (paikuTitle != null && paikuTitle.length() > 0) {
			params.put("description", paikuTitle);
		}
		params.put("weibo_source", Integer.toString(snsSourceID));
		//如果是qq微博 需要type=1|2 表示qq空间还是微博
		params.put("type", Integer.toString(ttSNSType));
		params.put("access_token", accessToken);
		params.put("sns_user_id", userId);
		
		return requestHttp(params, handler);
	}
	
	/**
	 * Values for the ttSNSType argument of sharePaiku, which is sent as its type field.
	 */
	public class TencentType {
		public static final int QQWEIBO = 1;
		public static final int QZONE = 2;
	}

	/** 获取分享地址 method=item.getshareurl; 参数 item_id, item_type
	 * @param itemId 视频或活动id
	 * @param itemType ShareType.VIDEO 或 ShareType.EVENT
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int getShareUrl(long itemId, int itemType, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.getshareurl");
		params.put("item_id", itemId);
		params.put("item_type", itemType);
		return requestHttp(params, handler);
	}

	/** 上报分享结果 method=item.sharereport; 参数 item_id, platform, result
	 * @param itemId 视频或活动id
	 * @param platform 1微信朋友圈, 2微信好友, 4QQ空间
	 * @param result 0成功, 1失败, 2取消
	 * @param handler 回调handler，可为null
	 * @return 任务id
	 */
	public int reportShareResult(long itemId, int platform, int result, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.sharereport");
		params.put("item_id", itemId);
		params.put("platform", platform);
		params.put("result", result);
		return requestHttp(params, handler);
	}

	/** 搜索用户 method=auth.searchuserlist; 参数 nickname 昵称,pnum;pcount; 
	 * @param nickName		：		搜索关键词
	 * @param pageNum 页数
	 * @param pageCount	每页条数
	 * @param handler
	 * @return
	 */
	public int searchUserList(String nickName, int pageNum, int pageCount, final HttpHandler handler) 
	{
		HttpParams params = new HttpParams();
		params.put("method", "auth.searchuserlist");
		params.put("nickname", nickName);
		params.put("pnum", pageNum);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}
	
	/** 新增好友 method=relation.addfriend;参数 user_id；
	 *  
	 * @param shared_id		：		要新增的好友的user_id
	 * @param handler
	 * @return
	 */
	public int addFriend(long shared_id, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "relation.addfriend");
		// The user id is sent as a decimal string, for example 1024 becomes "1024".
		params.put("user_id", Long.toString(shared_id));
		return requestHttp(params, handler);
	}
	/** 去除关注 method=relation.delfriend;参数 user_id  
	 * @param shared_id		：		要去除的用户id
	 * @param handler
	 * @return
	 */
	public int delFriend(long shared_id, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "relation.delfriend");
		params.put("user_id", Long.toString(shared_id));
		return requestHttp(params, handler);
	}
	
	/**获取通知数据
	 * method=item.notify
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int requestNotify(final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.notify");
		return requestHttp(params, handler);
	}
	
	/**视频举报 
	 * @param paikuId 视频id
	 * @param userId 用户id
	 * @param content 举报内容描述，可选	
	 * @param handler 回调handler
	 * @return 任务id,视频id和用户id都无效时返回-1.
	 */
	public int reportItem(long paikuId,long userId,String content,final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.report");		
		// Ids go out only when positive, and description goes out whenever content is non-null,
		// including an empty string. When both ids are 0 or below, the method returns -1 and the
		// params built here are dropped without a request.
		if(paikuId>0)
			params.put("item_id", paikuId);
		if(userId>0)
			params.put("user_id", userId);
		if(content!=null)
		params.put("description", content);
		// 否则无效举报
		if(paikuId <= 0 && userId <= 0) return -1;
		
		return requestHttp(params, handler);
	}
	
	/**删除视频 
	 * @param paikuId 视频id，必须
	 * @param handler 回调handler
	 * @return 任务id,视频id无效时返回-1.
	 */
	public int deleteItem(long paikuId,final HttpHandler handler)
	{
		// This check comes before any params are built, so an id of 0 or below returns -1 and
		// sends nothing.
		if(paikuId<=0) {
			return -1;
		}
		HttpParams params = new HttpParams();
		params.put("method", "item.delitem");		
		params.put("item_id", paikuId);
		return requestHttp(params, handler);
	}
	
	
	/** 获取活动的MV列表 method=item.getmvlist; 参数 act_id, pnum, pcount
	 * @param actId 活动id
	 * @param pageNum 页数
	 * @param pageCount 每页条数
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int getMvList(long actId, int pageNum, int pageCount, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.getmvlist");
		params.put("act_id", actId);
		params.put("pnum", pageNum);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}

	/** 获取MV的播放地址 method=item.getmvplayurl; 参数 mv_id
	 * @param mvId MV id
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int getMvPlayUrl(long mvId, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "item.getmvplayurl");
		params.put("mv_id", mvId);
		return requestHttp(params, handler);
	}

	/** 获取音乐榜单 method=music.getbillboard
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int getMusicBillboard(final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "music.getbillboard");
		return requestHttp(params, handler);
	}

	/** 获取榜单的歌曲列表 method=music.getsonglist; 参数 type_id, pnum, pcount
	 * @param typeId 榜单id
	 * @param pageNum 页数
	 * @param pageCount 每页条数
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int requestSongList(long typeId, int pageNum, int pageCount, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "music.getsonglist");
		params.put("type_id", typeId);
		params.put("pnum", pageNum);
		params.put("pcount", pageCount);
		return requestHttp(params, handler);
	}

	/** 获取歌曲的播放地址 method=music.getplayurl; 参数 song_id
	 * @param songId 歌曲id
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int getSongPlayUrl(long songId, final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "music.getplayurl");
		params.put("song_id", songId);
		return requestHttp(params, handler);
	}

	/** 取消请求: 向请求的回调handler发送 what=3, arg1=任务id
	 * @param requestId 任务id
	 * @param handler 发出请求时的回调handler
	 */
	public void cancelRequest(int requestId, final HttpHandler handler)
	{
		if (handler != null && requestId >= 0)
		{
			Message message = handler.obtainMessage();
			message.what = 3;
			message.arg1 = requestId;
			handler.sendMessage(message);
		}
	}

	/**
	 * Adds the fields every content request carries, signs the set, and sends a GET to
	 * PAIKU_SERVER. It returns the client's task id.
	 */
	private int requestHttp(HttpParams params, final HttpHandler handler) 
	{
		// A null params still yields a signed request that carries only the common fields.
		if (params == null) {
			params = new HttpParams();
		}
		// os is sent as the int 1 here, while PaikuUserServerClient sends it as the string "1".
		params.put("os", 1);
		params.put("apksource", PhInfo.getInstance().getApkSource());
		params.put("appkey", "YOUR_APP_KEY");
		String token = "YOUR_DEFAULT_TOKEN";
		String currentToken = UserManager.Instance().getToken();
		// When the manager holds no token or an empty one, it is reloaded from preferences before
		// the second read below.
		if (currentToken == null || currentToken.length() <= 0) { // 没有token时尝试从配置加载
			UserManager.Instance().loadFromPreferences();
		}
		// Any non-null token replaces the default, so the default goes out only when the manager
		// still has none after reloading.
		if (UserManager.Instance().getToken() != null) {
			token = UserManager.Instance().getToken();
		}
		params.put("token", token);
		
		// The signature is computed over the params present at this point. Every other put must
		// stay above this line, and appsig must be added last.
		String sig = PaikuServerApi.getAppsig(params);
		params.put("appsig", sig);

		PaikuLog.d(tag, PaikuServerApi.PAIKU_SERVER);
		
		return mHttpClient.get(PaikuServerApi.PAIKU_SERVER, params, handler);
	}

}
