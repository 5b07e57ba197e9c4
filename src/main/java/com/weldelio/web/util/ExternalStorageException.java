/*
 * Declares a checked exception that carries only a message.
 */
package com.weldelio.web.util;

/**
 * 存储卡不可用
 */
public class ExternalStorageException extends Exception {

	public ExternalStorageException(String message) {
		super(message);
	}
}
