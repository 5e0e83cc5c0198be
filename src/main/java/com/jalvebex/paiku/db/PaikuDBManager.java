/*
 * Stores paiku, tag and act records in three SQLite tables through a PaikuDatabaseHelper, behind a
 * lazily created shared instance whose constructor builds the helper and creates the tables. Each
 * table has its own lock object, held around that table's helper calls, so paiku work does not
 * wait on tag or act work. Nodes become ContentValues through the build methods before an insert
 * or update, and query methods return open Cursors for the caller to read and close. The favourite
 * methods combine a lookup by paikuid with an insert, an update keyed on paikuurl, or a delete.
 */
package com.jalvebex.paiku.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.content.ActNode;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.content.TagNode;
import com.jalvebex.paiku.usermanger.UserManager;

public class PaikuDBManager {
	public static final String TAG = "PaikuDBManager";

	// create a cursor lock
	public static final Object PaikuCursorLock = new Object();
	public static final Object TagCursorLock = new Object();
	public static final Object ActCursorLock = new Object();

	// a singleton instance
	private static PaikuDBManager instance = null;

	/**
	 * The first call builds the manager, which opens the database and creates the three tables;
	 * later calls return that same object.
	 */
	public static PaikuDBManager getInstance() {
		if (instance == null) {
			instance = new PaikuDBManager();
		}
		return instance;
	}

	// a data base help instance
	public PaikuDatabaseHelper mDBHelper;

	/**
	 * createTable runs here, so the tables are requested before any query or insert on a new
	 * manager.
	 */
	public PaikuDBManager() {
		// try to create a database instance
		if (mDBHelper == null) {
			mDBHelper = new PaikuDatabaseHelper(PaikuApplication.getContext());
		}
		createTable();
	}

	public void createTable() {
		if (mDBHelper != null) {
			mDBHelper.createTable(mDBHelper.getWritableDatabase(),
					"paiku_metadata");
			mDBHelper.createTable(mDBHelper.getWritableDatabase(),
					"tag_metadata");
			mDBHelper.createTable(mDBHelper.getWritableDatabase(),
					"act_metadata");
		}
	}

	/**
	 * Ends by calling createTable, so the three tables are requested again right after being
	 * dropped.
	 */
	public void deleteTable() {
		if (mDBHelper != null) {
			mDBHelper.deleteTable(mDBHelper.getWritableDatabase(),
					"paiku_metadata");
			mDBHelper.deleteTable(mDBHelper.getWritableDatabase(),
					"tag_metadata");
			mDBHelper.deleteTable(mDBHelper.getWritableDatabase(),
					"act_metadata");
		}

		createTable();
	}

	// Paiku Node
	public Cursor queryPaikuNodes(String strWhere, String strArg,
			String orderBy) {
		synchronized (PaikuCursorLock) {
			Cursor c = null;
			if (mDBHelper != null) {
				c = mDBHelper.queryPaikuTable(mDBHelper.getReadableDatabase(),
						strWhere, strArg, orderBy);
			}
			return c;
		}
	}

	/**
	 * Builds "paikuid=<id>" (for example, 42 gives "paikuid=42") and maps only the first matching
	 * row to a PaikuNode, closing the cursor on both paths; returns null when no row matches.
	 */
	public PaikuNode queryPaikuNode(long paikuId) {
		Cursor c = null;
		PaikuNode paikuNode = null;
		synchronized (PaikuCursorLock) {
			if (mDBHelper != null) {
				StringBuilder strWhere = new StringBuilder();
				strWhere.append("paikuid").append("=")
						.append(paikuId);
				c = mDBHelper.queryPaikuTable(mDBHelper.getReadableDatabase(),
						strWhere.toString(), null, null);
			}
		}

		if (c != null && c.moveToFirst()) {
			paikuNode = new PaikuNode(c);
			c.close();
		} else if (c != null) {
			c.close();
		}

		return paikuNode;
	}

	/**
	 * For user id 7 the filter reads "(paikutakenuserid=0 or paikutakenuserid=7)", ordered by
	 * paikutakentime DESC, so rows with taken user 0 are listed newest first together with the
	 * user's own.
	 */
	public Cursor queryMyPaikuNodes() {
		synchronized (PaikuCursorLock) {
			Cursor c = null;
			if (mDBHelper != null) {
				StringBuilder strWhere = new StringBuilder();
				strWhere.append("(").append("paikutakenuserid")
						.append("=").append("0 or ")
						.append("paikutakenuserid").append("=")
						.append(UserManager.Instance().getMyUserId())
						.append(")");
				String orderBy = "paikutakentime" + " DESC";
				c = mDBHelper.queryPaikuTable(mDBHelper.getReadableDatabase(),
						strWhere.toString(), null, orderBy);
			}
			return c;
		}
	}

	/**
	 * For user id 7 the filter reads "paikulike=1 and (paikuowneruserid=0 or paikuowneruserid=7)
	 * and paikutakenuserid!=7", which selects liked rows owned by this user or by 0 and excludes
	 * rows this user took.
	 */
	public Cursor queryMyFavPaikuNodes() {
		synchronized (PaikuCursorLock) {
			Cursor c = null;
			if (mDBHelper != null) {
				StringBuilder strWhere = new StringBuilder();
				strWhere.append("paikulike").append("=")
						.append("1 and (");
				strWhere.append("paikuowneruserid").append("=")
						.append("0 or ")
						.append("paikuowneruserid").append("=")
						.append(UserManager.Instance().getMyUserId())
						.append(") and " + "paikutakenuserid")
						.append("!=")
						.append(UserManager.Instance().getMyUserId());
				String orderBy = "paikutakentime" + " DESC";
				c = mDBHelper.queryPaikuTable(mDBHelper.getReadableDatabase(),
						strWhere.toString(), null, orderBy);
			}
			return c;
		}
	}

	public int insertPaikuNode(PaikuNode paikuNode) {
		int id = -1;
		synchronized (PaikuCursorLock) {
			// Returns -1 without inserting when the row already exists. The check runs under the
			// lock, so a node inserted at the same time by another thread is seen.
			if (isPaikuNodeExist(paikuNode))
				return id;

			if ((paikuNode != null) && (mDBHelper != null)) {
				// The owner is overwritten with the current user id before the values are built,
				// whatever the caller set.
				paikuNode.paikuOwnerUserId = UserManager.Instance()
						.getMyUserId();
				ContentValues values = buildPaikuValuesFromNode(paikuNode);
				if (values != null) {
					// SQLiteDatabase.insert returns the new row id, or -1 on failure, and the long
					// is cast to int; the node records that value, including -1.
					id = (int) mDBHelper.getWritableDatabase().insert(
							"paiku_metadata", null, values);
					values.clear();
					paikuNode.miID = id;
				}
			}
		}

		return id;
	}

	/**
	 * Null string fields are left out, so an insert leaves those columns at their defaults and an
	 * update keeps their stored values; numeric fields are always written, including 0. The server
	 * thumbnail URL goes into the paikuartweburl column.
	 */
	private ContentValues buildPaikuValuesFromNode(PaikuNode paikuNode) {
		ContentValues values = null;
		if (paikuNode == null) {
			return values;
		}

		values = new ContentValues();
		if (paikuNode.paikuURL != null) {
			values.put("paikuurl", paikuNode.paikuURL);
		}

		if (paikuNode.paikuArtURL != null) {
			values.put("paikuarturl", paikuNode.paikuArtURL);
		}

		if (paikuNode.paikuTitle != null) {
			values.put("paikutitle", paikuNode.paikuTitle);
		}

		if (paikuNode.paikuTakenUser != null) {
			values.put("paikutakenuser", paikuNode.paikuTakenUser);
		}

		if (paikuNode.paikuServerThumbUrl != null) {
			values.put("paikuartweburl", paikuNode.paikuServerThumbUrl);
		}

		if (paikuNode.paikuActTitle != null) {
			values.put("paikuacttitle", paikuNode.paikuActTitle);
		}

		if (paikuNode.paikuTag != null) {
			values.put("paikutag", paikuNode.paikuTag);
		}

		if (paikuNode.paikuCustomTags != null) {
			values.put("paikucustomtags", paikuNode.paikuCustomTags);
		}

		values.put("paikuheight", paikuNode.paikuHeight);
		values.put("paikuwidth", paikuNode.paikuWidth);
		values.put("paikuduration", paikuNode.paikuDuration);
		values.put("paikuuploadstatus",
				paikuNode.paikuUploadStatus);
		values.put("paikushotmode", paikuNode.paikuShotMode);
		values.put("paikusharemode", paikuNode.paikuShareMode);
		values.put("paikugisx", paikuNode.paikuGisX);
		values.put("paikugisy", paikuNode.paikuGisY);
		values.put("paikumusicid", paikuNode.paikuMusicID);
		values.put("paikuactid", paikuNode.paikuActID);
		values.put("paikuid", paikuNode.paikuId);
		values.put("paikulike", paikuNode.paikuLike);
		values.put("paikutakenuserid", paikuNode.paikuTakenUserId);
		values.put("paikuowneruserid", paikuNode.paikuOwnerUserId);
		values.put("paikutakentime", paikuNode.paikuTakenTime);
		return values;
	}

	public int deletePaikuNode(String paikuURL, long paikuId) {
		// With an empty URL and a paikuId of 0 there is nothing to match, so -1 is returned
		// without touching the database.
		if ((paikuURL == null || paikuURL.length() <= 0) && paikuId <= 0)
			return -1;
		int iRes = -1;
		synchronized (PaikuCursorLock) {
			StringBuilder strWhere = new StringBuilder();
			// A non-empty URL wins over the id, and the id is used only otherwise; for example,
			// ("", 5) deletes where "paikuid=5".
			if (paikuURL != null && paikuURL.length() > 0) {
				// quotes are doubled so the value stays inside the SQL literal
				strWhere.append("paikuurl").append("='")
						.append(paikuURL.replace("'", "''")).append("'");
			} else {
				strWhere.append("paikuid").append("=")
						.append(paikuId);
			}
			iRes = mDBHelper.deletePaikuRows(mDBHelper.getWritableDatabase(),
					strWhere.toString());
		}

		return iRes;
	}

	/**
	 * The caller must pass a non-null node. The owner id is replaced with the current user's, the
	 * row is matched by paikuurl rather than paikuid, and the helper's result is returned.
	 */
	public int updatePaikuNode(PaikuNode paikuNode) {
		int rows = -1;
		synchronized (PaikuCursorLock) {
			paikuNode.paikuOwnerUserId = UserManager.Instance().getMyUserId();
			ContentValues values = buildPaikuValuesFromNode(paikuNode);
			if (values != null) {
				StringBuilder strWhere = new StringBuilder();
				// quotes are doubled so the value stays inside the SQL literal
				strWhere.append("paikuurl").append("='")
						.append(String.valueOf(paikuNode.paikuURL).replace("'", "''")).append("'");
				rows = mDBHelper.updatePaikuRows(
						mDBHelper.getWritableDatabase(), values,
						strWhere.toString());
				values.clear();
			}
			return rows;
		}

	}

	/**
	 * Marks the node liked and sets paikuTakenTime to now, so favourites sort by when they were
	 * liked. A missing row is inserted and its row id (or -1) is returned; an existing row is
	 * updated and the helper's result is returned. The nested calls take PaikuCursorLock again,
	 * which Java monitors allow for the same thread.
	 */
	public int insertFavPaikuNode(PaikuNode paikuNode) {
		int rows = -1;
		synchronized (PaikuCursorLock) {
			PaikuNode aNode = queryPaikuNode(paikuNode.paikuId);
			if (aNode == null) {
				aNode = paikuNode;
				aNode.paikuLike = 1;
				aNode.paikuTakenTime = System.currentTimeMillis();
				rows = insertPaikuNode(aNode);
			} else {
				// On this branch the stored copy is updated, so any other changes in the passed
				// node are not saved.
				aNode.paikuLike = 1;
				aNode.paikuTakenTime = System.currentTimeMillis();
				rows = updatePaikuNode(aNode);
			}
			return rows;
		}
	}

	/**
	 * Returns -1 when no row has this paikuId. A row taken by another user is deleted outright; a
	 * row taken by the current user only loses its like flag and stays among the user's own
	 * paikus.
	 */
	public int deleteFavPaikuNode(PaikuNode paikuNode) {
		int rows = -1;
		synchronized (PaikuCursorLock) {
			PaikuNode aNode = queryPaikuNode(paikuNode.paikuId);
			if (aNode != null) {
				if (aNode.paikuTakenUserId != UserManager.Instance()
						.getMyUserId()) {
					rows = deletePaikuNode(aNode.paikuURL, aNode.paikuId);
				} else {
					aNode.paikuLike = 0;
					rows = updatePaikuNode(aNode);
				}
			}
		}
		return rows;
	}

	public Boolean isPaikuNodeExist(PaikuNode paikuNode) {
		synchronized (PaikuCursorLock) {
			return mDBHelper.isPaikuRowExist(mDBHelper.getWritableDatabase(),
					paikuNode);
		}
	}

	/**
	 * Unlike insertPaikuNode there is no existence check, so inserting the same tag twice adds two
	 * rows unless the schema refuses it; returns the row id or -1.
	 */
	public int insertTagNode(TagNode tagNode) {
		int id = -1;

		synchronized (TagCursorLock) {
			if ((tagNode != null) && (mDBHelper != null)) {
				ContentValues values = buildtagValuesFromNode(tagNode);
				if (values != null) {
					id = (int) mDBHelper.getWritableDatabase().insert(
							"tag_metadata", null, values);
					values.clear();
				}
			}
		}

		return id;
	}

	/**
	 * Runs under TagCursorLock, so it cannot interleave with a tag insert or query on another
	 * thread.
	 */
	public void deleteAllTag() {
		synchronized (TagCursorLock) {
			mDBHelper.deleteAllTags(mDBHelper.getWritableDatabase());
		}
	}

	/**
	 * Passes no filter or order, so every tag row is returned; returns null when there is no
	 * helper.
	 */
	public Cursor queryAllTagNodes() {
		synchronized (TagCursorLock) {
			Cursor c = null;
			if (mDBHelper != null) {
				c = mDBHelper.queryTagsTable(mDBHelper.getReadableDatabase(),
						null, null, null);
			}
			return c;
		}
	}

	/**
	 * A null title is left out, while tagid is always written.
	 */
	public ContentValues buildtagValuesFromNode(TagNode tagNode) {
		ContentValues values = null;
		if (tagNode == null) {
			return values;
		}

		values = new ContentValues();
		if (tagNode.tagTitle != null) {
			values.put("tagtitle", tagNode.tagTitle);
		}
		values.put("tagid", tagNode.tagId);
		return values;
	}

	/**
	 * Follows the same pattern as insertTagNode for act_metadata: no existence check, and the
	 * result is the row id or -1.
	 */
	public int insertActNode(ActNode actNode) {
		int id = -1;

		synchronized (ActCursorLock) {
			if ((actNode != null) && (mDBHelper != null)) {
				ContentValues values = buildactValuesFromNode(actNode);
				if (values != null) {
					id = (int) mDBHelper.getWritableDatabase().insert(
							"act_metadata", null, values);
					values.clear();
				}
			}
		}

		return id;
	}

	public void deleteAllAct() {
		synchronized (ActCursorLock) {
			mDBHelper.deleteAllActs(mDBHelper.getWritableDatabase());
		}
	}

	/**
	 * Returns every act row with no filter or order, or null when there is no helper.
	 */
	public Cursor queryAllActNodes() {
		synchronized (ActCursorLock) {
			Cursor c = null;
			if (mDBHelper != null) {
				c = mDBHelper.queryActsTable(mDBHelper.getReadableDatabase(),
						null, null, null);
			}
			return c;
		}
	}

	/**
	 * A null title or thumbnail URL is left out, while actid is always written.
	 */
	public ContentValues buildactValuesFromNode(ActNode actNode) {
		ContentValues values = null;
		if (actNode == null) {
			return values;
		}

		values = new ContentValues();
		if (actNode.actTitle != null) {
			values.put("acttitle", actNode.actTitle);
		}
		if (actNode.actThumbURL != null) {
			values.put("actthumburl", actNode.actThumbURL);
		}
		values.put("actid", actNode.actId);
		return values;
	}

}
