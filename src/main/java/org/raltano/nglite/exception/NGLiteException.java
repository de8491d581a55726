/*
 * The library's checked base exception, carrying only a message; DelegateException extends it.
 */
package org.raltano.nglite.exception;

public class NGLiteException extends Exception {
	public NGLiteException(String info) {
		super(info);
	}
}
