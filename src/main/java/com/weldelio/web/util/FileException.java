/*
 * Checked exception that carries a message and the related File.
 */
package com.weldelio.web.util;

import java.io.File;

/**
 * 文件夹不存在，file 为该文件夹，调用方可以创建它
 */
public class FileException extends Exception {

	public File file;

	public FileException(File file, String message) {
		super(message);
		this.file = file;
	}
}
