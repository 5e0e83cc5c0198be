/*
 * Holds one notification entry parsed from a map with is_new, notify_date, notify_title and
 * notify_content keys.
 */
package com.jalvebex.paiku.content;

import java.util.HashMap;
import java.util.Iterator;

public class NewsInfoNode
{
	//新闻部分
	public int isNew = 0;	
	public long newsCreated = 0;			//新闻创建时间
	public String newsTitle = null;		//新闻title
	public String newsContent = null;		//新闻内容
	/**
	 * The field initializers run for both constructors, so the map constructor also starts from
	 * these values.
	 */
	public NewsInfoNode()
	{
		isNew = 0;
		newsCreated = 0;
		newsTitle = null;
		newsContent = null;
	}
	/**
	 * Skips null values and other keys. notify_date goes through Long.parseLong into newsCreated,
	 * so non-integer text throws NumberFormatException.
	 */
	public NewsInfoNode(HashMap<String, Object> newsInfo)
	{
		Iterator<String> keys = newsInfo.keySet().iterator();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object elementNode = newsInfo.get(key);
            if(elementNode == null)
        	{
        		continue;
        	}
            else if(key.equals("is_new"))
            {
            	isNew = Integer.parseInt(elementNode.toString());
            }
            else if(key.equals("notify_date"))
            {
            	newsCreated = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("notify_content"))
            {
            	newsContent = elementNode.toString();
            }
            else if(key.equals("notify_title"))
            {
            	newsTitle = elementNode.toString();
            }
        }
	}	
}
