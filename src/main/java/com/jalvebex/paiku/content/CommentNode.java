/*
 * Holds one comment on an item, filled from a parsed map whose keys mirror the field names in
 * snake_case. Each non-null value is turned into text with toString. The id, type, time and is_new
 * values are parsed as numbers, and the rest are kept as strings.
 */
package com.jalvebex.paiku.content;

import java.util.HashMap;
import java.util.Iterator;

public class CommentNode
{
	//评论部分
	public long commentId;		//评论编号
	public int commentType;				//评论的类型
	public long commentCreated;			//评论时间
	public long commenterId;			//评论者编号
	public long itemId;				//评论item编号
	/**
	 * Stays 0 when parent_user_id is absent from the map.
	 */
	public long parentUserId;	//被评论的user的id
	public String comment;						//评论内容
	public String commenterHeadIcon;			//评论者头像
	public String commenterName;				//评论者昵称（用户名）
	public String itemThumb;			//评论item的缩略图
	public String parentUserName;		//被评论的user的name
	public int isNew;
	
	/**
	 * Sets the same zero and null values that Java defaults already give, so a map with no
	 * matching keys yields an equal node.
	 */
	public CommentNode()
	{
		commentId = 0;
		commentType = 0;
		commentCreated = 0;
		commenterId = 0;
		itemId = 0;
		parentUserId = 0;
		comment = null;
		commenterHeadIcon = null;
		commenterName = null;
		itemThumb = null;
		parentUserName = null;
		isNew = 0;
	}
	/**
	 * Handles each key on its own, so map order doesn't matter. A null value or unknown key leaves
	 * that field at its default. Non-integer text under a numeric key throws NumberFormatException
	 * to the caller, and fields set by earlier keys are then lost with the object.
	 */
	public CommentNode(HashMap<String, Object> commentNode)
	{
		Iterator<String> keys = commentNode.keySet().iterator();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object elementNode = commentNode.get(key);
            if(elementNode == null)
        		{
        			continue;
        		}
            else if(key.equals("comment_id"))
            {
            	// Long.parseLong accepts only whole-number text: "1001" gives 1001, while "1001.0"
            	// or "abc" throws.
            	commentId = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("comment_type"))
            {
            	commentType = Integer.parseInt(elementNode.toString());
            }
            else if(key.equals("comment_created"))
            {
            	commentCreated = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("commenter_id"))
            {
            	commenterId = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("item_id"))
            {
            	itemId = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("parent_user_id"))
            {
            	parentUserId = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("comment"))
            {
            	comment = elementNode.toString();
            }
            else if(key.equals("commenter_head_icon"))
            {
            	commenterHeadIcon = elementNode.toString();
            }
            else if(key.equals("commenter_name"))
            {
            	commenterName = elementNode.toString();
            }
            else if(key.equals("item_thumb"))
            {
            	itemThumb = elementNode.toString();
            }
            else if(key.equals("parent_user_name"))
            {
            	parentUserName = elementNode.toString();
            }
            else if(key.equals("is_new"))
            {
            	isNew = Integer.parseInt(elementNode.toString());
            }
        }
	}

}
