/*
 * Static helpers shared across the app: device identity and network checks, cache file paths for
 * downloaded images, image download-decode-crop-save, date and duration formatting, clickable tag
 * text, and Intent builders that open the app's screens. The image path is the most connected
 * part. getPaikuArtPath and its variants turn a URL into a cache file name whose suffix tells
 * saveRemoteThumbnail how far to downsample (through computeSampleSize) and whether to crop a
 * circle or the top half before writing a PNG with saveBitmaptoPNGFile. Shared mutable state is
 * the misHD flag, the mContext captured at class load, the s_thumblock lock and one reused Toast.
 * The date helpers chain formatTime, transferDateStrToInts and transferDateIntsToSign to turn a
 * seconds string into an age or star sign.
 */
package com.jalvebex.paiku.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvebex.paiku.ActionDetailActivity;
import com.jalvebex.paiku.MovieDetailActivity;
import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.PaikuVideoPlayerActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.UserDetailActivity;
import com.jalvebex.paiku.UserListActivity;
import com.jalvebex.paiku.VideoListActivity;
import com.jalvebex.paiku.Views.HttpThumbnailView;
import com.jalvebex.paiku.Views.NonUnderlinedClickableSpan;
import com.jalvebex.paiku.Views.UserHeadIcon;
import com.jalvebex.paiku.content.ActNode;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.content.TagNode;
import com.jalvebex.paiku.content.UserInfoNode;
import com.jalvebex.paiku.usermanger.LoginActivity;
import com.jalvebex.paiku.usermanger.UserManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PaikuUtils
{
	public final static Boolean mbUseRecycle=true;
	/**
	 * Picks the pixel budget saveRemoteThumbnail uses for resized images: 300*300 when true,
	 * 160*160 when false; paths containing "_no_resize" ignore it.
	 */
	public static boolean misHD=true;
	/**
	 * tag
	 */
	private final static String TAG=PaikuLog.registerMod("PaikuUtils");
	/**
	 * 本类持有的上下文
	 */
	public static Context mContext=PaikuApplication.getContext();
	/**
	 * 判断sd卡是否已经ready
	 * @return
	 */
	public static boolean isNoSdCard()
	{
		// True whenever external storage is in any state other than mounted, including a read-only
		// mount.
		return !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	/**
	 * 得到当前手机的imei号码，如果错误返回值""
	 * @return
	 */
	public static String getIMEI(Context context)
	{
		if(context==null)
			return "";
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei="";
		// A missing telephony service or a blank ID leaves the result as the empty string.
		if(tm!=null&&tm.getDeviceId()!=null&&tm.getDeviceId().trim().length()>=1)
			imei=tm.getDeviceId();//取出IMEI
		// This second check also rejects a one-character ID, so callers get either "" or an ID of
		// at least two characters after trimming.
		if(imei==null||imei.trim().length()<=1)
		{
			imei="";
		}
		return imei;
	}
	public static String getLocalMacAddress(Context context)
	{
		if(context==null)
			return "";
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String macAdress="";
		// Returns "" when there is no connection info or the address trims to one character or
		// fewer; otherwise the address is returned with every ':' removed.
		if(info!=null&&info.getMacAddress()!=null&&info.getMacAddress().trim().length()>1)
		{
			macAdress=info.getMacAddress();
			macAdress=macAdress.replace(":", "");
		}
		return macAdress;
	}
	/**
	 * 判断文件是否存在
	 * @param strPath
	 * @return
	 */
	public static boolean isFileExists(String strPath)
	{
		if(strPath!=null)
		{
			File file= new File(strPath);
			// A zero-length file counts as missing, so a file created by saveBitmaptoPNGFile but
			// never filled is not taken as a cache hit.
			if (file!=null&&file.exists()&&file.isFile()&&file.length()>0)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * 取出文件名字
	 * @param url
	 * @return
	 */
	public static String getFileName(String url)
	{
		String str="";
		if(url!=null)
		{
			File file=new File(url);
			// The name is returned only when the path exists, as a file or a directory; otherwise
			// "".
			if(file!=null&&file.exists())
			{
				str=file.getName();
			}
		}
		return str;
	}
	/**
	 * 判断当前是否执行高清图
	 * @return
	 */
	private boolean isNeedHD()
	{
		//读取当前的cpu 频率
		boolean bRet=true;
		// Reads the first bytes of a fixed file and parses them as an integer; the result stays
		// true when the file is missing, unreadable or does not parse.
		final File file = new File("/sys/devices/systemuu0ufrequinfo_max_freq");
		try {
			FileInputStream is = new FileInputStream(file);
			byte[] buffer = new byte[512];
			if (null != is) 
			{
			    try {
				    if(is.read(buffer)>0)
				    {
				    	// The 512-byte buffer is mostly zero bytes; trim() strips them, since they
				    	// are below ' ', along with any whitespace, so parseInt sees only the
				    	// text.
				    	String strBuf=(new String(buffer)).toLowerCase().trim();
				    	int cpumax=parseInt(strBuf);
				    	PaikuLog.d(TAG," check cpu max mip = "+strBuf +" max = "+cpumax);
				    	// parseInt returns 0 for text it cannot parse, so 0 is treated as unknown
				    	// and keeps HD; only a nonzero reading below 600000 turns HD off.
				    	if(cpumax!=0&&cpumax<600000)
					    	bRet=false;
				    	else
				    		bRet=true;
				    }
				    is.close();
			    } catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}	
		return bRet;
	}
	/**
	 * Lenient parse: null, empty, and anything Integer.parseInt rejects (whitespace, decimals,
	 * values past the int range) all yield 0, which cannot be told apart from a real 0.
	 */
	public static int parseInt(String str)
	{
		int res=0;
		if(str==null||str.equals(""))
			res=0;
		else
		{
			try {
				res=Integer.parseInt(str);
			} catch (NumberFormatException e) {
				res=0;
			}
		}
		return res;
	}
	/**
	 * 返回pad art本地存放路径
	 * @return
	 */
	public static String getPaikuArtPath(String url)
	{
		String str="";
		if(url!=null&&url.length()>0)
		{
			// The cache name is MD5Check.encode(url) plus a suffix. The plain ".kaj" form is the
			// resized variant, whose budget in saveRemoteThumbnail follows misHD. A null or empty
			// url gives "".
			str=PaikuGlobalDef.PAIKU_ART_PATH+MD5Check.encode(url)+".kaj";
		}
		return str;
	}
	/**
	 * 返回pad art本地存放路径
	 * @return
	 */
	public static String getPaikuArtPathNoResize(String url)
	{
		String str="";
		if(url!=null&&url.length()>0)
		{
			// The "_no_resize" marker makes saveRemoteThumbnail downsample only images above
			// 400*768 pixels, to a budget of 400*1024.
			str=PaikuGlobalDef.PAIKU_ART_PATH+MD5Check.encode(url)+"_no_resize.kaj";
		}
		return str;
	}
	/**
	 * 返回圆形的图壮文件
	 * @param url
	 * @return
	 */
	public static String getPaikuArtPathCircle(String url)
	{
		String str="";
		if(url!=null&&url.length()>0)
		{
			// The "_kas_circle" marker makes saveRemoteThumbnail crop the decoded image to a
			// circle before saving it.
			str=PaikuGlobalDef.PAIKU_ART_PATH+MD5Check.encode(url)+"_kas_circle.kaj";
		}
		return str;
	}
	public static String getUserHeadUrl(long userId)
	{
		// Keyed by user id instead of an encoded URL; the "_kas_circle" suffix gives it the same
		// circular crop as getPaikuArtPathCircle.
		return PaikuGlobalDef.PAIKU_ART_PATH+userId+"_kas_circle.kaj";
	}
	public static String getUserBackgroundUrl(long userId)
	{
		// Same id-based naming without a marker, so it falls into the ordinary resized branch.
		return PaikuGlobalDef.PAIKU_ART_PATH+userId+".kaj";
	}
	/**
	 * resize一个bitmap
	 * @param bitmap
	 * @param max
	 * @return
	 */
	public static final Bitmap resizeBitmap(Bitmap bitmap, int max) 
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int longerSide = width <= height ? height : width;
		// When the longer side already fits, the same object is returned rather than a copy, so a
		// caller that keeps the result must not recycle the input.
		if (longerSide <= max)
			return bitmap;
		width = max;
		height = max;
		// The longer side becomes max and the shorter is scaled by integer division: 1000x500 with
		// max 400 gives 400x200, and 500x1000 gives 200x400. A square 800x800 takes the else
		// branch and gives 400x400.
		if (bitmap.getWidth() > bitmap.getHeight())
			height = (height * bitmap.getHeight()) / bitmap.getWidth();
		else
			width = (width * bitmap.getWidth()) / bitmap.getHeight();
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		PaikuLog.d(TAG, "width:" + width + " height:" + height);
		return scaledBitmap;
	}
	/**
	 * 取得圆形bitmap 仅支持rect的参数
	 * @param bitmap
	 * @return
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap)
	{
		// Draws an opaque circle into a transparent ARGB_8888 canvas, then draws the source with
		// SRC_IN so only the pixels inside the circle survive.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The centre is the bitmap centre and the radius is half the width, so for a wide image
		// the circle runs past the top and bottom edges.
		canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2,bitmap.getWidth()/2, paint);
		// The xfermode is set after the circle is drawn, so the circle is painted normally and
		// only the bitmap draw is masked.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
	/**
	 * 保存bitmap到jpg
	 * @param bitmap
	 * @param filePath
	 * @return
	 */
	public static boolean saveBitmaptoJPGFile(Bitmap bitmap,String filePath)
	{
		if(bitmap==null||filePath==null)
		{
			return false;
		}
		// Returns false for null input, or when the stream cannot be opened, flushed or closed.
		boolean bRet=true;
		File f= new File(filePath);
        try 
        {
			// createNewFile throws when the parent folder is missing. The catch then creates the
			// folder from the text before the last '/', and the FileOutputStream below creates the
			// file. The path must contain '/', or substring(0, -1) throws.
			f.createNewFile();
		} 
        catch (IOException createException) 
        {
			createException.printStackTrace();
			//文件夹建立
			int iLastIndex=filePath.lastIndexOf("/");
			String strPathName=filePath.substring(0, iLastIndex);
			File folderPath = new File(strPathName);  
	        if(!folderPath.exists())
	        {
	        	folderPath.mkdirs();  
	        }
		}
        FileOutputStream fOut = null;
		try 
		{
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) 
		{
			bRet=false;
			e.printStackTrace();
		}
		if(fOut!=null)
		{
			// Quality 75 on the 0-100 JPEG scale.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
			try 
			{
				fOut.flush();
			} catch (IOException e)
			{
				bRet=false;
				e.printStackTrace();
			}	
			try 
			{
				fOut.close();
			} catch (IOException e) 
			{
				bRet=false;
				e.printStackTrace();
			}
		}
		else
			bRet=false;
		return bRet;
	}
	//sync lock
	private static Object s_thumblock=new Object();
	/**
	 * 下载图片 缩略图
	 * @param url
	 * @param strPath
	 */
	public static Drawable saveRemoteThumbnail(String url,String strPath)
	{
		// Downloads url fully into memory, decodes it at a reduced size, optionally crops it,
		// writes it as a PNG to strPath and returns it as a drawable. An empty url, an empty body,
		// a failed decode or an IOException gives null.
		if(url!=null&&url.length()>0)
		{
			try
			{
				URL aURL;
				aURL = new URL(url);
				URLConnection conn=aURL.openConnection(); 
				// Connect and read timeouts are 10 seconds each; either timeout ends in the null
				// return.
				conn.setConnectTimeout(10*1000);
				conn.setReadTimeout(10*1000);
				conn.connect();   
				final InputStream is = conn.getInputStream();
				ByteArrayOutputStream out=new ByteArrayOutputStream();
				try
				{
					byte[] buf=new byte[1024];
					int len=0;
					int totallen=0;
					// Reads in 1 KB chunks until read stops returning data; totallen only records
					// whether anything arrived.
					do
					{
						len=is.read(buf);
						if(len>0)
						{
							out.write(buf, 0, len);
							totallen+=len;
						}
					}
					while(len>0);
					if(totallen>0)
					{
						byte[] data=out.toByteArray();
						if(data!=null)
						{ 
							BitmapFactory.Options opts = new BitmapFactory.Options();
							// The first pass decodes only the bounds into outWidth and outHeight
							// without allocating pixels, so the sample size can be chosen before
							// the real decode.
							opts.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(data, 0, data.length,opts);
							int orgw=opts.outWidth;
							int orgh=opts.outHeight;
							// The target path's suffix picks the pixel budget. Example: a
							// 2000x1500 image for a "_no_resize" path is over 400*768, so
							// lowerBound = ceil(sqrt(3000000/409600)) = 3, rounded to inSampleSize
							// 4, which decodes at 500x375. Smaller no-resize images keep the
							// default inSampleSize and decode at full size.
							if(strPath.contains("_no_resize"))
							{//高清无损的格式
								//判断如果比400*768还大才进行压缩
								if(orgw*orgh>400*768)
								{
									int maxNumOfPixels = 400*1024;
									opts.inSampleSize = computeSampleSize(opts, -1, maxNumOfPixels);
								}
							}
							else
							{
								// Example: a 1000x1000 image with misHD true gives
								// ceil(sqrt(1000000/90000)) = 4 and decodes at 250x250. With misHD
								// false the budget 25600 gives ceil(6.25) = 7, which rounds up to
								// 8 and decodes at 125x125.
								if(misHD)
								{//高清
									int maxNumOfPixels =300*300;
									opts.inSampleSize = computeSampleSize(opts, -1, maxNumOfPixels);
								}
								else
								{//正常
									int maxNumOfPixels =160*160;
									opts.inSampleSize = computeSampleSize(opts, -1, maxNumOfPixels);
								}
							}
							// The second pass decodes the pixels with the chosen inSampleSize.
							opts.inJustDecodeBounds = false;
							Bitmap bitmap =null;
							BitmapDrawable thumb=null;
							// Decode, crop and PNG write run under one static lock, so concurrent
							// calls perform these steps one at a time.
							synchronized(s_thumblock)
							{
								try 
								{
									bitmap =  BitmapFactory.decodeByteArray(data, 0, data.length,opts);
								} 
								catch (OutOfMemoryError err)
								{
									// An OutOfMemoryError leaves bitmap null, so after requesting
									// a collection the method returns a null thumb.
									System.gc();
								}
								catch(Exception e)
								{
									
								}
								if(bitmap!=null)
								{
									//进行圆形和半圆的截取
									Bitmap resultBitmap=bitmap;
									try
									{
										// The marker in strPath picks the shape. The uncropped
										// source is recycled once the cropped copy exists, and the
										// cropped bitmap is the one saved and returned.
										if(strPath.contains("_kas_circle"))
										{
											//圆形图片格式
											resultBitmap=getCroppedBitmap(bitmap);
											bitmap.recycle();
										}
										else if(strPath.contains("_kas_half"))
										{
											resultBitmap=getHalfBitmap(bitmap);
											bitmap.recycle();
										}
										// Always written as PNG, even under the .kaj names, which
										// keeps the transparent corners of a circle crop.
										saveBitmaptoPNGFile(resultBitmap, strPath);										
										thumb=new BitmapDrawable(resultBitmap);
									}
									catch(Exception e){}
								}
							}
							data=null;
							opts=null;
							bitmap=null;
							// Returning here still runs the finally block, which closes both
							// streams.
							return thumb;
						}
					}
					else
						return null;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					out.close();
					is.close();
				}
			} catch (IOException e) {}
		}
		return null;
	}
	public static Bitmap getHalfBitmap(Bitmap bitmap)
	{
		if(bitmap==null)
			return null;
		//取图片的上半部分
		int w=bitmap.getWidth();
		int h=bitmap.getHeight();
		// Keeps the top rows only; h>>1 rounds down, so a 300x201 image becomes 300x100.
		return Bitmap.createBitmap(bitmap, 0, 0, w, h>>1);
	}
	/**
	 * Returns Sample size closest to a power of 2 
	 * @param options
	 * @param minSideLength
	 * @param maxNumOfPixels
	 * @return
	 */
	public static int computeSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) 
	{
		int initialSize = computeInitialSampleSize(options, minSideLength,maxNumOfPixels);
		int roundedSize;
		// An initialSize of 8 or less rounds up to a power of two (3 becomes 4, 5 becomes 8).
		// Above 8 it rounds up to a multiple of 8 (9 becomes 16, 17 becomes 24).
		if (initialSize <= 8) 
		{
			roundedSize = 1;
			while (roundedSize < initialSize) 
			{
				roundedSize <<= 1;
			}
		}
		else
		{
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}
	
	private static int computeInitialSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) 
	{
		double w = options.outWidth;
		double h = options.outHeight;
		// lowerBound is the smallest whole factor that brings w*h down to maxNumOfPixels or below.
		// upperBound is the largest factor that keeps both sides at least minSideLength, or 128
		// when that limit is -1.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math
				.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
				Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) 
		{
			return 1;
		} 
		else if (minSideLength == -1) 
		{
			// Every call in this file passes minSideLength -1, so this branch or the one above
			// returns lowerBound. Example: 12000x12000 with a budget of 90000 gives 40, and
			// computeSampleSize keeps 40.
			return lowerBound;
		}
		else 
		{
			return upperBound;
		}
	}
	/**
	 * 保存bitmap到PNG
	 * @param bitmap
	 * @param filePath
	 * @return
	 */
	public static boolean saveBitmaptoPNGFile(Bitmap bitmap,String filePath)
	{
		if(bitmap==null||filePath==null)
		{
			return false;
		}
		boolean bRet=true;
		File f= new File(filePath);
        try 
        {
			f.createNewFile();
		} 
        catch (IOException createException) 
        {
			createException.printStackTrace();
			//文件夹建立
			int iLastIndex=filePath.lastIndexOf("/");
			String strPathName=filePath.substring(0, iLastIndex);
			File folderPath = new File(strPathName);  
	        if(!folderPath.exists())
	        {
	        	folderPath.mkdirs();  
	        }
		}
        FileOutputStream fOut = null;
		try 
		{
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) 
		{
			bRet=false;
			e.printStackTrace();
		}
		if(fOut!=null)
		{
			// PNG is lossless, so the quality 75 has no effect. Otherwise this matches
			// saveBitmaptoJPGFile, including creating the folder after a failed createNewFile.
			bitmap.compress(Bitmap.CompressFormat.PNG, 75, fOut);
			try 
			{
				fOut.flush();
			} catch (IOException e)
			{
				bRet=false;
				e.printStackTrace();
			}	
			try 
			{
				fOut.close();
			} catch (IOException e) 
			{
				bRet=false;
				e.printStackTrace();
			}
		}
		else
			bRet=false;
		return bRet;
	}
	/**
	 * 删除文件夹或文件
	 * @param strDir
	 * @return
	 */
	public static boolean deleteTree(String strDir)
	{
		boolean	res=false;
		String[] strFileList = null;
		File f = null;
		int iFileNumber = 0;
		File dir = new File(strDir);
		// Returns false when the path does not exist. A plain file is deleted directly. A
		// directory has its children removed depth first and is then deleted, and the result is
		// true only if that final delete succeeds, which fails if any child remains.
		if (dir.exists())
		{
			if (!dir.isDirectory())
			{
				res =dir.delete();
				return res;
			}
			else
			{
				strFileList = dir.list();
				if (strFileList != null)
					iFileNumber = strFileList.length;

				// 循环删除文件夹下的所有文件
				for (int i = 0; i < iFileNumber; i++)
				{
					f = new File(strDir+ "/"+ strFileList[i]);
					if (f.exists())
					{
						if (f.isDirectory())
						{
							// A subfolder's failure is not acted on here; it surfaces as a failed
							// delete of this folder.
							if (!deleteTree(f.getPath()))
							{
							}
						}
						else
						{
							f.delete();
						}
					}
				}
				// 对当前文件夹进行删除
				if (dir.delete())
					res=true;
			}
		}
		return res;
	}
	/**
	 * 返回时间更新格式
	 * @param lTime
	 * @param isBySecond 是以秒为单位
	 * @return
	 */
	public static String getUpdateTime(long lTime,boolean isBySecond)
	{
		String text;
		long millis=lTime;
		if(isBySecond)
		{//是秒
			millis=lTime*1000;
		}
		// lTime is in seconds when isBySecond is true and in milliseconds otherwise; lDura is the
		// age in milliseconds.
		long lDura=System.currentTimeMillis()-millis;
		if (lDura < 0)
		{
			// A time in the future is shown as one minute ago.
			text=mContext.getString(R.string.minute_before, 1);
		} 
		else
		{		
			// Adding 1 after converting to seconds makes a brand-new item read as 1 second and
			// shifts the buckets. For example, 59.5 s ago gives 60, which already lands in the
			// minutes bucket as 1.
			lDura=lDura/1000+1;
			if(lDura<60)
			{
				text=mContext.getString(R.string.second_before, lDura);
			}
			else if(lDura<3600)
			{
				// Example: 150 s ago gives 151, shown as 2 minutes; 7200 s ago gives 7201, shown
				// as 2 hours.
				text=mContext.getString(R.string.minute_before, lDura/60);
			}
			else if(lDura<86400)
			{
				text=mContext.getString(R.string.hour_before, lDura/3600);
			}		
			else
			{
				// A day or more ago shows the month and day in the pattern held by R.string.MMdd.
				CharSequence cs=DateFormat.format(mContext.getString(R.string.MMdd), new Date(millis));
				text=cs.toString();
			}
		}
		return text;
	}
	/**
	 * 转成带日月的格式0212
	 * @param lTime
	 * @param isBySecond 是以秒为单位
	 * @return
	 */
	public static String getFormatDay(long lTime,boolean isBySecond)
	{
		long millis=lTime;
		if(isBySecond)
		{//是秒
			millis=lTime*1000;
		}
		// Uses the same month/day pattern as the oldest bucket of getUpdateTime, without the
		// relative wording.
		CharSequence cs=DateFormat.format(mContext.getString(R.string.MMdd), new Date(millis));
		return cs.toString();
	}
	/**
	 * 返回传入格式 xx:xx
	 * @param duration
	 * @return
	 */
	public static String getFormatTime(long duration) 
	{
		String timeString = "";
		if(duration==0)
			return timeString;
		// Splits duration into duration/60 and duration%60, each padded to two digits: 125 gives
		// "02:05" and 6000 gives "100:00". A duration of 0 gives "" rather than "00:00".
		long theHour = duration / 60;

		if (theHour < 10) {
			timeString += "0" + theHour;
		} else {
			timeString += theHour;
		}
		timeString += ":";
		long theMinute = duration%60;
		if (theMinute < 10) {
			timeString += "0" + theMinute;
		} else {
			timeString += theMinute;
		}
		return timeString;
	}
	/**
	 * 根据视频信息 返回format好的use tag信息
	 * @return
	 */
	public static SpannableStringBuilder getFormatTag(PaikuNode paikuNode,final Context context)
	{
		SpannableStringBuilder stringBuilder=new SpannableStringBuilder();
		String strTag=null;
		// strTag mirrors the text appended to stringBuilder, so its length gives the span offsets.
		// Actions come first, then tags, each wrapped as #title# and separated by a space.
		int start=0;
		int end=0;
		if(paikuNode!=null)
		{
			//添加action
			ArrayList<ActNode> actArray=paikuNode.paikuItemActArray;
			if(actArray!=null&&actArray.size()>0)
			{
				for(final ActNode actNode:actArray)
				{
					start=0;
					if(strTag==null)
					{
						start=0;
					}
					else
					{
						// start is taken before the separator is appended, so every span after the
						// first also covers its leading space: "#a#" spans 0-3 and " #b#" spans
						// 3-7.
						start=strTag.length();
					}
					// A null title is concatenated as the text "null".
					String aStr="#"+actNode.actTitle+"#";
					if(strTag==null||strTag.length()==0)
					{
						strTag=aStr;
						stringBuilder.append(aStr);
					}
					else
					{
						strTag+=" "+aStr;
						stringBuilder.append(" "+aStr);
					}
					end=strTag.length();
					// Tapping an action opens ActionDetailActivity with the action id and title,
					// started from the captured context.
					stringBuilder.setSpan(new NonUnderlinedClickableSpan(){
						@Override public void onClick(View widget) 
						{
							if (actNode != null) {
								Intent intent = new Intent(context,ActionDetailActivity.class);
								intent.putExtra("com.jalvebex.paiku.actionId",actNode.actId);
								intent.putExtra("com.jalvebex.paiku.actionName",actNode.actTitle);
								context.startActivity(intent);
							}
						}
					}, start, end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			//添加tag
			ArrayList<TagNode> tagArray=paikuNode.paikuItemTagArray;
			if(tagArray!=null&&tagArray.size()>0)
			{
				for(final TagNode tagNode:tagArray)
				{
					start=0;
					if(strTag==null)
					{
						start=0;
					}
					else
					{
						start=strTag.length();
					}
					String aStr="#"+tagNode.tagTitle+"#";
					if(strTag==null||strTag.length()==0)
					{
						strTag=aStr;
						stringBuilder.append(aStr);
					}
					else
					{
						strTag+=" "+aStr;
						stringBuilder.append(" "+aStr);
					}
					end=strTag.length();
					// Tapping a tag opens VideoListActivity with the tag id and title.
					stringBuilder.setSpan(new NonUnderlinedClickableSpan(){
						@Override public void onClick(View widget) 
						{
							if (tagNode != null) {
								Intent intent=new Intent(context, VideoListActivity.class);
								intent.putExtra("com.jalvebex.paiku.tagId", tagNode.tagId);
								intent.putExtra("com.jalvebex.paiku.tagName", tagNode.tagTitle);
								context.startActivity(intent);
							}
						}
					}, start, end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}		
		}
		return stringBuilder;
	}
	/**
	 * 对imageview设置默认图标
	 * @param imageView
	 */
	public static void setThumbnail(HttpThumbnailView imageView,String webUrl,boolean isHd)
	{
		// R.color.clearColor is the fallback shown when webUrl is empty, and it is also passed to
		// loadView.
		setThumbnail(imageView,R.color.clearColor,webUrl,isHd);
	}
	private static void setThumbnail(HttpThumbnailView imageView,int defaultDrawable,String webUrl,boolean isHd)
	{
		if(webUrl!=null&&webUrl.length()>0)
		{
			// isHd picks the "_no_resize" cache path, otherwise the plain one; saveRemoteThumbnail
			// reads that suffix to choose its pixel budget.
			String localPath=getPaikuArtPathNoResize(webUrl);
			if(!isHd)
			{
				localPath=getPaikuArtPath(webUrl);
			}
			imageView.loadView(webUrl, localPath, defaultDrawable);
		}
		else
		{
			imageView.setImageResource(defaultDrawable);
		}
	}
	/**
	 * imageview设置头像图片
	 * @param imageView
	 * @param defaultDrawable
	 * @param webUrl
	 * @param userId
	 */
	public static void setHeadIcon(UserHeadIcon imageView, int defaultDrawable,
			String webUrl, String userId)
	{
		if(webUrl!=null&&webUrl.length()>0)
		{
			// Head icons use the circle cache path, so saveRemoteThumbnail crops them round. The
			// user id is set on the view before loading.
			String localPath=getPaikuArtPathCircle(webUrl);
			imageView.setUserID(userId);
			imageView.loadView(webUrl, localPath, defaultDrawable);
		}
		else
		{
			imageView.setImageResource(defaultDrawable);
		}
	}
	/*
	 * 
	 * Toast util class
	 * 
	 */
	private static Toast mToast;


	public static boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) PaikuApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as
		// unavailable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return ((info != null) && info.isAvailable());
	}

	public static boolean isWifiAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) PaikuApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// True when the active network's type is TYPE_WIFI; isAvailable is not consulted here.
		return ((info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI));
	}
	
	public static void startUserDetailActivity(UserInfoNode userNode, Context context){
		if(userNode != null && context != null){
	    	Intent intent = new Intent(context, UserDetailActivity.class);
			// The user id is sent as a String under "com.jalvebex.paiku.userid", while
			// startUserlistActivity puts a long under the same key.
			String userId = "" + userNode.userId;
			intent.putExtra("com.jalvebex.paiku.userid", userId);
			context.startActivity(intent);
		}
	}
	public static void startVideoPlayerActivity(PaikuNode paikuNode, Context context){
		if(paikuNode != null && context != null){
	    	Intent intent = new Intent(context, PaikuVideoPlayerActivity.class);
			intent.putExtra("com.jalvebex.paiku.paikuId", paikuNode.paikuId);
			intent.putExtra("com.jalvebex.paiku.paikuFilepath", paikuNode.paikuURL);
			intent.putExtra("com.jalvebex.paiku.paikuThumbpath", paikuNode.paikuArtURL);
			intent.putExtra("com.jalvebex.paiku.paikuWebThumbpath", paikuNode.paikuServerThumbUrl);
			context.startActivity(intent);
		}
	}
	/**
	 * 进入follwerlsit的页面
	 * @param nType
	 * @param strUserName
	 * @param lUserID
	 * @param context
	 */
	public static void startUserlistActivity(int nType,String strUserName,long lUserID,Context context)
	{
		if(context!=null)
		{
			Intent intent=new Intent(context, UserListActivity.class);
			intent.putExtra("com.jalvebex.paiku.userid", lUserID);
			intent.putExtra("com.jalvebex.paiku.usertype", nType);
			if(strUserName!=null)
				intent.putExtra("com.jalvebex.paiku.username", strUserName);
			context.startActivity(intent);
		}
	}
	public static void startMovieDetailActivity(PaikuNode paikuNode, Context context) {
		startMovieDetailActivity(paikuNode, context, false);
	}
	/**
	 * 启动Movie Detail Activity
	 * @param paikuNode
	 */
	public static void startMovieDetailActivity(PaikuNode paikuNode, Context context, boolean isAddComment)
	{
		if(paikuNode != null && context != null) {
			Intent intent = new Intent(context, MovieDetailActivity.class);
			intent.putExtra("com.jalvebex.paiku.paikuIsComment", isAddComment);
			intent.putExtra("com.jalvebex.paiku.paikuId", paikuNode.paikuId);
			intent.putExtra("com.jalvebex.paiku.paikuTitle", paikuNode.paikuTitle);
			intent.putExtra("com.jalvebex.paiku.paikuUserId", ""+paikuNode.paikuTakenUserId);
			intent.putExtra("com.jalvebex.paiku.paikuUserName", paikuNode.paikuTakenUser);
			String headUrl=paikuNode.paikuTakenUserHeadUrl;
			// If the node has no uploader head URL and the uploader is the logged-in user with a
			// positive id, that user's own head URL is sent instead; otherwise no head extra is
			// added.
			if(null != headUrl && headUrl.length()>0){
				intent.putExtra("com.jalvebex.paiku.paikuUserHead", headUrl);
			}else{
				UserInfoNode userInfoNode=UserManager.Instance().getMyInfo(); 
				if(userInfoNode!=null){
					long myId=userInfoNode.userId;
					String myHead=userInfoNode.userHeadIconUrl;
					if(myId>0&&myId==paikuNode.paikuTakenUserId&&myHead!=null&&myHead.length()>0){
						intent.putExtra("com.jalvebex.paiku.paikuUserHead", myHead);
					}
				}
			}
			intent.putExtra("com.jalvebex.paiku.paikuArt", paikuNode.paikuArtURL);
			intent.putExtra("com.jalvebex.paiku.paikuServerArt", paikuNode.paikuServerThumbUrl);
			//时间
			String text = getFormatTime(paikuNode.paikuDuration);
			intent.putExtra("com.jalvebex.paiku.paikuDuration", text);//已经是字符串了
			//更新时间
			text = getUpdateTime(paikuNode.paikuCreateDate,false);
			intent.putExtra("com.jalvebex.paiku.paikuUpdateTime", text);
			//播放数
			text = context.getResources().getString(R.string.times_play, paikuNode.paikuViewCount);
			intent.putExtra("com.jalvebex.paiku.paikuPlayCount", text);
			intent.putExtra("com.jalvebex.paiku.paikuFilepath", paikuNode.paikuURL);
			boolean paikuItemIsLiked=false;
			// Any nonzero paikuLike counts as liked.
			if(paikuNode.paikuLike==0){
				paikuItemIsLiked=false;
			}
			else{
				paikuItemIsLiked=true;
			}
			intent.putExtra("com.jalvebex.paiku.paikuIsItemLiked", paikuItemIsLiked);
			context.startActivity(intent);
		}
	}
	/**
	 * 打开toast
	 * @param context
	 * @param resId
	 * @param duration
	 */
	public static void Toast(Context context, int resId, int duration) {
		// Both overloads share one reused Toast, so a new message replaces the shown text instead
		// of queueing. It keeps the first caller's context and the duration given at creation;
		// later duration values are ignored.
		if (mToast == null) {
			mToast = Toast.makeText(context,"", duration);
		}
		mToast.setText(resId);
		mToast.show();
	}
	/**
	 * 打开toast 注意参数是字符串
	 * @param context
	 * @param text
	 * @param duration
	 */
	public static void Toast(Context context, String text, int duration) {
		if (mToast == null) {
			mToast = Toast.makeText(context,"",duration);
		}
		mToast.setText(text);
		mToast.show();
	}
	/**
	 * 影藏软键盘
	 * @param activity
	 */
	public static void hideSoftKeyborad(Activity activity)
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the focused view, so nothing happens when no view has focus.
		if(activity.getCurrentFocus()!=null)
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/**
	 * show软键盘
	 * @param edit
	 */
	public static void showSoftKeyborad(EditText edit)
	{
		InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so calling this while the keyboard is already
        // shown hides it.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/**
	 * 是否认证用户
	 * @return
	 */
	public static boolean isLogin()
	{
		// Only LOGIN_USER counts as logged in.
		if(UserManager.Instance().getLoginModel()==UserManager.LOGIN_USER)
			return true;
		else
			return false;
	}
	/**
	 * 是否认证用户，未认证时打开登录界面
	 * @param activity
	 * @return
	 */
	public static boolean checkLogin(Activity activity)
	{
		// When not logged in, LoginActivity is started and false is returned; callers should
		// abandon their action on false.
		if(isLogin())
			return true;
		activity.startActivity(new Intent(activity, LoginActivity.class));
		return false;
	}
	public static String unFormatTime(String time) 
	{
		String second = "";
		if(time == null || time.length() ==0)
		{
			return second;
		}
		// Parses a yyyy-MM-dd date at midnight in the default time zone and returns its epoch
		// seconds as text; null, empty or unparseable input gives "".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date date ;
		try 
		{
			date = formatter.parse(time);
		} catch (ParseException e) 
		{
			e.printStackTrace();
			return second;
		}
		
		second = String.valueOf(date.getTime() / 1000);
		
		return second;
	}
	
	public static String formatTime(String second) 
	{
		String strTime = "";
		if(second == null || second.length() ==0)
		{
			return strTime;
		}
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// Reverses unFormatTime, turning epoch seconds text into yyyy-MM-dd in the default time
		// zone; non-numeric text makes Long.parseLong throw NumberFormatException.
		Date curDate = new Date(Long.parseLong(second) * 1000);
		strTime = formatter.format(curDate);
		return strTime;
	}

	public static String getAgeFromSecond(String second)
	{
		String strAge = "";
		if(second == null || second.length() ==0) 
		{
			return strAge;
		}
		int yearNow = Calendar.getInstance().get(Calendar.YEAR); // 当前年份
		// Age is the difference in calendar years only. Month and day are ignored, so the result
		// can be one more than the completed years.
		int yearBirth = transferDateStrToInts(formatTime(second))[0];// 出生年份
		strAge = (yearNow - yearBirth) + "岁";
		return strAge;
	}
	
    public static String getSignFromSecond(String second) 
    {
		String strSign = "";
		if(second == null || second.length() ==0) 
		{
			return strSign;
		}
        // Month and day of the formatted date select the sign.
        int[] currentDateDigits = transferDateStrToInts(formatTime(second));
        strSign = transferDateIntsToSign(currentDateDigits[1], currentDateDigits[2]);
        return strSign;
	}
    
    public static int[] transferDateStrToInts(String dateStr) 
    {
        // Expects three numbers separated by '-'; fewer parts throw
        // ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
        String[] strs = dateStr.split("-");
        int[] dateDigits = { Integer.parseInt(strs[0]), Integer.parseInt(strs[1]), Integer.parseInt(strs[2]), };
        return dateDigits;
    }
    public static String transferDateIntsToSign(int monthOfYear, int dayOfMonth) 
    {
        String sign = "";
        // Each month has one cutoff day: days before it get the month's first sign, while the
        // cutoff day and later get the next sign. Example: month 3 day 20 gives str_sign_pisces
        // and day 21 gives str_sign_aries. A month outside 1-12 returns "", and dayOfMonth is not
        // range-checked.
        if (monthOfYear == 1) 
        {
            if (dayOfMonth < 20) 
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_capricorn);
            } 
            else
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_aquarius);
            }
        } 
        else if (monthOfYear == 2)
        {
            if (dayOfMonth < 19)
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_aquarius);
            } 
            else 
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_pisces);
            }
        }
        else if (monthOfYear == 3) 
        {
            if (dayOfMonth < 21)
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_pisces);
            }
            else 
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_aries);
            }
        } 
        else if (monthOfYear == 4)
        {
            if (dayOfMonth < 20) 
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_aries);
            }
            else
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_taurus);
            }
        }
        else if (monthOfYear == 5) 
        {
            if (dayOfMonth < 21) 
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_taurus);
            } 
            else
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_gemini);
            }
        } 
        else if (monthOfYear == 6) 
        {
            if (dayOfMonth < 22) 
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_gemini);
            } 
            else
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_cancer);
            }
        } 
        else if (monthOfYear == 7) 
        {
            if (dayOfMonth < 23) 
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_cancer);
            }
            else
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_leo);
            }
        } 
        else if (monthOfYear == 8) 
        {
            if (dayOfMonth < 23) 
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_leo);
            } 
            else
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_virgo);
            }
        } 
        else if (monthOfYear == 9) 
        {
            if (dayOfMonth < 23) 
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_virgo);
            } 
            else 
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_libar);
            }
        }
        else if (monthOfYear == 10) 
        {
            if (dayOfMonth < 23)
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_libar);
            } 
            else
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_scorpio);
            }
        }
        else if (monthOfYear == 11) 
        {
            if (dayOfMonth < 22) 
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_scorpio);
            } 
            else
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_sagittrius);
            }
        }
        else if (monthOfYear == 12)
        {
            if (dayOfMonth < 22)
            {
                sign = PaikuApplication.getContext().getString(R.string.str_sign_sagittrius);
            }
            else
            {
                // Late December wraps round to str_sign_capricorn, the same resource used for
                // early January.
                sign = PaikuApplication.getContext().getString(R.string.str_sign_capricorn);
            }
        }
        return sign;
    }
}
