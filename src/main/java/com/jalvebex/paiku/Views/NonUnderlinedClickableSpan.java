/*
 * Lets the base span apply the link colour first and then clears only the underline, so all other
 * link styling stays as the platform draws it.
 */
package com.jalvebex.paiku.Views;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span drawn in the link colour without the underline. Subclasses give onClick.
 */
public abstract class NonUnderlinedClickableSpan extends ClickableSpan
{
	@Override
	public void updateDrawState(TextPaint ds)
	{
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}
}
