/*
 * Splits a RelativeLayout along a horizontal or vertical line through a draggable handle's center,
 * painting one half clear and the other dimmed. The halves also hold an activate button and an
 * optional VideoView. The fields side and phase together decide which half is clear, where the
 * button and video are laid out, and which rectangle getPhase1Rect reports. HandleDragListener
 * writes handleX and handleY and requests a layout; onLayout then places every child and onDraw
 * paints both halves from the new handle center. prepareVideo must run before any video call has
 * an effect; setIsRecording then plays or pauses the video.
 */
package com.jalvebex.paiku.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuLog;

import java.io.File;

public class CameraSplitControllerView extends RelativeLayout
{
	private ImageView				dragHandle;
	private Paint					paint;
	int								orientation;
	
	/*
	 * side: which half is left clear, the other one is dimmed
	 * 0: left or top
	 * 1: right or bottom
	 */
	private int						side		= 0;
	/*
	 * phase: current recording phase, starts at 1
	 */
	private int						phase		= 1;
	
	/**
	 * Top-left of the drag handle in this view's coordinates, written by HandleDragListener and
	 * read by onLayout; both at 0 means not yet placed.
	 */
	int								handleX		= 0;
	int								handleY		= 0;
	private boolean					recording	= false;
	
	/**
	 * 50dp converted to pixels, the closest the handle may come to either edge; at density 3 it is
	 * 150 px.
	 */
	final int						minEdge		= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());
	/**
	 * Playback position in milliseconds that every prepare seeks to; saveVideoPosition updates it.
	 */
	int								savedPosition	= 1;
	
	private View.OnTouchListener	touchListener	= new HandleDragListener(this);
	
	private ImageView				activateButton;
	/**
	 * Null until prepareVideo runs; the public methods and onLayout check for that before using
	 * it.
	 */
	VideoView						videoView;
	
	public CameraSplitControllerView(Context context)
	{
		this(context, null);
	}
	
	public CameraSplitControllerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public CameraSplitControllerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		// a layout draws nothing of its own unless told to, and onDraw paints the two halves
		setWillNotDraw(false);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CameraSplitControllerView);
		
		// The orientation attribute defaults to HORIZONTAL. Negative values are ignored, leaving
		// the field at 0.
		int value = ta.getInt(R.styleable.CameraSplitControllerView_android_orientation, LinearLayout.HORIZONTAL);
		if (value >= 0)
		{
			setOrientation(value);
		}
		
		ta.recycle();
		
		dragHandle = new ImageView(getContext());
		// setOrientation ran before the handle existed, so the handle image is picked here from
		// the orientation it set.
		dragHandle.setImageResource(orientation == LinearLayout.HORIZONTAL ? R.drawable.selector_btn_camera_split_drag_hori : R.drawable.selector_btn_camera_split_drag_verti);
		// Both image views share these wrap-content params; their positions come from onLayout,
		// not from RelativeLayout rules.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(dragHandle, layoutParams);
		dragHandle.setOnTouchListener(touchListener);
		
		activateButton = new ImageView(getContext());
		activateButton.setImageResource(R.drawable.selector_btn_camera_split_activate);
		addView(activateButton, layoutParams);
	}
	
	private void moveToStart()
	{
		// Only a real change triggers a new layout and redraw, since side decides the dimmed half
		// and where the button and video go.
		if (side != 0)
		{
			side = 0;
			requestLayout();
			invalidate();
		}
	}
	
	private void moveToEnd()
	{
		if (side != 1)
		{
			side = 1;
			requestLayout();
			invalidate();
		}
	}
	
	/**
	 * Keeps the current position so that the next prepare resumes from it through
	 * SeekOnPreparedListener.
	 */
	public void saveVideoPosition()
	{
		if (videoView != null)
		{
			savedPosition = videoView.getCurrentPosition();
		}
	}
	
	public void prepareVideo(File videoFile, MediaPlayer.OnPreparedListener listener)
	{
		videoView = new VideoView(getContext());
		addView(videoView);
		videoView.setOnPreparedListener(new SeekOnPreparedListener(this, listener));
		videoView.setVideoPath(videoFile.getAbsolutePath());
		// setZOrderMediaOverlay puts this video surface above other surface views in the window;
		// the layout request lets onLayout size it to its half.
		videoView.setZOrderMediaOverlay(true);
		videoView.getHolder().addCallback(new SquareSurfaceCallback(this));
		requestLayout();
	}
	
	/**
	 * True when the point lies in side's half, the clear one, measured from the handle center.
	 * Horizontal, side 0, center x 540: x 300 gives true, x 700 false, and a point exactly on the
	 * center gives false.
	 */
	public boolean isInDragRange(int x, int y)
	{
		boolean result = false;
		
		int centerX = dragHandle.getLeft() + dragHandle.getWidth() / 2;
		int centerY = dragHandle.getTop() + dragHandle.getHeight() / 2;
		
		if (orientation == LinearLayout.HORIZONTAL)
		{
			if (((x < centerX && side == 0) || (x > centerX && side == 1)))
			{
				result = true;
			}
		} else
		{
			if (((y < centerY && side == 0) || (y > centerY && side == 1)))
			{
				result = true;
			}
		}
		
		return result;
	}
	
	public void onIdle()
	{
	}
	
	public void toggleSide()
	{
		if (side == 0)
		{
			moveToEnd();
		} else
		{
			moveToStart();
		}
	}
	
	public View getActivateButton()
	{
		return activateButton;
	}
	
	public int getCurrentPhase()
	{
		return phase;
	}
	
	public int getPhase1Duration()
	{
		int result = -1;
		
		if (videoView != null)
		{
			result = videoView.getDuration();
		}
		
		return result;
	}
	
	/**
	 * Returns the half where the video plays, mapped onto a 480 by 480 image: side's half in phase
	 * 1, the other half in any other phase. The handle center is scaled by 480 over the cross
	 * dimension. For example, horizontal, centerX 540 and height 1080 give 240, so side 0 in phase
	 * 1 yields (0, 0, 240, 480).
	 */
	public Rect getPhase1Rect()
	{
		Rect rect;
		
		int centerX = dragHandle.getLeft() + dragHandle.getWidth() / 2;
		int centerY = dragHandle.getTop() + dragHandle.getHeight() / 2;
		
		final int imageSide = 480;
		
		if (phase == 1)
		{
			if (orientation == LinearLayout.HORIZONTAL)
			{
				if (side == 0)
				{
					rect = new Rect(0, 0, (int) (centerX * (float) imageSide / getHeight()), imageSide);
				} else
				{
					rect = new Rect((int) (centerX * (float) imageSide / getHeight()), 0, imageSide, imageSide);
				}
			} else
			{
				if (side == 0)
				{
					rect = new Rect(0, 0, imageSide, (int) (centerY * (float) imageSide / getWidth()));
				} else
				{
					rect = new Rect(0, (int) (centerY * (float) imageSide / getWidth()), imageSide, imageSide);
				}
			}
		} else
		{
			if (orientation == LinearLayout.HORIZONTAL)
			{
				if (side == 1)
				{
					rect = new Rect(0, 0, (int) (centerX * (float) imageSide / getHeight()), imageSide);
				} else
				{
					rect = new Rect((int) (centerX * (float) imageSide / getHeight()), 0, imageSide, imageSide);
				}
			} else
			{
				if (side == 1)
				{
					rect = new Rect(0, 0, imageSide, (int) (centerY * (float) imageSide / getWidth()));
				} else
				{
					rect = new Rect(0, (int) (centerY * (float) imageSide / getWidth()), imageSide, imageSide);
				}
			}
		}
		
		return rect;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// The paint is created once and reused; only its color changes per rectangle.
		if (paint == null)
		{
			paint = new Paint();
		}
		
		// Index 0 is the clearColor resource and index 1 is black at alpha 179 of 255. Side's half
		// gets index 0, so the half that side marks is the clear one.
		int[] colors = new int[] {
				getResources().getColor(R.color.clearColor),
				Color.argb(179, 0, 0, 0)
		};
		
		if (side == 0)
		{
			paint.setColor(colors[0]);
		} else
		{
			paint.setColor(colors[1]);
		}
		if (orientation == LinearLayout.HORIZONTAL)
		{
			// The split line is the handle center, the same point onLayout uses for the video and
			// the button.
			canvas.drawRect(0, 0, dragHandle.getLeft() + dragHandle.getWidth() / 2, getHeight(), paint);
		} else
		{
			canvas.drawRect(0, 0, getWidth(), dragHandle.getTop() + dragHandle.getHeight() / 2, paint);
		}
		
		if (side == 0)
		{
			paint.setColor(colors[1]);
		} else
		{
			paint.setColor(colors[0]);
		}
		if (orientation == LinearLayout.HORIZONTAL)
		{
			canvas.drawRect(dragHandle.getLeft() + dragHandle.getWidth() / 2, 0, getWidth(), getHeight(), paint);
		} else
		{
			canvas.drawRect(0, dragHandle.getTop() + dragHandle.getHeight() / 2, getWidth(), getHeight(), paint);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		
		// Both at 0 means no position yet, so the handle is centered; setOrientation resets them
		// to 0 to force this.
		if (handleX == 0 && handleY == 0)
		{
			handleX = (getWidth() - dragHandle.getWidth()) / 2;
			handleY = (getHeight() - dragHandle.getHeight()) / 2;
		}
		dragHandle.layout(handleX, handleY, handleX + dragHandle.getWidth(), handleY + dragHandle.getHeight());
		
		// Read after the handle is laid out, so the centers reflect the newest drag.
		int centerX = dragHandle.getLeft() + dragHandle.getWidth() / 2;
		int centerY = dragHandle.getTop() + dragHandle.getHeight() / 2;
		// In phase 1 the activate button is centered in the dimmed half, opposite side. Width
		// 1080, centerX 540, button width 100, side 0: (1080 + 540) / 2 - 50 = 760. In other
		// phases it keeps the position super.onLayout gave it.
		if (orientation == LinearLayout.HORIZONTAL && phase == 1)
		{
			int activateLeft;
			if (side == 0)
			{
				activateLeft = (int) (((float) getWidth() + centerX) / 2 - activateButton.getWidth() / 2);
			} else
			{
				activateLeft = (int) ((float) (centerX - activateButton.getWidth()) / 2);
			}
			int activateTop = (int) ((float) (getHeight() - activateButton.getHeight()) / 2);
			int activateRight = activateLeft + activateButton.getWidth();
			int activateBottom = activateTop + activateButton.getHeight();
			activateButton.layout(activateLeft, activateTop, activateRight, activateBottom);
		} else if (orientation == LinearLayout.VERTICAL && phase == 1)
		{
			int activateTop;
			if (side == 0)
			{
				activateTop = (int) (((float) getHeight() + centerY) / 2 - activateButton.getHeight() / 2);
			} else
			{
				activateTop = (int) ((float) (centerY - activateButton.getHeight()) / 2);
			}
			int activateLeft = (int) ((float) (getWidth() - activateButton.getWidth()) / 2);
			int activateRight = activateLeft + activateButton.getWidth();
			int activateBottom = activateTop + activateButton.getHeight();
			activateButton.layout(activateLeft, activateTop, activateRight, activateBottom);
		}
		
		if (videoView != null)
		{
			int left = 0, top = 0, right = 0, bottom = 0;
			
			// In phase 1 the video fills side's clear half; in any other phase it moves to the
			// opposite half, matching getPhase1Rect.
			if (phase == 1)
			{
				if (orientation == LinearLayout.HORIZONTAL)
				{
					if (side == 0)
					{
						left = 0;
						right = centerX;
					} else
					{
						left = centerX;
						right = getWidth();
					}
					top = 0;
					bottom = getHeight();
				} else
				{
					left = 0;
					right = getWidth();
					if (side == 0)
					{
						top = 0;
						bottom = centerY;
					} else
					{
						top = centerY;
						bottom = getHeight();
					}
				}
			} else
			{
				if (orientation == LinearLayout.HORIZONTAL)
				{
					if (side == 0)
					{
						left = centerX;
						right = getWidth();
					} else
					{
						left = 0;
						right = centerX;
					}
					top = 0;
					bottom = getHeight();
				} else
				{
					left = 0;
					right = getWidth();
					if (side == 0)
					{
						top = centerY;
						bottom = getHeight();
					} else
					{
						top = 0;
						bottom = centerY;
					}
				}
			}
			videoView.layout(left, top, right, bottom);
		}
	}
	
	public void setCurrentPhase(int phase)
	{
		this.phase = phase;
	}
	
	/**
	 * Starting hides the handle and the button and plays the video; stopping only pauses it and
	 * leaves their visibility unchanged. The layout request lets onLayout re-place the video for
	 * the current phase.
	 */
	public void setIsRecording(boolean isRecording)
	{
		recording = isRecording;
		if (recording)
		{
			dragHandle.setVisibility(View.INVISIBLE);
			activateButton.setVisibility(View.INVISIBLE);
			if (videoView != null)
			{
				videoView.start();
			}
		} else
		{
			if (videoView != null)
			{
				videoView.pause();
			}
		}
		requestLayout();
	}
	
	/**
	 * 0 is LinearLayout.HORIZONTAL, which the field already holds at construction, so a horizontal
	 * attribute changes nothing there.
	 */
	public void setOrientation(int value)
	{
		if (orientation != value)
		{
			orientation = value;
			
			handleX = handleY = 0;
			
			// the handle does not exist yet while the constructor reads the attributes
			if (dragHandle != null)
			{
				if (orientation == LinearLayout.HORIZONTAL)
				{
					dragHandle.setImageResource(R.drawable.selector_btn_camera_split_drag_hori);
				} else
				{
					dragHandle.setImageResource(R.drawable.selector_btn_camera_split_drag_verti);
				}
			}
			requestLayout();
			invalidate();
		}
	}
	
	public void setVideoProgress(int progress)
	{
		if (videoView != null)
		{
			videoView.seekTo(progress);
		}
	}
	
	private static class SeekOnPreparedListener implements MediaPlayer.OnPreparedListener
	{
		// forwarded only on the first prepare
		MediaPlayer.OnPreparedListener			pendingListener;
		final CameraSplitControllerView			view;
		final MediaPlayer.OnPreparedListener	listener;
	
		SeekOnPreparedListener(CameraSplitControllerView controllerView, MediaPlayer.OnPreparedListener preparedListener)
		{
			view = controllerView;
			listener = preparedListener;
			pendingListener = listener;
		}
	
		@Override
		public void onPrepared(MediaPlayer player)
		{
			// Seeks on every prepare, so a prepared-again video resumes from savedPosition, which
			// is 1 until saveVideoPosition updates it.
			view.videoView.seekTo(view.savedPosition);
		
			if (pendingListener != null)
			{
				pendingListener.onPrepared(player);
				pendingListener = null;
			}
		}
	}
	
	private static class SquareSurfaceCallback implements SurfaceHolder.Callback
	{
		final CameraSplitControllerView	view;
	
		SquareSurfaceCallback(CameraSplitControllerView controllerView)
		{
			view = controllerView;
		}
	
		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
		}
	
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			// Forces a square buffer whose side is the surface's width; a 540 by 1080 surface gets
			// a 540 by 540 buffer.
			view.videoView.getHolder().setFixedSize(width, width);
		}
	
		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
		}
	}
	
	private static class HandleDragListener implements View.OnTouchListener
	{
		final CameraSplitControllerView	view;
	
		HandleDragListener(CameraSplitControllerView controllerView)
		{
			view = controllerView;
		}
	
		@Override
		public boolean onTouch(View handle, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					PaikuLog.d("CameraSplitControllerView", "touch down");
					handle.setPressed(true);
					break;
				
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:
					PaikuLog.d("CameraSplitControllerView", "touch up");
					handle.setPressed(false);
					break;
				
				case MotionEvent.ACTION_MOVE:
					// Event coordinates are relative to the handle, so adding its left and top
					// gives the touch point in this view.
					int x = (int) (handle.getLeft() + event.getX());
					int y = (int) (handle.getTop() + event.getY());
					if (view.orientation == LinearLayout.HORIZONTAL)
					{
						// The handle is centered on the finger and clamped to stay minEdge from
						// both edges. Width 1080, minEdge 150, handle 100: left stays within 150
						// to 830, so x 50 gives 150. The other axis stays centered.
						int left = Math.min(Math.max(x - handle.getWidth() / 2, view.minEdge), (view.getWidth() - view.minEdge) - handle.getWidth());
						int top = view.getHeight() / 2 - handle.getHeight() / 2;
						view.handleX = left;
						view.handleY = top;
					} else
					{
						int left = view.getWidth() / 2 - handle.getWidth() / 2;
						int top = Math.min(Math.max(y - handle.getHeight() / 2, view.minEdge), (view.getHeight() - view.minEdge) - handle.getHeight());
						view.handleX = left;
						view.handleY = top;
					}
					// Layout moves the handle, button and video, and the redraw moves the painted
					// split line.
					view.requestLayout();
					view.invalidate();
					break;
				
				default:
					break;
			}
			// Returning true claims the gesture, so the handle keeps receiving the move and up
			// events that follow a down.
			return true;
		}
	}
}
