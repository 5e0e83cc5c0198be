/*
 * Copies a song's fields out of one parsed map, walking every key and keeping the four it knows.
 */
package com.jalvebex.paiku.model;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A song of a music billboard (a SongInfo of music.getsonglist), as camera/MusicSongListActivity
 * lists it.
 */
public class SongInfo
{
	public long id;						//歌曲id
	public String title;					//歌名
	public String singer;					//歌手
	public int duration;					//时长(秒)

	/**
	 * Reads song_id, song_title, song_singer and song_duration; null values and other keys are
	 * skipped.
	 */
	public SongInfo(HashMap<String, Object> node)
	{
		Iterator<String> keys = node.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			Object elementNode = node.get(key);
			if (elementNode == null)
			{
				// Null values and absent keys leave 0 or null in place.
				continue;
			}
			else if (key.equals("song_id"))
			{
				// A non-integer id throws NumberFormatException out of the constructor.
				id = Long.parseLong(elementNode.toString());
			}
			else if (key.equals("song_title"))
			{
				title = elementNode.toString();
			}
			else if (key.equals("song_singer"))
			{
				singer = elementNode.toString();
			}
			else if (key.equals("song_duration"))
			{
				// Whole seconds; SongListAdapter shows 200 as 3:20.
				duration = Integer.parseInt(elementNode.toString());
			}
		}
	}
}
