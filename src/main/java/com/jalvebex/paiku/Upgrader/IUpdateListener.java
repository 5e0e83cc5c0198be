package com.jalvebex.paiku.Upgrader;

/*
 * 更新结果回调
 */
public interface IUpdateListener 
{
	void onProgress(int percent);
	void onResult(int result, UpdateResponse info);
	void onFailed();
}
