/*
 * Holds one user's profile and fills it from a string-keyed map, where each recognised key sets
 * one field and any other key is dropped. Numeric fields are parsed from the value's text form. A
 * value whose text is not a plain integer throws NumberFormatException and stops the constructor,
 * leaving only the fields set so far. Entries under "SnsInfo" and "SnsList" become SnsInfoNode
 * objects collected in one shared list. The nested RelationShip constants name the codes held in
 * relationShip.
 */
package com.jalvebex.paiku.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UserInfoNode
{
	public long					userId;// userid
    public String               userNickName;// 用户昵称
	public String				userSignature;// 用户个性签名
    public String               userGender;// 用户性别
    public String               userHeadIconUrl,userBackgroundUrl;//用户头像url用户背景
    public int                  userFriendCnt;//好友数量
    public int                  userFollowerCnt;//粉丝数量
    public int                  userFavoriteItemCnt;
    public int                  userItemCount;//也就是排库的个数
    public int                  userFavoritedCnt;
    public int                  userCommentedCnt;
    public int                  userLevel;//用户等级
    public String               userLevelName;
    public String               userClientAccount;
    public String               userLevelIconUrl;//用户级别徽章url
    public int                  userScore;//用户分数
    public long                 userTimelinedate;//到限时长 单位时间戳
    public int                  userTimelinetype;//特殊用户的状态
    public String               userTimelineDesc;//时长描叙
    public int                  userSource;//用户来源
    /**
     * Set from the "is_friend" key; its values match the constants in RelationShip below.
     */
    public int                  relationShip;//0为未关注,1为关注,2为带关注,3为互相关注
    public String               userBirthday;//用户生日
    public String               userCity;//用户城市
    /**
     * Both the "SnsInfo" and the "SnsList" keys append to this one list; it stays null only when
     * neither key is present.
     */
    public ArrayList<SnsInfoNode>	snsInfoArray;//用户对应的其他sns信息
    /**
     * Starts at 0 and changes only when the map has a non-null "is_new" entry.
     */
    public int                  isNew = 0;
    public class RelationShip
    {
        public static final int FriendRelationshipNone = 0;//对方和我无关系
        public static final int FriendRelationshipFollowing = 1;
        public static final int FriendRelationshipFollowed = 2;
        public static final int FriendRelationshipBoth = 3;
    }

	/**
	 * Leaves every field at its Java default: numbers are 0, while strings and snsInfoArray are
	 * null.
	 */
	public UserInfoNode()
	{
	}

	/**
	 * Copies one field per recognised key; the unchecked warnings come from casting nested map and
	 * list values from Object to generic types. Keys are matched exactly and case-sensitively, so
	 * "User_Id" is ignored.
	 */
	@SuppressWarnings("unchecked")
	public UserInfoNode(HashMap<String, Object> aDic)
	{
		// HashMap iteration order is unspecified, so when both "SnsInfo" and "SnsList" are
		// present, the order of their entries in snsInfoArray is not fixed.
		Iterator<String> it = aDic.keySet().iterator();
		String strKey = null;
		Object object = null;
		while (it.hasNext())
		{
			strKey = it.next();
			object = aDic.get(strKey);
			// A null value skips the key, so the field keeps its default; for example, userLevel
			// stays 0.
			if (null == object)
			{
				continue;
			}
			if (strKey.equals("user_id"))
			{
				// The value may be any object whose toString text is parsed: Long 42 or "42" gives
				// 42, while "42.0" or "" throws.
				userId = Long.parseLong(object.toString());
			}
			else if (strKey.equals("nickname"))
			{
				userNickName = object.toString();
			}
			else if (strKey.equals("user_signature"))
			{
				userSignature = object.toString();
			}
            else if (strKey.equals("user_gender"))
            {
                userGender = object.toString();
            }
            else if (strKey.equals("user_head_icon"))
            {
                userHeadIconUrl = object.toString();
            }
            else if (strKey.equals("user_background"))
            {
                userBackgroundUrl = object.toString();
            }
            else if (strKey.equals("friend_count"))
            {
                // Integer.parseInt also throws for text outside the int range, such as
                // "3000000000".
                userFriendCnt = Integer.parseInt(object.toString());
            }
            else if (strKey.equals("follower_count"))
            {
                userFollowerCnt = Integer.parseInt(object.toString());
            }
            else if (strKey.equals("favorite_itemcount"))
            {
                userFavoriteItemCnt = Integer.parseInt(object.toString());
            }
            else if (strKey.equals("item_count"))
            {
                userItemCount = Integer.parseInt(object.toString());
            }
            else if (strKey.equals("favorited_count"))
            {
                userFavoritedCnt = Integer.parseInt(object.toString());
            }
            else if (strKey.equals("commented_count"))
            {
                userCommentedCnt = Integer.parseInt(object.toString());
            }
            else if (strKey.equals("user_level"))
            {
                userLevel = Integer.parseInt(object.toString());
            }
            else if (strKey.equals("user_score"))
            {
                userScore = Integer.parseInt(object.toString());
            }
            else if (strKey.equals("user_levelname"))
            {
                userLevelName = object.toString();
            }
            else if (strKey.equals("user_state"))
            {
                // ignored
            }
            else if (strKey.equals("user_client_account"))
            {
                userClientAccount = object.toString();
            }
            else if (strKey.equals("user_login"))
            {
                // ignored
            }
            else if (strKey.equals("timeline_date"))
            {
                userTimelinedate = Long.parseLong(object.toString());
            }
            else if (strKey.equals("timeline_type"))
            {
                userTimelinetype = Integer.parseInt(object.toString());
            }
            else if (strKey.equals("timeline_desc"))
            {
                userTimelineDesc = object.toString();
            }
            else if (strKey.equals("user_source"))
            {
                userSource = Integer.parseInt(object.toString());
            }
            else if (strKey.equals("user_birthday"))
            {
                userBirthday = object.toString();
            }
            else if (strKey.equals("user_city"))
            {
                userCity = object.toString();
            }
            else if (strKey.equals("is_friend"))
            {
                relationShip = Integer.parseInt(object.toString());
            }
            else if (strKey.equals("is_new"))
            {
                isNew = Integer.parseInt(object.toString());
            }
            else if (strKey.equals("SnsInfo"))
            {
                // The list is created before the type check, so a value that is not a map still
                // leaves an empty list rather than null.
                if(snsInfoArray == null)
                {
                    snsInfoArray = new ArrayList<SnsInfoNode>();
                }
                // Only a map value becomes a node; a value of any other type is dropped without
                // error.
                if (object instanceof HashMap)
                {
                    snsInfoArray.add(new SnsInfoNode((HashMap<String, Object>)object));
                }
            }
			else if (strKey.equals("SnsList"))
			{
                if(snsInfoArray == null)
                {
                    snsInfoArray = new ArrayList<SnsInfoNode>();
                }
                if (object instanceof HashMap)
                {
                    // "SnsList" wraps its entries under an inner "SnsInfo" key, which holds either
                    // a list of maps or a single map; both shapes are handled.
                    HashMap<String,Object> snsList = (HashMap<String,Object>) object;
                    Object objInfo = snsList.get("SnsInfo");
                    if (objInfo instanceof ArrayList)
                    {
                        ArrayList<Object> array = (ArrayList<Object>) objInfo;
                        for (Object snsItem : array)
                        {
                            // List items that are not maps are skipped, so [map, "x", map] adds
                            // two nodes.
                            if (snsItem instanceof HashMap)
                            {
                            	snsInfoArray.add(new SnsInfoNode((HashMap<String, Object>) snsItem));
                            }							
						}
                    }
                    else if (objInfo instanceof HashMap)// a single entry instead of a list
                    {
                        snsInfoArray.add(new SnsInfoNode((HashMap<String, Object>)objInfo));
                    }
                }
			}
			object = null;
		}
	}
}
