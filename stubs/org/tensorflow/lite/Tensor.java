/*
 * Replacement for TensorFlow Lite's Java Tensor (see Interpreter beside it): the shape of one
 * tensor of org.bytedeco:tensorflow-lite.
 */
package org.tensorflow.lite;

import static org.bytedeco.tensorflowlite.global.tensorflowlite.TfLiteTensorDim;
import static org.bytedeco.tensorflowlite.global.tensorflowlite.TfLiteTensorNumDims;

import org.bytedeco.tensorflowlite.TfLiteTensor;

public class Tensor {
	private final TfLiteTensor tensor;
	
	Tensor(TfLiteTensor tensor) {
		this.tensor = tensor;
	}
	
	public int[] shape() {
		int[] shape = new int[TfLiteTensorNumDims(this.tensor)];
		for(int i = 0; i < shape.length; i++) {
			shape[i] = TfLiteTensorDim(this.tensor, i);
		}
		return shape;
	}
}
