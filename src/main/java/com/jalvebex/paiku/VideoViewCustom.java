/*
 * VideoView whose size comes only from setDimensions, not from the video or the layout.
 */
package com.jalvebex.paiku;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoViewCustom extends VideoView
{

	private int	mForceHeight	= 0;
	private int	mForceWidth		= 0;

	public VideoViewCustom(Context context)
	{
		super(context);
	}

	public VideoViewCustom(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public VideoViewCustom(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public void setDimensions(int w, int h)
	{
		this.mForceHeight = h;
		this.mForceWidth = w;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Ignores the parent's measure specs. Both sizes stay 0 until setDimensions is called,
		// which takes effect at the next measure.
		setMeasuredDimension(mForceWidth, mForceHeight);
	}
}
