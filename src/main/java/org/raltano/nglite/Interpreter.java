/*
 * Wraps one inference runtime chosen by the model's backend, held in an Executor: either the
 * model's ModuleWrapper or a TensorFlow Lite interpreter built from its mapped buffer. The tensor
 * accessors and run cast the delegate to the TensorFlow Lite type, and the accessors return null
 * for any other backend. close releases whichever runtime was built.
 */
package org.raltano.nglite;

import java.nio.MappedByteBuffer;
import java.util.Map;

import app.holder.Box;
import app.io.Holder;
import app.torch.ModuleWrapper;
import org.raltano.nglite.exception.NGLiteException;
import org.raltano.nglite.model.Model;
import org.tensorflow.lite.Tensor;

/**
 * 代表一个推理执行器
 */
public class Interpreter implements AutoCloseable {
	public Model model;
	public Executor executor;
	
	/**
	 * 生成TFLite的 {@link Interpreter}
	 *
	 * @return 返回一个 {@link Interpreter}
	 */
	public static Interpreter generateTFInterpreter(
			Model model, Holder<org.tensorflow.lite.Interpreter.Options> gpuOption) {
		return new Interpreter(model, gpuOption);
	}
	
	/**
	 * Uses the same constructor, which returns before reading gpuOption for a PT_MOBILE model, so
	 * a null holder is accepted there.
	 */
	public static Interpreter generatePYTorchInterpreter(
			Model model, Holder gpuOption) {
		return new Interpreter(model, gpuOption);
	}
	
	/**
	 * A PyTorch model runs over the ModuleWrapper in its storage. Any other model's storage must be
	 * a MappedByteBuffer or the cast throws, and a null gpuOption holder throws for it, because data
	 * is read unconditionally.
	 */
	public Interpreter(Model model, Holder<org.tensorflow.lite.Interpreter.Options> gpuOption) {
		this.model = model;
		if(this.model.getMetadata().getType() == Model.Backend.PT_MOBILE) {
			this.executor = new Executor((ModuleWrapper) this.model.getMemoryStorage().getModelBox());
			return;
		}
		MappedByteBuffer buf =
				(MappedByteBuffer) this.model.getMemoryStorage().getModelBox();
		
		this.executor = new Executor(
				new org.tensorflow.lite.Interpreter(
						buf, gpuOption.data
				)
		);
	}
	
	public Executor getExecutor() {
		return this.executor;
	}
	
	/**
	 * Only a TF_LITE model whose function is OBJECT_DETECTION runs; any other combination returns
	 * without doing anything.
	 */
	public void run(Box inputBox, Box outputBox) throws NGLiteException {
		switch(this.model.getMetadata().getType()) {
			case TF_LITE -> {
				switch(this.model.getMetadata().getFunc()) {
					case OBJECT_DETECTION -> {
						org.tensorflow.lite.Interpreter tfInterpreter =
								(org.tensorflow.lite.Interpreter) this.executor.delegate;
						// 初始化输入tensor
						Tensor inputTensor = this.getInputTensor(0);
						int[] shape = inputTensor.shape();
						int inputSize = shape[1] * shape[2];
						int[] inputValues = new int[inputSize];
						
						// The first box holds the input ByteBuffer, the second the output map.
						tfInterpreter.runForMultipleInputsOutputs(
								new Object[]{inputBox.value}, (Map<Integer, Object>) outputBox.value);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null unless the backend is TF_LITE, so a caller that reads shape() from the result
	 * needs a TF_LITE model.
	 */
	public Tensor getInputTensor(int index) {
		if(this.model.getMetadata().getType() != Model.Backend.TF_LITE) {
			return null;
		}
		
		return ((org.tensorflow.lite.Interpreter) this.executor.delegate).getInputTensor(index);
	}
	
	public Tensor getOutputTensor(int index) {
		if(this.model.getMetadata().getType() != Model.Backend.TF_LITE) {
			return null;
		}
		
		return ((org.tensorflow.lite.Interpreter) this.executor.delegate).getOutputTensor(index);
	}
	
	public Model.Backend getModelType() {
		return this.model.getMetadata().getType();
	}
	
	public boolean isQuantized() {
		return this.model.getMetadata().isQuantized();
	}
	
	/**
	 * The field holds the runtime; because this class uses Executor as a raw type, delegate is
	 * seen as AutoCloseable and must be cast before each use.
	 */
	public static class Executor<T extends AutoCloseable> {
		final public T delegate;
		
		public Executor(T delegate) {
			this.delegate = delegate;
		}
	}
	
	@Override
	public void close() throws Exception {
		// Both runtimes the constructor can build implement AutoCloseable, so this one call
		// releases either of them.
		this.executor.delegate.close();
	}
}
