/*
 * Sums file lengths under a folder by recursing into subfolders; a path that lists nothing, such
 * as a plain file, counts as zero.
 */
package com.brivolio.utils;

import java.io.File;

/**
 * 文件大小统计
 */
public class FileSizeUtil {

	/**
	 * 文件夹下所有文件的总字节数
	 */
	public static long getFolderSize(File file) throws Exception {
		long size = 0;
		File[] list = file.listFiles();
		if (list == null) {
			return 0;
		}
		for (File f : list) {
			size += f.isDirectory() ? getFolderSize(f) : f.length();
		}
		return size;
	}
}
