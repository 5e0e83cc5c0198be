/*
 * Keeps the current user's profile, the social-network login details and several app settings in
 * the default SharedPreferences, using static fields as an in-memory copy of some of them.
 * saveUserInfo and saveSnsInfo first set the static fields and then write them in one commit,
 * while readUserInfo reloads the profile from storage before copying it into a new UserInfoNode.
 * The single-value settings (token, login model, encode profile, version code, server host and the
 * boolean options) are never cached: each call opens the default SharedPreferences through the
 * application context and reads or commits that one key at once. The static fields are shared by
 * every caller in the process.
 */
package com.jalvebex.paiku.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.content.SnsInfoNode;
import com.jalvebex.paiku.content.UserInfoNode;
import com.jalvebex.paiku.usermanger.UserManagerProvider;

import java.util.ArrayList;

/**
 * store all the preferences here.
 *
 */
public class PaikuPreference extends PreferenceActivity
{

    //SNS Login
    private static String KeyLoginType = "KeyLoginType";
    /**
     * 0 when no social login is marked; saveSnsInfo sets 1 for the Weibo source and 2 for the
     * Tencent source.
     */
    private static int ValueLoginType = 0;
    private static String KeySinaToken = "KeySinaToken";
    /**
     * These SNS values are the fallbacks used by the read methods below when a key has never been
     * stored.
     */
    private static String ValueSinaToken = "";
    private static String KeySinaUserId = "KeySinaUserId";
    private static String ValueSinaUserId = "";
    private static String KeySinaUserName = "KeySinaUserName";
    private static String ValueSinaUserName = "";
    private static String KeyQQToken = "KeyQQToken";
    private static String ValueQQToken = "";
    private static String KeyQQUserId = "KeyQQUserId";
    private static String ValueQQUserId = "";
    private static String KeyQQUserName = "KeyQQUserName";
    private static String ValueQQUserName = "";

    //user info part
    private static String KeyNickName = "KeyNickName";
    /**
     * Key strings are stored on disk; changing one makes values saved under the old string
     * unreachable, even though the field name itself can change freely.
     */
    private static String ValueNickName = "";
    private static String KeyAccount = "KeyAccount";
    private static String ValueAccount = "";
    private static String KeySignature = "KeySignature";
    private static String ValueSignature = "";
    /**
     * The field name starts in lower case, but the stored key is "KeyGender".
     */
    private static String keyGender = "KeyGender";
    private static String ValueGender = "";
    private static String KeyUserHeadIcon = "KeyUserHeadIcon";
    private static String ValueUserHeadIcon = "";
    private static String KeyUserLevelIcon = "KeyUserLevelIcon";
    private static String ValueUserLevelIcon = "";
    private static String KeyUserBackground = "KeyUserBackground";
    private static String ValueUserBackground = "";
    private static String KeyUserLevelName = "KeyUserLevelName";
    private static String ValueUserLevelName = "";
    private static String KeyUserLevel = "KeyUserLevel";
    private static int ValueUserLevel = 0;
    private static String KeyUserId = "KeyUserId";
    private static long ValueUserId = 0;
    /**
     * The stored key is "KeyUserFriendsCount", with an "s" that the field name lacks.
     */
    private static String KeyUserFriendCount = "KeyUserFriendsCount";
    private static int ValueUserFriendCount = 0;
    private static String KeyUserFollowerCount = "KeyUserFollowerCount";
    private static int ValueUserFollowerCount = 0;

    /**
     * These keys have no cached value field; their methods read and write storage directly.
     */
    private static String KeyUserPaikuToken = "KeyUserPaikuToken";
    private static String KeyUserLoginModel = "KeyUserLoginModel";
    private static String KeyUploadAllowedViaCellular = "KeyUploadAllowedViaCellular";
    private static String KeyAutoRecommendFriends = "KeyAutoRecommendFriends";
    private static String KeyLoginRequired = "KeyLoginRequired";
    private static String KeyEncodeProfile = "KeyEncodeProfile";
    private static String KeyPaikuVersionCode = "KeyPaikuVersionCode";
    private static String KeyServerHost = "KeyServerHost";

    /**
     * Refreshes the cached profile fields from storage and then commits an editor that holds no
     * changes.
     */
    public static void loadPreferences(Context context)
    {
        loadPackagePreferences(context);
        savePackagePreferences(context);
    }

    public static void savePreferences(Context context)
    {
        savePackagePreferences(context);
    }

    /**
     * Each getter passes the current static value as its default, so a key that is missing keeps
     * whatever is already in memory, "" or 0 on first load. Only the profile fields are loaded
     * here, not the SNS fields.
     */
    private static void loadPackagePreferences(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ValueUserId = preferences.getLong(KeyUserId, ValueUserId);
        ValueNickName = preferences.getString(KeyNickName, ValueNickName);
        ValueAccount = preferences.getString(KeyAccount, ValueAccount);
        ValueSignature = preferences.getString(KeySignature, ValueSignature);
        ValueGender = preferences.getString(keyGender, ValueGender);
        ValueUserHeadIcon = preferences.getString(KeyUserHeadIcon, ValueUserHeadIcon);
        ValueUserLevelIcon = preferences.getString(KeyUserLevelIcon, ValueUserLevelIcon);
        ValueUserBackground = preferences.getString(KeyUserBackground, ValueUserBackground);
        ValueUserLevelName = preferences.getString(KeyUserLevelName, ValueUserLevelName);
        ValueUserLevel = preferences.getInt(KeyUserLevel, ValueUserLevel);
        ValueUserFriendCount = preferences.getInt(KeyUserFriendCount, ValueUserFriendCount);
        ValueUserFollowerCount = preferences.getInt(KeyUserFollowerCount, ValueUserFollowerCount);
    }

    /**
     * A null context skips the commit without an error.
     */
    private static void savePackagePreferences(Context context)
    {
        if (context != null)
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = preferences.edit();
            ed.commit();
        }
    }

    /**
     * A null node is ignored and nothing is written. Otherwise the cache is updated first so later
     * reads in this process see the new values, and then all twelve profile keys are committed
     * together.
     */
    public static void saveUserInfo(UserInfoNode node)
    {
        if (node != null)
        {
            ValueUserId = node.userId;
            ValueNickName = node.userNickName;
            ValueAccount = node.userClientAccount;
            ValueSignature = node.userSignature;
            ValueGender = node.userGender;
            ValueUserHeadIcon = node.userHeadIconUrl;
            ValueUserBackground = node.userBackgroundUrl;
            ValueUserLevelIcon = node.userLevelIconUrl;
            ValueUserLevelName = node.userLevelName;
            ValueUserLevel = node.userLevel;
            ValueUserFriendCount = node.userFriendCnt;
            ValueUserFollowerCount = node.userFollowerCnt;
            // Uses the application context rather than a caller's, so this works wherever
            // PaikuApplication.getContext() has been set.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
            SharedPreferences.Editor ed = preferences.edit();
            ed.putLong(KeyUserId, ValueUserId);
            ed.putString(KeyNickName, ValueNickName);
            ed.putString(KeyAccount, ValueAccount);
            ed.putString(KeySignature, ValueSignature);
            ed.putString(keyGender, ValueGender);
            ed.putString(KeyUserHeadIcon, ValueUserHeadIcon);
            ed.putString(KeyUserLevelIcon, ValueUserLevelIcon);
            ed.putString(KeyUserBackground, ValueUserBackground);
            ed.putString(KeyUserLevelName, ValueUserLevelName);
            ed.putInt(KeyUserLevel, ValueUserLevel);
            ed.putInt(KeyUserFriendCount, ValueUserFriendCount);
            ed.putInt(KeyUserFollowerCount, ValueUserFollowerCount);
            ed.commit();
        }
    }

    /**
     * Rebuilds every SNS field from the given list and persists the result.
     */
    public static void saveSnsInfo(ArrayList<SnsInfoNode> array)
    {
        // Every field is reset before the list is checked, so a null or empty list clears the
        // cache but returns before writing, leaving the stored values as they were.
        ValueLoginType = 0;
        ValueSinaToken = "";
        ValueSinaUserId = "";
        ValueSinaUserName = "";
        ValueQQToken = "";
        ValueQQUserId = "";
        ValueQQUserName = "";
        if(array == null || array.size() == 0){
            return;
        }
        // Nodes with a source other than the two handled here are skipped; when a source appears
        // more than once, the last node for it wins.
        for(SnsInfoNode snsInfoNode:array){
            // weiboSource 1 is Sina, 2 is QQ
            if(snsInfoNode.weiboSource == UserManagerProvider.SnsSourceWeibo){
                // Only a loginType of 1 marks the active login; with a Weibo node and then a
                // Tencent node both at 1, the type ends as 2 because the later node wins.
                if(snsInfoNode.loginType == 1){
                    ValueLoginType = 1;
                }
                ValueSinaToken = snsInfoNode.weiboToken;
                ValueSinaUserId = snsInfoNode.weiboUserId;
                ValueSinaUserName = snsInfoNode.weiboUserName;
            } else if(snsInfoNode.weiboSource == UserManagerProvider.SnsSourceTencent){
                if(snsInfoNode.loginType == 1){
                    ValueLoginType = 2;
                }
                ValueQQToken = snsInfoNode.weiboToken;
                ValueQQUserId = snsInfoNode.weiboUserId;
                ValueQQUserName = snsInfoNode.weiboUserName;
            }
        }
        // All seven SNS keys are committed at once, including "" for a source that was absent from
        // the list.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt(KeyLoginType, ValueLoginType);
        ed.putString(KeySinaToken, ValueSinaToken);
        ed.putString(KeySinaUserId, ValueSinaUserId);
        ed.putString(KeySinaUserName, ValueSinaUserName);
        ed.putString(KeyQQToken, ValueQQToken);
        ed.putString(KeyQQUserId, ValueQQUserId);
        ed.putString(KeyQQUserName, ValueQQUserName);
        ed.commit();
    }

    /**
     * Reloads from storage first, so the result reflects committed values rather than whatever the
     * cache held before.
     */
    public static UserInfoNode readUserInfo()
    {
        loadPackagePreferences(PaikuApplication.getContext());
        UserInfoNode userInfoNode = new UserInfoNode();
        userInfoNode.userId = ValueUserId;
        userInfoNode.userNickName = ValueNickName;
        userInfoNode.userClientAccount = ValueAccount;
        userInfoNode.userSignature = ValueSignature;
        userInfoNode.userGender = ValueGender;
        userInfoNode.userHeadIconUrl = ValueUserHeadIcon;
        userInfoNode.userBackgroundUrl = ValueUserBackground;
        userInfoNode.userLevelIconUrl = ValueUserLevelIcon;
        userInfoNode.userLevelName = ValueUserLevelName;
        userInfoNode.userLevel = ValueUserLevel;
        userInfoNode.userFriendCnt = ValueUserFriendCount;
        userInfoNode.userFollowerCnt = ValueUserFollowerCount;
        return userInfoNode;
    }

    /**
     * Each SNS read goes to storage and falls back to the in-memory value only when the key was
     * never written.
     */
    public static int readLoginType(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        return p.getInt(KeyLoginType, ValueLoginType);
    }

    public static String readSinaToken(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        return p.getString(KeySinaToken, ValueSinaToken);
    }

    public static String readSinaUserId(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        return p.getString(KeySinaUserId, ValueSinaUserId);
    }

    public static String readSinaUserName(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        return p.getString(KeySinaUserName, ValueSinaUserName);
    }

    public static String readQQToken(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        return p.getString(KeyQQToken, ValueQQToken);
    }

    public static String readQQUserId(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        return p.getString(KeyQQUserId, ValueQQUserId);
    }

    public static String readQQUserName(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        return p.getString(KeyQQUserName, ValueQQUserName);
    }

    public static void saveAutoRecommendFriends(boolean allowed)
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication
                .getContext());
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean(KeyAutoRecommendFriends, allowed);
        editor.commit();
    }

    public static boolean readAutoRecommendFriends()
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        // Defaults to true when never set, while the cellular upload option below defaults to
        // false.
        return p.getBoolean(KeyAutoRecommendFriends, true);
    }

    public static boolean readUploadAllowedViaCellular(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        return p.getBoolean(KeyUploadAllowedViaCellular,false);
    }
    public static void saveUploadAllowedViaCellular(boolean allowed){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean(KeyUploadAllowedViaCellular,allowed);
        editor.commit();
    }
    
    /**
     * A null token is stored as "", which readPaikuToken turns back into null.
     */
    public static void writePaikuToken(String token)
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        SharedPreferences.Editor editor = p.edit();
        editor.putString(KeyUserPaikuToken,(token==null)?"":token);
        editor.commit();
    }
    
    public static String readPaikuToken()
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        String TokenStr = p.getString(KeyUserPaikuToken,null);
        // Both a missing key and an empty string come back as null, so callers only need to test
        // for null.
        if(null == TokenStr || TokenStr.length() <=0)
        {
            TokenStr = null;
        }
        return TokenStr;
    }
    
    public static void writeLoginModel(int loginModel)
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        SharedPreferences.Editor editor = p.edit();
        editor.putInt(KeyUserLoginModel,loginModel);
        editor.commit();
    }
    
    /**
     * Returns 0 when no login model has been written.
     */
    public static int readLoginModel()
    {
        int loginModel = 0;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        loginModel = p.getInt(KeyUserLoginModel,0);
        return loginModel;
    }
    
    public static void writeLoginRequired(boolean required)
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication.getContext());
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean(KeyLoginRequired, required);
        editor.commit();
    }

    public static boolean readLoginRequired()
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication
                .getContext());
        // Defaults to false until writeLoginRequired stores a value.
        return p.getBoolean(KeyLoginRequired, false);
    }

    public static int readEncodeProfile()
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication
                .getContext());
        // Returns 0 when nothing is stored, which matches neither PAIKU_ENCODE_PROFILE_SIMPLE (1)
        // nor PAIKU_ENCODE_PROFILE_MAIN (2), so 0 means no profile has been chosen yet.
        return p.getInt(KeyEncodeProfile, 0);
    }

    public static void writeEncodeProfile(int encodeProfile)
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication
                .getContext());
        SharedPreferences.Editor editor = p.edit();
        editor.putInt(KeyEncodeProfile, encodeProfile);
        editor.commit();
    }
    
    public static int readVersionCode()
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication
                .getContext());
        // Returns 0 until a version code is written.
        return p.getInt(KeyPaikuVersionCode, 0);
    }

    public static void writeVersionCode(int versionCode)
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication
                .getContext());
        SharedPreferences.Editor editor = p.edit();
        editor.putInt(KeyPaikuVersionCode, versionCode);
        editor.commit();
    }

    public static String readServerHost()
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication
                .getContext());
        // "host:port"; the built-in default until one is written.
        return p.getString(KeyServerHost, PaikuServerApi.DEFAULT_SERVER_HOST);
    }

    /**
     * The value is committed before it is handed to PaikuServerApi, so the stored host and the one
     * in use match after this returns.
     */
    public static void writeServerHost(String hostPort)
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PaikuApplication
                .getContext());
        SharedPreferences.Editor editor = p.edit();
        // With SharedPreferences, putString with null removes the key, so readServerHost then
        // returns the built-in default.
        editor.putString(KeyServerHost, hostPort);
        editor.commit();
        // Takes effect at once for the next request.
        PaikuServerApi.setServerHost(hostPort);
    }
}
