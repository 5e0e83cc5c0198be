/*
 * Holds one update offer parsed from the server reply: version name and code, change log,
 * notification id, level and message, download URI, and an ordered list of market package names.
 * Each value is kept as the string read from the XML.
 */
package com.jalvebex.paiku.Upgrader;

import java.util.ArrayList;

/**
 *  UpdateResponse
 */
public class UpdateResponse {
	private String versionCode;
	private String versionName;
	private String changeLog;
	private String notifyId;
	private String notifyLevel;
	private String notifyMessage;
	private String downloadUri;
	private ArrayList<String> marketList;
	
	public String getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public String getChangeLog() {
		return changeLog;
	}
	public void setChangeLog(String changeLog) {
		this.changeLog = changeLog;
	}
	public String getNotifyId() {
		return notifyId;
	}
	public void setNotifyId(String notifyId) {
		this.notifyId = notifyId;
	}
	public String getNotifyLevel() {
		return notifyLevel;
	}
	public void setNotifyLevel(String notifyLevel) {
		this.notifyLevel = notifyLevel;
	}
	public String getNotifyMessage() {
		return notifyMessage;
	}
	public void setNotifyMessage(String notifyMessage) {
		this.notifyMessage = notifyMessage;
	}
	public String getDownloadUri() {
		return downloadUri;
	}
	public void setDownloadUri(String downloadUri) {
		this.downloadUri = downloadUri;
	}
	/**
	 * Appends instead of replacing, creating the list on first use. getMarketList returns null
	 * until a name is added.
	 */
	public void setMarketList(String marketName){
		if(marketList==null){
			marketList = new ArrayList<String>();
		}
		marketList.add(marketName);
	}
	public ArrayList<String> getMarketList(){
		return marketList;
	}
	/**
	 * Clears every field, so a released object reads as empty. UpdateManager calls this before
	 * dropping a response.
	 */
	public void release(){
		versionCode = null;
		versionName = null;
		changeLog = null;
		notifyId = null;
		notifyLevel = null;
		notifyMessage = null;
		downloadUri = null;
		if(marketList!=null){
			marketList.clear();
			marketList = null;
		}
	}
	@Override
	public String toString() {
		// Includes only the version name, code and change log, e.g. "version: 2.0\nversionCode:
		// 42\nchangeLog: fixes\n\n".
		return new StringBuilder()
        .append("version: ").append(versionName).append("\n")
        .append("versionCode: ").append(versionCode).append("\n")
        .append("changeLog: ").append(changeLog).append("\n\n")
        .toString();
	}
	
	
}
