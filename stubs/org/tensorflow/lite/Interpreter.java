/*
 * Replacement for TensorFlow Lite's Java Interpreter, whose runtime ships only Android native
 * libraries: the members this project calls, handing the work on to org.bytedeco:tensorflow-lite.
 */
package org.tensorflow.lite;

import static org.bytedeco.tensorflowlite.global.tensorflowlite.*;

import java.nio.ByteBuffer;
import java.util.Map;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.tensorflowlite.BuiltinOpResolver;
import org.bytedeco.tensorflowlite.FlatBufferModel;
import org.bytedeco.tensorflowlite.InterpreterBuilder;
import org.bytedeco.tensorflowlite.TfLiteTensor;

public class Interpreter implements AutoCloseable {
	// The runtime reads the model from this buffer for as long as it runs.
	private final ByteBuffer modelBuffer;
	private final FlatBufferModel model;
	private final org.bytedeco.tensorflowlite.Interpreter interpreter =
			new org.bytedeco.tensorflowlite.Interpreter((Pointer) null);
	
	public Interpreter(ByteBuffer modelBuffer, Options options) {
		this.modelBuffer = modelBuffer;
		this.model = FlatBufferModel.BuildFromBuffer(new BytePointer(modelBuffer).position(0), modelBuffer.capacity());
		if(this.model == null || this.model.isNull()
				|| new InterpreterBuilder(this.model, new BuiltinOpResolver()).apply(this.interpreter) != kTfLiteOk
				|| this.interpreter.SetNumThreads(options.numThreads) != kTfLiteOk
				|| this.interpreter.AllocateTensors() != kTfLiteOk) {
			throw new IllegalArgumentException("The model is not a valid TensorFlow Lite model.");
		}
	}
	
	public Tensor getInputTensor(int index) {
		return new Tensor(this.open().input_tensor(index));
	}
	
	public Tensor getOutputTensor(int index) {
		return new Tensor(this.open().output_tensor(index));
	}
	
	/**
	 * Copies each ByteBuffer input whole into its input tensor, runs the model and copies each
	 * output tensor into the float array of the same index.
	 */
	public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
		org.bytedeco.tensorflowlite.Interpreter interpreter = this.open();
		// Only ByteBuffer inputs and float32 outputs work here; TensorFlow Lite's Interpreter also
		// takes arrays and other types.
		for(int i = 0; i < inputs.length; i++) {
			TfLiteTensor tensor = interpreter.input_tensor(i);
			ByteBuffer input = (ByteBuffer) inputs[i];
			if(TfLiteTensorCopyFromBuffer(tensor, new BytePointer(input).position(0), input.capacity()) != kTfLiteOk) {
				throw new IllegalArgumentException("Input " + i + " does not have the size of its tensor.");
			}
		}
		if(interpreter.Invoke() != kTfLiteOk) {
			throw new IllegalStateException("The model failed to run.");
		}
		for(Map.Entry<Integer, Object> output : outputs.entrySet()) {
			TfLiteTensor tensor = interpreter.output_tensor(output.getKey());
			long size = TfLiteTensorByteSize(tensor) / Float.BYTES;
			if(TfLiteTensorType(tensor) != kTfLiteFloat32
					|| copy(new FloatPointer(TfLiteTensorData(tensor)).capacity(size), output.getValue(), 0) != size) {
				throw new IllegalArgumentException("Output " + output.getKey() + " does not fit its array.");
			}
		}
	}
	
	// Fills the nested float arrays in order from offset on and returns the offset after them.
	private static long copy(FloatPointer data, Object array, long offset) {
		if(array instanceof float[] floats) {
			if(offset + floats.length <= data.capacity()) {
				data.position(offset).get(floats);
			}
			return offset + floats.length;
		}
		for(Object inner : (Object[]) array) {
			offset = copy(data, inner, offset);
		}
		return offset;
	}
	
	private org.bytedeco.tensorflowlite.Interpreter open() {
		if(this.interpreter.isNull()) {
			throw new IllegalStateException("The Interpreter has already been closed.");
		}
		return this.interpreter;
	}
	
	@Override
	public void close() {
		this.interpreter.deallocate();
		this.model.deallocate();
	}
	
	public static class Options {
		int numThreads = -1;
		
		public Options setNumThreads(int numThreads) {
			this.numThreads = numThreads;
			return this;
		}
		
		/**
		 * NNAPI is Android's accelerator; off Android the model always runs on the CPU.
		 */
		public Options setUseNNAPI(boolean useNNAPI) {
			return this;
		}
	}
}
