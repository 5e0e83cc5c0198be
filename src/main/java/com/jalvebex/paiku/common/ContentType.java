/*
 * Plain two-constant enum with no fields or methods; Song comes first, so its ordinal is 0.
 */
package com.jalvebex.paiku.common;

/**
 * What camera/MusicDownloadProgressDlg fetches: a song (kept in the music folder) or an MV (kept
 * in the MV folder).
 */
public enum ContentType
{
	Song, Mv
}
