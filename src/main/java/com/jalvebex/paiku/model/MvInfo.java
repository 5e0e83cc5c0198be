/*
 * Copies an MV's fields out of one parsed map, walking every key and keeping the five it knows.
 */
package com.jalvebex.paiku.model;

import java.util.HashMap;
import java.util.Iterator;

/**
 * An MV of an event (an MvInfo of item.getmvlist), as camera/MVListActivity lists it.
 */
public class MvInfo
{
	public long id;						//MV id
	public String title;					//MV标题
	public String thumbUrl;					//MV缩略图地址
	public int duration;					//时长(秒)
	public int orientation;					//方向 0横屏 1竖屏

	/**
	 * Reads mv_id, mv_title, mv_thumb, mv_duration and mv_orientation; null values and other keys
	 * are skipped.
	 */
	public MvInfo(HashMap<String, Object> node)
	{
		Iterator<String> keys = node.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			Object elementNode = node.get(key);
			// Null values and absent keys both leave the defaults: 0 for numbers and null for
			// text.
			if (elementNode == null)
			{
				continue;
			}
			else if (key.equals("mv_id"))
			{
				id = Long.parseLong(elementNode.toString());
			}
			else if (key.equals("mv_title"))
			{
				title = elementNode.toString();
			}
			else if (key.equals("mv_thumb"))
			{
				thumbUrl = elementNode.toString();
			}
			else if (key.equals("mv_duration"))
			{
				// Integer.parseInt accepts only whole numbers, so a duration of 12.5 throws
				// NumberFormatException and the object is not built.
				duration = Integer.parseInt(elementNode.toString());
			}
			else if (key.equals("mv_orientation"))
			{
				orientation = Integer.parseInt(elementNode.toString());
			}
		}
	}
}
