/*
 * Holds one tag with its id and title, built either from a parsed map (tag_id, tag_name) or from
 * the current row of a cursor (tagid, tagtitle).
 */
package com.jalvebex.paiku.content;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Iterator;

public class TagNode 
{
	/**
	 * Neither parsing constructor sets tagSel or tagBio, so they keep 0 and null.
	 */
	public int tagSel;
	public long tagId;				//标签id
	public String tagTitle;				//标签标题
	public String tagBio;
	
	public TagNode()
	{
		tagSel = 0;
		tagId = 0;
		tagTitle = null;
		tagBio = null;
	}
	
	public TagNode(HashMap<String, Object> node)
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
            else if(key.equals("tag_id"))
            {
            	tagId = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("tag_name"))
            {
            	tagTitle = elementNode.toString();
            }
        }
	}
	
	/**
	 * Reads from the cursor's current row, so the caller must move the cursor onto a row first.
	 */
	public TagNode(Cursor aCursor)
	{
		int tagIDIndex = aCursor.getColumnIndex("tagid");
		int tagTitleIndex = aCursor.getColumnIndex("tagtitle");
		
		tagId = aCursor.getLong(tagIDIndex);
		tagTitle = aCursor.getString(tagTitleIndex);
	}

}
