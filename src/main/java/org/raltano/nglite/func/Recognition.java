package org.raltano.nglite.func;

import android.graphics.RectF;

/**
 * One result of a detector: what was found, how sure it is and where it is.
 */
public class Recognition {
	final public String id;
	final public String title;
	final public Float confidence;
	/**
	 * Null for the results of {@link ObjectDetector#getTopKProbability(java.util.Map, int)}.
	 */
	final public RectF location;
	
	public Recognition(String id, String title, Float confidence, RectF location) {
		this.id = id;
		this.title = title;
		this.confidence = confidence;
		this.location = location;
	}
	
	/**
	 * Returns the boxed value, so a null confidence stays null instead of failing on unboxing.
	 */
	public Float getConfidence() {
		return this.confidence;
	}
}
