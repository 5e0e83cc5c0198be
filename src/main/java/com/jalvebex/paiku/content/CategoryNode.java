/*
 * Builds a category from a parsed map, including the PaikuNode items nested under ItemList. Scalar
 * keys are copied or parsed as in the other nodes. The ItemList value is unwrapped to its ItemInfo
 * entry, and each map found there becomes a PaikuNode appended to videoArray.
 */
package com.jalvebex.paiku.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CategoryNode
{
	//category id
	public long ctId;							
	public String ctTitle;						//name of category
	public String ctDesc;
	public String ctThumbURL;	
	public ArrayList<PaikuNode> videoArray;
	
	//for photo/video list
	public int iPage;
	public CategoryNode()
	{
		ctId = 0;
		ctTitle = null;
		ctDesc = null;
		ctThumbURL = null;
		videoArray = new ArrayList<PaikuNode>();
	}
	/**
	 * This constructor skips the no-arg one, so videoArray stays null unless an ItemList key with
	 * a non-null value arrives.
	 */
	public CategoryNode(HashMap<String, Object> node)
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
            else if(key.equals("ct_id"))
            {
            	ctId = Long.parseLong(elementNode.toString());
            }
            else if(key.equals("ct_title"))
            {
            	ctTitle = elementNode.toString();
            }
            else if(key.equals("ct_desc"))
            {
            	ctDesc = elementNode.toString();
            }
            else if(key.equals("ct_icon"))
            {
            	ctThumbURL =  elementNode.toString();
            }
            else if(key.equals("ItemList"))
            {
            	if(videoArray==null)
            	{
            		videoArray = new ArrayList<PaikuNode>();
            	}
                // ItemInfo may be a list of maps or one map on its own, and both shapes fill the
                // same list. For example, one item given as a lone map adds one node, and three
                // maps in a list add three. Non-map list entries, a non-map ItemList and any other
                // ItemInfo type add nothing, with no error.
                if(elementNode instanceof HashMap)
                {
                	Object childItem = ((HashMap<String, Object>)elementNode).get("ItemInfo");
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
        	                	videoArray.add(new PaikuNode((HashMap<String, Object>)childNode));
        	                }
                        }
                	}
                	else if(childItem instanceof HashMap)
                	{
                		videoArray.add(new PaikuNode((HashMap<String, Object>)childItem));
                	}
                }
            }
        }
	}

}
