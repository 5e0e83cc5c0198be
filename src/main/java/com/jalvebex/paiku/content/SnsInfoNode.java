/*
 * Holds a user's social-network binding: site user id, name and head icon, a weibo user id, token
 * and name, plus source, state, input date and login type. The map constructor copies matching
 * keys, keeping the ids, names and token as strings. It parses source, state, input date and login
 * type as numbers.
 */
package com.jalvebex.paiku.content;

import java.util.HashMap;
import java.util.Iterator;

public class SnsInfoNode
{
	public String snsUserId;	
	public String snsUserName;	
	public String snsUserHeadicon;
	public String weiboUserId;	
	public String weiboToken;
	public String weiboUserName;
	public int weiboSource;      //sina qzone weixin
	public int weiboState;
	public long weiboInputDate;
	public int loginType;
	
	/**
	 * loginType starts at -1 here. The map constructor does not call this one, so a map without
	 * login_type leaves loginType at 0.
	 */
	public SnsInfoNode()
	{
		snsUserId = null;	
		snsUserName = null;
		snsUserHeadicon = null;
		weiboUserId = null;	
		weiboToken = null;
		weiboUserName = null;
		weiboSource = 0;
		weiboState = 0;
		weiboInputDate = 0;
		loginType = -1;
	}
	/**
	 * Key matching is exact and case-sensitive, and the keys mix snake_case (sns_user_id,
	 * login_type) with camelCase (snsUserName, weiboState, weiboInputdate). For example, a map
	 * that used weibo_state would leave weiboState at 0.
	 */
	public SnsInfoNode(HashMap<String, Object> snsInfo)
	{
		Iterator<String> keys = snsInfo.keySet().iterator();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object elementNode = snsInfo.get(key);
            if(elementNode == null)
        	{
        		continue;
        	}
            else if(key.equals("sns_user_id"))
            {
            	snsUserId = elementNode.toString();
            }
            else if(key.equals("snsUserName"))
            {
            	snsUserName = elementNode.toString();
            }
            else if(key.equals("snsUserHeadicon"))
            {
            	snsUserHeadicon = elementNode.toString();
            }
            else if(key.equals("weibo_user_id"))
            {
            	weiboUserId = elementNode.toString();
            }
            else if(key.equals("weibo_token"))
            {
            	weiboToken = elementNode.toString();
            }
            else if(key.equals("weibo_user_name"))
            {
            	weiboUserName = elementNode.toString();
            }
            else if(key.equals("weibo_source"))
            {
            	weiboSource = Integer.parseInt(elementNode.toString());
            }
            else if(key.equals("weiboState"))
            {
            	weiboState = Integer.parseInt(elementNode.toString());
            }
            else if(key.equals("weiboInputdate"))
            {
            	weiboInputDate = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("login_type"))
            {
            	loginType = Integer.parseInt(elementNode.toString());
            }
        }
	}	
}
