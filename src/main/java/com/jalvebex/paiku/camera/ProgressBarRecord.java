/*
 * Draws recording progress as a bar: a background, a fill proportional to progress over max, thin
 * gaps at segment ends, a highlight over the last segment while undo is being confirmed, and the
 * elapsed time as mm:ss at the right. Values are milliseconds, since onDraw divides progress by
 * 1000 for the time and compares segments with 2000. setSegments derives progress from the sum of
 * the segment lengths and clamps it to max, so max has to be set first.
 */
package com.jalvebex.paiku.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.jalvebex.paiku.R;

import java.util.ArrayList;

/**
 * 控制录制状态下的进度条
 */
public class ProgressBarRecord extends View 
{
	private int max;
	private int progress;
	DisplayMetrics metrics = getResources().getDisplayMetrics();//获取当前屏幕像素密度

    /**
     * 设置进度条的一些颜色属性
     */	
	private int backgroundColor = getResources().getColor(R.color.color_progress_bar_bg);
    private int progressColor = getResources().getColor(R.color.color_kas_text_red);
    private int undoConfirmColor = getResources().getColor(R.color.color_progress_undo_confirm);
	
    private Paint paint = new Paint();
    /**
     * Segment lengths in recording order; setSegments keeps the caller's list itself, so later
     * changes to it show on the next draw.
     */
    private ArrayList<Integer> segments = new ArrayList<Integer>();
    private boolean undoConfirm = false;
    

	/**
	 * 构造函数
	 * @param context 上下文件
	 */
	public ProgressBarRecord(Context context) 
	{		
		super(context);		
	}

	/**
	 * 构造函数
	 * @param context 上下文件
	 * @param attrs 属性值
	 */
	public ProgressBarRecord(Context context, AttributeSet attrs) 
	{		
		super(context, attrs);		
	}

	/**
	 * 构造函数
	 * @param context 上下文件
	 * @param attrs 属性值
	 * @param defStyle 格式化的风格值
	 */
	public ProgressBarRecord(Context context, AttributeSet attrs, int defStyle) 
	{		
		super(context, attrs, defStyle);		
	}

	/**
	 * 格式化时间格式
	 * @param time 输入的时间
	 * @return 返回的时间字符串
	 */
	private static String formatTime(long time) 
	{
		String strTime = null;
		// time is in seconds, e.g. 125 gives 2 minutes and 5 seconds, printed as 02:05; minutes
		// above 99 print with more digits.
		if (0 == time)
		{
			strTime = "00:00";
		}
		else
		{
			//分钟
			StringBuffer timeStr = new StringBuffer();
			long minuet = time / 60L;
			timeStr.append("");
			if (minuet < 10L)
				timeStr.append("0" + minuet); 					
			else
				timeStr.append(minuet);						
			timeStr.append(":");
			//秒
			long second = time % 60L;			
			if (second < 10L)
				timeStr.append("0" + second);
			else
				timeStr.append(second);			
			strTime = timeStr.toString();
		}
		return strTime;
	}
	
	/**
	 * 设置分段数组的属性值
	 * @param segments 数组
	 */
	public void setSegments(ArrayList<Integer> segments) 
	{
		this.segments = segments;
		
		int duration = 0;
		// e.g. segments 3000, 2500 and 1500 give progress 7000, then clamped to max.
		for (Integer length : this.segments) 
		{
			duration += length;
		}
		setProgress(duration);
		
		postInvalidate();
    }

    /**
     * 获取最大值
     * @return 最大值
     */
    public synchronized int getMax() 
	{
		return this.max;
	}

	/**
	 * 获取进度条值
	 * @return 返回进度条的值
	 */
	public synchronized int getProgress() 
	{
		return this.progress;
	}

	@Override
    protected void onDraw(Canvas canvas)
	{
        paint.setColor(this.backgroundColor);
        //draw geometry
        canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), paint);
        paint.setColor(this.progressColor);
        //draw geometry
        canvas.drawRect(0, 0, this.getWidth() * ((float) this.progress / (float) this.max), this.getHeight(), paint);
        //draw segments
        paint.setColor(this.backgroundColor);
        // markers stop at the first segment shorter than 2s
        int progress = 0;
        for (Integer segment : segments) 
        {
        	if (segment < 2000)
        		break;
			progress += segment;
			//draw geometry  
			float x = this.getWidth() * ((float) progress / (float) this.max);
			float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);	            
			canvas.drawRect(x - lineWidth, 0, x, this.getHeight(), paint);
		}	
        //draw undo confirm
        if (this.undoConfirm && segments.size() > 0)
		{
        	paint.setColor(this.undoConfirmColor);
        	int lastSegment = segments.get(segments.size() - 1);
        	int barWidth = this.getWidth();
        	// Integer maths, e.g. width 720, progress 6000, last segment 2000 and max 10000 give
        	// left 288, with the right edge at 432 where the fill ends.
        	int left = barWidth * (this.progress - lastSegment) / this.max;
			canvas.drawRect(left, 0, this.getWidth() * ((float) this.progress / (float) this.max), this.getHeight(), paint);
		}
        //draw time
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(getResources().getDimension(R.dimen.text_size_middle));
        paint.setColor(Color.WHITE);
        
    	String timeText = formatTime(this.getProgress() / 1000); 
    	Rect rect = new Rect();
    	paint.getTextBounds(timeText, 0, timeText.length(), rect);
    	float rightPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
    	float timeX = this.getWidth() - rightPadding;
    	// Centres the text box vertically: height 60 and text height 20 give timeY 20 and a
    	// baseline at 40.
    	int timeY = (this.getHeight() - rect.height())/2;
    	canvas.drawText(timeText, timeX, rect.height() + timeY, paint);
	}

	/**
	 * 设置背景颜色
	 * @param backgroundColor 颜色值
	 */
	@Override
	public void setBackgroundColor(int backgroundColor) 
	{
		// Only stores the colour used by onDraw, without calling the View version or redrawing, so
		// the new colour appears on the next draw.
		this.backgroundColor = backgroundColor;
	}

	/**
	 * 设置最大值
	 * @param max 最大值
	 */
	public synchronized void setMax(int max) 
	{
		// Negative values become 0, and progress above a new max is cut down to it.
		if (max < 0) 
		{
			max = 0;
		}
		if (max != this.max) 
		{
			this.max = max;
			postInvalidate();
			if (progress > max) 
			{
				progress = max;
			}
		}
	}

	/**
	 * 设置进度条值
	 * @param progress 进度条值
	 */
	public synchronized void setProgress(int progress) 
	{
		if (progress < 0) 
		{
			progress = 0;
		}
		if (progress != this.progress) 
		{
			this.progress = progress;		
		}	
		if (this.progress > max)
			this.progress = max;
		
		postInvalidate();
	}

	/**
	 * 设置前景的颜色
	 * @param progressColor 颜色值
	 */
	public void setProgressColor(int progressColor) 
	{
		this.progressColor = progressColor;
	}

	/**
	 * 设置是否删除
	 * @param state true-删除，false-不删除
	 */
	public void setUndoConfirmState(boolean state) 
	{
		// While true, onDraw shades the last segment in the undo-confirm colour; nothing is shaded
		// when there are no segments.
		this.undoConfirm = state;
		this.postInvalidate();
	}	
}
