/*
 * Builds a billboard from one parsed key-value map by walking all of its keys and copying the four
 * it knows into public fields.
 */
package com.jalvebex.paiku.content;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A music billboard (a BillboardInfo of music.getbillboard), a row of
 * camera/MusicBillboardActivity; its id is the type whose songs MusicSongListActivity lists.
 */
public class BillboardNode
{
	public long id;						//榜单id
	public String title;					//榜单名
	public String desc;					//榜单描述
	public String iconUrl;					//榜单图标地址

	/**
	 * Reads type_id, type_title, type_desc and type_icon; null values and other keys are skipped.
	 */
	public BillboardNode(HashMap<String, Object> node)
	{
		Iterator<String> keys = node.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			Object elementNode = node.get(key);
			// A null value leaves the field at its default, 0 for id and null for the strings,
			// exactly as an absent key does.
			if (elementNode == null)
			{
				continue;
			}
			else if (key.equals("type_id"))
			{
				// Long.parseLong throws NumberFormatException on non-integer text such as 3.5,
				// which ends the constructor.
				id = Long.parseLong(elementNode.toString());
			}
			else if (key.equals("type_title"))
			{
				title = elementNode.toString();
			}
			else if (key.equals("type_desc"))
			{
				desc = elementNode.toString();
			}
			else if (key.equals("type_icon"))
			{
				iconUrl = elementNode.toString();
			}
		}
	}
}
