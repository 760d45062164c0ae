package com.brivolio.android.blade;

/**
 * Single-method callback, so an anonymous class is enough to implement it.
 */
public interface DownloadProgressListener {
	/**
	 * 下载的监听
	 * @param size 当前线程已下载文件的大小
	 */
	public void onDownloadSize(int size);
}
