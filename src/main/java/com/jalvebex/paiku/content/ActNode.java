/*
 * Builds one activity record, either from a parsed key-value map or from the current row of a
 * database cursor. The map constructor matches known keys exactly and turns each value into text
 * with toString. It then parses numeric fields with Long.parseLong or Integer.parseInt. The cursor
 * constructor fills only the title, id and thumbnail URL, and both leave untouched fields at Java
 * defaults.
 */
package com.jalvebex.paiku.content;

import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;

public class ActNode
{
	public long actId;							//活动id
	public int actFinish;						//活动是否结束
	public int actItemCount;					//活动item数
	public int actPrizeCount;				
	public long actStartTime;					//活动开始时间
	public long actEndTime;						//活动结束时间
	public String actTitle;								//活动标题
	public String actDesc;						//活动描述
	public String actPrize;
	public String actThumbURL;					//活动缩略图地址
	public String actLargeThumbURL;				//活动大图缩略图地址
	public Uri actRuleUri;						//活动规则页地址
	public int actMvType;						//参加方式 0拍摄 其他MV
	public int actType;							//活动类型 1可参加
	
	/**
	 * Sets actFinish to -1; actRuleUri, actMvType and actType, which this constructor doesn't
	 * touch, stay null or 0.
	 */
	public ActNode()
	{
		actId = 0;
		actFinish = -1;
		actItemCount = 0;
		actPrizeCount = 0;
		actStartTime = 0;
		actEndTime = 0;
		actTitle = null;
		actDesc = null;
		actPrize = null;
		actThumbURL = null;
		actLargeThumbURL = null;
}
	
	/**
	 * This constructor does not call the no-arg one, so a missing act_finish key leaves actFinish
	 * at 0, not -1. Keys are handled one at a time in map order, so order doesn't matter. Null
	 * values are skipped and unknown keys are ignored. Numeric text that isn't a whole number,
	 * such as "12.5", throws NumberFormatException out of the constructor.
	 */
	public ActNode(HashMap<String, Object> node)
	{
		Iterator<String> keys = node.keySet().iterator();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object elementNode = node.get(key);
            if(elementNode == null)
        		{
        			continue;
        		}
            else if(key.equals("act_id"))
            {
            	// Going through toString lets the value arrive as a String or a boxed number: a
            	// Long 42 and the text "42" both give 42.
            	actId = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("act_finish"))
            {
            	actFinish = Integer.parseInt(elementNode.toString());
            }
            else if(key.equals("item_count"))
            {
            	actItemCount = Integer.parseInt(elementNode.toString());
            }
            else if(key.equals("prize_count"))
            {
            	actPrizeCount = Integer.parseInt(elementNode.toString());
            }
            else if(key.equals("act_start"))
            {
            	actStartTime = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("act_end"))
            {
            	actEndTime = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("act_title"))
            {
            	actTitle = elementNode.toString();
            }
            else if(key.equals("act_desc"))
            {
            	actDesc = elementNode.toString();
            }
            else if(key.equals("act_prize"))
            {
            	actPrize = elementNode.toString();
            }
            else if(key.equals("act_thumb"))
            {
            	actThumbURL = elementNode.toString();
            }
            else if(key.equals("act_larger"))
            {
            	actLargeThumbURL = elementNode.toString();
            }
            else if(key.equals("act_rule_url"))
            {
            	actRuleUri = Uri.parse(elementNode.toString());
            }
            else if(key.equals("act_mv_type"))
            {
            	actMvType = Integer.parseInt(elementNode.toString());
            }
            else if(key.equals("act_type"))
            {
            	actType = Integer.parseInt(elementNode.toString());
            }
        }
	}
	
	/**
	 * Expects the cursor to sit on a row with acttitle, actid and actthumburl columns; every other
	 * field keeps its default.
	 */
	public ActNode(Cursor aCursor)
	{
		int actTitleIndex = aCursor.getColumnIndex("acttitle");
		int actIDIndex = aCursor.getColumnIndex("actid");
		int actThumbURLIndex = aCursor.getColumnIndex("actthumburl");
		
		actTitle = aCursor.getString(actTitleIndex);
		actId = aCursor.getLong(actIDIndex);
		actThumbURL = aCursor.getString(actThumbURLIndex);
	}

}
