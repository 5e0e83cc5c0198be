package com.jalvebex.paiku.camera;

import android.view.SurfaceHolder;

class CameraSplitControllerView$2 implements SurfaceHolder.Callback
{
	final CameraSplitControllerView	view;
	
	CameraSplitControllerView$2(CameraSplitControllerView controllerView)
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
		// Width is used for both dimensions, giving a square buffer whatever height the surface
		// reports.
		view.videoView.getHolder().setFixedSize(width, width);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
