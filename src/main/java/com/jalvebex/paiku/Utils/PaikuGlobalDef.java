/*
 * Holds the app's shared constants: directories under one app folder on external storage, string
 * names for actions and for the keys of data sent with them, integer codes for user-info and
 * user-list kinds, thumbnail scale sizes and file-name suffixes, comment length bounds, the
 * capture size, and the MP4 encode profile codes. Every value is a static final set when the class
 * is first loaded. The path constants build on one another, and Java runs static initializers in
 * textual order, so each path is set before the paths that use it.
 */
package com.jalvebex.paiku.Utils;

import android.os.Environment;

/**
 *
 *define paiku Global values.
 */
public class PaikuGlobalDef {
    /**
     * Computed once at class load from the external storage root, with no trailing slash; the
     * derived paths below each start with "/" and end with "/", so a file name can be appended
     * directly.
     */
    public final static String APP_DATA_PATH =Environment.getExternalStorageDirectory().toString() + "/Paiku";
    public final static String PAIKU_MY_VIDEO_PATH = APP_DATA_PATH + "/video/";
    public final static String PAIKU_TMP_PATH = APP_DATA_PATH + "/tmp/";
    public final static String PAIKU_ART_PATH = APP_DATA_PATH + "/image/";
    /**
     * Built on PAIKU_ART_PATH, which already ends in "/", so this adds no leading slash: the
     * result is <root>/Paiku/image/thumbnail/.
     */
    public final static String PAIKU_MY_VIDEO_THUMB_PATH = PAIKU_ART_PATH + "thumbnail/";
    public final static String PAIKU_MUSIC_PATH = APP_DATA_PATH + "/music/";
    public final static String PAIKU_MV_PATH = APP_DATA_PATH + "/mv/";
    /**
     * Prefix string marking an identifier; like ID_SPLIT it ends in ":".
     */
    public static final String MYVIDEO_PERFIX = "mypaiku:";
    public final static String HTTP_PERFIX = "http://";
    /**
     * Action names share the package prefix so they stay distinct from other apps' actions.
     */
    public final static String ACTION_INCOMING_NOTIFY_NEW = "com.jalvebex.paiku.NewNotify";
    public static final String ACTION_INCOMING_NOTIFY_CLEAR = "com.jalvebex.paiku.ClearNotify";
    
    
    public final static String ACTION_LOGIN_SUCCESS = "com.jalvebex.paiku.loginsuccess";
    public final static String ACTION_LOGIN_SUCCESS_FROM_PREFERENCES = "com.jalvebex.paiku.loginsuccess.preferences";
    public final static String ACTION_LOGIN_FAIL = "com.jalvebex.paiku.loginfail";
    
    public final static String ACTION_UPDATE_USER_INFO = "com.jalvebex.paiku.updateuserinfo";
    public final static String ACTION_GET_USER_INFO = "com.jalvebex.paiku.getuserinfo";

    /**
     * Codes for whose user info is meant: 0 for the current user, 1 for another user.
     */
    public final static int USER_INFO_TYPE_MY_INFO = 0;
    public final static int USER_INFO_TYPE_OTHERS_INFO = 1;
    
    /**
     * Key strings for values carried alongside the actions above; each is unique within this
     * class, and two identical keys would overwrite each other's value.
     */
    public final static String ACTION_DATA_USER_NAME = "com.jalvebex.paiku.username";
    public final static String ACTION_DATA_USER_TYPE = "com.jalvebex.paiku.usertype";
    public final static String ACTION_DATA_USER_ID = "com.jalvebex.paiku.userid";
    public static final String ACTION_DATA_USER_INFO_NICKNAME = "com.jalvebex.paiku.userInfoNickname";
    public static final String ACTION_DATA_USER_INFO_TYPE = "com.jalvebex.paiku.userInfoType";
    public static final String ACTION_DATA_USER_INFO_HEAD_CION = "com.jalvebex.paiku.userInfoHeadIcon";
    public static final String ACTION_DATA_USER_INFO_LIKED_COUNT = "com.jalvebex.paiku.userInfoLikedCount";
    public static final String ACTION_DATA_USER_INFO_COMMENTED_COUNT = "com.jalvebex.paiku.userInfoCommentCount";
    public static final String ACTION_DATA_USER_INFO_SIGNATURE = "com.jalvebex.paiku.userInfoSignature";
    public static final String ACTION_DATA_USER_INFO_LOCATION = "com.jalvebex.paiku.userInfoLocation";
    public static final String ACTION_DATA_USER_INFO_BIRTHDAY = "com.jalvebex.paiku.userInfoBirthday";
    public static final String ACTION_DATA_USER_INFO_GENDER = "com.jalvebex.paiku.userInfoGender";
    public static final String ACTION_DATA_USER_INFO_LEVEL = "com.jalvebex.paiku.userInfoLevel";
    
    public static final String ACTION_DATA_PAIKU_ID = "com.jalvebex.paiku.paikuId";
    public static final String ACTION_DATA_PAIKU_TITLE = "com.jalvebex.paiku.paikuTitle";
    public static final String ACTION_DATA_PAIKU_USER_ID = "com.jalvebex.paiku.paikuUserId";
    public static final String ACTION_DATA_PAIKU_USER_NAME = "com.jalvebex.paiku.paikuUserName";
    public static final String ACTION_DATA_PAIKU_USER_HEAD = "com.jalvebex.paiku.paikuUserHead";
    public static final String ACTION_DATA_PAIKU_DURATION = "com.jalvebex.paiku.paikuDuration";
    public static final String ACTION_DATA_PAIKU_ART = "com.jalvebex.paiku.paikuArt";
    public static final String ACTION_DATA_PAIKU_SERVER_ART = "com.jalvebex.paiku.paikuServerArt";
    public static final String ACTION_DATA_PAIKU_THUMB_PATH = "com.jalvebex.paiku.paikuThumbpath";
    public static final String ACTION_DATA_PAIKU_WEBTHUMB_PATH = "com.jalvebex.paiku.paikuWebThumbpath";
    public static final String ACTION_DATA_PAIKU_UPDATE_TIME = "com.jalvebex.paiku.paikuUpdateTime";
    public static final String ACTION_DATA_PAIKU_FILE_PATH = "com.jalvebex.paiku.paikuFilepath";
    public static final String ACTION_DATA_PAIKU_PLAY_COUNT = "com.jalvebex.paiku.paikuPlayCount";
    public static final String ACTION_DATA_PAIKU_IS_ITEM_LIKED = "com.jalvebex.paiku.paikuIsItemLiked";
    public static final String ACTION_DATA_PAIKU_IS_COMMENT = "com.jalvebex.paiku.paikuIsComment";
    public static final String ACTION_DATA_PAIKU_COMMENT_CONTENT = "com.jalvebex.paiku.paikuCommentContent";
    
    public final static String PAIKU_SYNCFINISHED = "com.jalvebex.paiku.syncfinished";
    public final static String ACTION_VIDEO_VIEW = "com.jalvebex.paiku.videoview";
    
    /**
     * Pixel sizes for scaled portrait and landscape images; the HD portrait pair is about 1.5
     * times the normal one (102 × 1.5 ≈ 154, 132 × 1.5 = 198), while the square landscape size
     * grows from 80 to 150.
     */
    public final static int SCALE_PORT_WIDTH = 102;
    public final static int SCALE_PORT_HEIGHT = 132;
    public final static int SCALE_LAND_WIDTH = 80;
    public final static int SCALE_LAND_HEIGHT = 80;
    public final static int SCALE_HD_PORT_WIDTH = 154;
    public final static int SCALE_HD_PORT_HEIGHT = 198;
    public final static int SCALE_HD_LAND_WIDTH = 150;
    public final static int SCALE_HD_LAND_HEIGHT = 150;
    /**
     * Suffixes appended to image names to choose a variant: circular, half, or not resized.
     */
    public final static String CIRCLE_IMAGE = "_kas_circle";
    public final static String HALF_IMAGE = "_kas_half";
    public final static String NO_RESIZE = "_no_resize";
    
    /**
     * The same thumbnail extension twice: with the leading dot for building file names and without
     * it for comparing against an extension taken after the dot.
     */
    public final static String THUMBNAIL_EXTENSION = ".kaj";
    public final static String THUMBNAIL_EXTENSION_E = "kaj";
    
    public final static String ACTION_UPDATE_FAVORITE = "com.jalvebex.paiku.updateFavorite";
    public final static String ACTION_DATA_ACTION_ID = "com.jalvebex.paiku.actionId";
    public final static String ACTION_DATA_ACTION_NAME = "com.jalvebex.paiku.actionName";
    public final static String ACTION_DATA_TAG_ID = "com.jalvebex.paiku.tagId";
    public final static String ACTION_DATA_TAG_NAME = "com.jalvebex.paiku.tagName";
    public final static String ACTION_DATA_CATEGORY_ID = "com.jalvebex.paiku.categoryId";
    public final static String ACTION_DATA_CATEGORY_NAME = "com.jalvebex.paiku.categoryName";
    
    /**
     * List kinds numbered 0 to 3; any code that switches on them depends on these exact values.
     */
    public final static int USER_LIST_TYPE_RECOMMEND = 0;
    public final static int USER_LIST_TYPE_FOLLOWING = 1;
    public final static int USER_LIST_TYPE_FOLLOWER = 2;
    public final static int USER_LIST_TYPE_FAVORITE = 3;
    public final static String ACTION_OPEN_WEBVIEW = "com.jalvebex.paiku.PaikuWebView";
    
    public final static String ACTION_UPDATE_COMMENT = "com.jalvebex.paiku.updateComment";
    /**
     * A comment's character count must lie between MIN_COMMENTCHAR_COUNT and this value inclusive,
     * so 1 to 140 characters.
     */
    public final static int MAX_COMMENTCHAR_COUNT = 140;
    public final static int MIN_COMMENTCHAR_COUNT = 1;
    
    /** Video capture size. */
    public final static int CAPTURE_W = 640;
    /**
     * Capture frames are 640 by 480, a 4:3 aspect ratio.
     */
    public final static int CAPTURE_H = 480;
    //Devices which has problem in encoding mp4 at MAIN profile
    public final static String DEVICES_ENCODE_SIMPLE_PROFILE = "ZTE N880E; SCH-I739; SCH-I879; ZTE V955; HUAWEI C8813Q; MOT-XT788";
    // Encode MP4 at SIMPLE profile for low compatibility phone
    public final static int PAIKU_ENCODE_PROFILE_SIMPLE = 1;
    //Encode MP4 at MAIN profile for normal
    public final static int PAIKU_ENCODE_PROFILE_MAIN = 2;
    /**
     * Separator placed between the parts of a combined identifier.
     */
    public final static String ID_SPLIT = ":";
}
