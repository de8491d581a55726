/*
 * Replacement for TensorFlow Lite's Delegate type, which this project only looks up by name to
 * see that the runtime is there.
 */
package org.tensorflow.lite;

/**
 * Empty here; TensorFlow Lite's declares getNativeHandle.
 */
public interface Delegate {
}
