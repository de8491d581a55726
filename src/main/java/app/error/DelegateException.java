/*
 * A checked NGLiteException that carries only a message; ObjectDetector throws it when the
 * delegate class can't be loaded.
 */
package app.error;

import org.raltano.nglite.exception.NGLiteException;

public class DelegateException extends NGLiteException {
	public DelegateException(String message) {
		super(message);
	}
}
