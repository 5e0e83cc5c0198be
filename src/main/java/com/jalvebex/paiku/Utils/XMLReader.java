package com.jalvebex.paiku.Utils;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLReader {
	
	private static final String TAG = XMLReader.class.getSimpleName();
	
	private static final String kTextNoName = "TEXT";
	 
	/**
	 * Reads XML from a string into a HashMap structure with optional attributes
	 *
	 * @return    a HashMap of the XML
	 * @throws XmlPullParserException if pull parser. fails somehow
	 * @throws IOException            
	 */
	public static HashMap<String,Object> parseToHashMap(String pXmlStr) throws XmlPullParserException, IOException 
	{
		XMLReader reader = new XMLReader();
		if (pXmlStr == null) 
		{
			return new HashMap<String, Object>();
		}
		return reader.parse(pXmlStr);
	}
	
	private HashMap<String,Object> parse(String pXmlStr) throws XmlPullParserException, IOException 
	{   	
		XmlPullParser pullParser = Xml.newPullParser();
		// With namespaces off, a prefixed name such as "a:b" stays the key as written.
		pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		pullParser.setInput(new StringReader(pXmlStr));
		pullParser.nextTag();
		// nextTag skips the prolog and leading whitespace. Unless the document starts with an
		// element, this throws XmlPullParserException, and so does an empty string.
		pullParser.require(XmlPullParser.START_TAG, null, null);       
		//get root
		String rootName = pullParser.getName();
		Object rootHashObj = readXML(pullParser);
		
		//<root><key>value</key></root>
		HashMap<String, Object> hashMap = new HashMap<String, Object>(); 
		// The root is wrapped, so lookup paths begin with the root name, e.g. "response.@rc".
		hashMap.put(rootName, rootHashObj);
		return hashMap;
	}	
	
	/**
	 * Follows the XML in the parser and will separate it into HashMaps
	 *
	 * @param pXmlParser
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private Object readXML(XmlPullParser pXmlParser) throws XmlPullParserException, IOException 
	{
		HashMap<String, Object> ret = null;  
	  
		pXmlParser.require(XmlPullParser.START_TAG, null, null);
		
		//attributes,eg: <GUNDAM version="1.0" description="xx xxx">
		//(attributeName, attributeValue) <-> (@version, 1.0), (@description, xx xxx) 
		if (pXmlParser.getAttributeCount() > 0) 
		{
			ret = new HashMap<String, Object>();
			for (int i = 0; i < pXmlParser.getAttributeCount(); i++) 
			{
				String aName = "@"+ pXmlParser.getAttributeName(i);
				String aValue = pXmlParser.getAttributeValue(i);
				ret.put(aName, aValue);
			}
		}
		
		String tagName = pXmlParser.getName();
		//point to first tag in, get the value
		pXmlParser.next();
		int eventType = pXmlParser.getEventType();
		// The result is null for an empty element without attributes and a String for text only.
		// Otherwise it is a HashMap, with any text stored under "TEXT".
		Object retObj = ret;
		// Nested elements with the same name are consumed by the recursive call, so the first
		// matching END_TAG seen here belongs to this element.
		while (eventType != XmlPullParser.END_TAG || !tagName.equals(pXmlParser.getName())) 
		{  
			if (eventType == XmlPullParser.TEXT) 
			{
				if (retObj instanceof HashMap<?,?>) 
				{
					((HashMap<String, Object>) retObj).put(kTextNoName, pXmlParser.getText());
				}
				else {
					retObj = pXmlParser.getText();
				}
			}
			else if (eventType == XmlPullParser.START_TAG) 
			{
				// Text seen before the first child is dropped here when the String result is
				// replaced by a map. Whitespace between children then lands under "TEXT".
				if (retObj == null || !(retObj instanceof HashMap<?,?>))
				{
					retObj = new HashMap<String, Object>();
				}
				//add child to HashMap
				String childName = pXmlParser.getName();
				Object childObj = readXML(pXmlParser);
				// A repeated child becomes an ArrayList: the first <b> gives b→m1, the second gives
				// b→[m1, m2], and a third is appended, an empty one as null.
				if (((HashMap<String, Object>) retObj).containsKey(childName))
				{
					Object value = childObj;
					childObj = ((HashMap<String, Object>) retObj).get(childName);
					((HashMap<String, Object>) retObj).remove(childName);
					
					if (childObj instanceof ArrayList<?>)
					{
						((ArrayList<Object>) childObj).add(value);
					}
					else 
					{
						ArrayList<Object> array = new ArrayList<Object>();
						array.add(childObj);
						array.add(value);
						childObj = array;
					}
				}
				
				((HashMap<String, Object>) retObj).put(childName, childObj);
			}
			else if (eventType == XmlPullParser.END_DOCUMENT)
			{
				// A document cut short ends before this element does; next() would return
				// END_DOCUMENT for ever.
				throw new XmlPullParserException("unexpected end of document", pXmlParser, null);
			}
			eventType = pXmlParser.next();
		}
		return retObj;
	}
	
	
		
	/**
	 * Returns a XML HashMap for a single XML element. 
	 *
	 * @param pXmlHashMap to get the element for
	 * @param pPath the 'full' path to the element
	 * @return  a value for an key
	 */
	public static Object retrieveXMLMapForPath(HashMap<String, Object> pXmlHashMap, String pPath) 
	{
		Object value = null;
		//e.g. GUNDAM.SPACECOLONY.ITEMS.ITEM.1.TITLE.TEXT
		if (pXmlHashMap != null && pPath != null) 
		{
			String[] path = pPath.split("\\.", 2);
			value = pXmlHashMap.get(path[0]);
			if (value == null) 
			{
				return null;
			}
			
			//e.g. value=ITEMS
			while (value instanceof ArrayList<?> && path.length > 1) 
			{
				path = path[1].split("\\.", 2);
				if (isInteger(path[0]) && Integer.parseInt(path[0]) >= 0
						&& Integer.parseInt(path[0]) < ((ArrayList<?>) value).size()) 
				{
					value = ((ArrayList<?>) value).get(Integer.parseInt(path[0]));
				}
				else
				{
					// A name, a negative index or one past the end finds nothing.
					return null;
				}
			}
			
			//e.g. value=ITEM, path[1]=1.TITLE.TEXT
			if (value instanceof HashMap<?,?>&& path != null && path.length > 1) {
				value = retrieveXMLMapForPath((HashMap<String, Object>) value, path[1]);
			}
			else if (path.length > 1) {
				// Segments left over after reaching a String yield null.
				value = null;
			}
		}
		
		return value;
	}
	 
	/**
	 * The rows of a Wrapper/Info list at pPath: one Info element gives a map, several a list.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<HashMap<String, Object>> retrieveXMLRowsForPath(HashMap<String, Object> pXmlHashMap, String pPath)
	{
		Object value = retrieveXMLMapForPath(pXmlHashMap, pPath);
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		if (value instanceof HashMap) {
			rows.add((HashMap<String, Object>) value);
		} else if (value instanceof ArrayList) {
			for (Object row : (ArrayList<Object>) value) {
				if (row instanceof HashMap) {
					rows.add((HashMap<String, Object>) row);
				}
			}
		}
		return rows;
	}

	/**
	 * Checks if a string is an integer. 
	 *
	 * @param pText text to be checked
	 * @return  true if the string is an integer
	 */
	private static boolean isInteger(String pText)
	{
		boolean isInteger = false;
		try
		{
			// parseInt accepts a leading sign, so "-1" counts as an integer here.
			Integer.parseInt(pText);
			isInteger = true;
		}
		catch (NumberFormatException e)
		{
			// not an integer
		}
		return isInteger;
	}
}
