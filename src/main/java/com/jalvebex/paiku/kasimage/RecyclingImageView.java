/*
 * Adds nothing to ImageView beyond the code and XML-inflation constructors, so it behaves exactly
 * like one.
 */
package com.jalvebex.paiku.kasimage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Base of the thumbnail views.
 */
public class RecyclingImageView extends ImageView
{
	public RecyclingImageView(Context context)
	{
		super(context);
	}

	public RecyclingImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
