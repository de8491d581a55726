package org.raltano.nglite.func;

import app.base.Session;
import app.error.DelegateException;
import app.holder.Box;
import app.io.Holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Trace;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Vector;

import org.raltano.nglite.Interpreter;
import org.raltano.nglite.exception.NGLiteException;
import org.raltano.nglite.model.Model;
import org.raltano.nglite.util.Logger;

/**
 * 描述:
 * 目标检测器,并做封装
 *
 */
public class ObjectDetector<U extends Box, V extends Box> extends Session {
	public static final Logger LOGGER =
			new Logger();
	
	// Only return this many results.
	public static final int NUM_DETECTIONS = 10;
	public static final float IMAGE_MEAN = 128.0f;
	public static final float IMAGE_STD = 128.0f;
	
	// Pre-allocated buffers.
	public List<String> labels = new Vector<>();
	public int[] intValues;
	public float[][][] outputLocations;
	public float[][] outputClasses;
	public float[][] outputScores;
	public float[] numDetections;
	
	public ByteBuffer imgData;
	
	public boolean isModelQuantized;
	/**
	 * The smaller side of the input. The constructor always overwrites this default.
	 */
	public int inputSize = 300;
	/**
	 * Height and width of the model's input tensor, which may differ.
	 */
	public int inputHeight;
	public int inputWidth;
	
	public U inputBuffer;
	public V outputBuffer;
	
	/**
	 * Initializes the detector and pre-allocates its buffers.
	 *
	 * @param interpreter    已加载好模型的 {@link Interpreter}
	 * @param inputSize        模型的输入分辨率
	 */
	public ObjectDetector(
			Interpreter interpreter,
			U inputBuffer,
			V outputBuffer,
			List<String> labels,
			int inputSize,
			int numBytesPerChannel,
			boolean isQuantized
	) {
		super.interpreter = interpreter;
		
		this.inputSize = inputSize;
		this.inputBuffer = inputBuffer;
		this.outputBuffer = outputBuffer;
		this.labels = labels;
		
		this.isModelQuantized = isQuantized;
		int[] shape = interpreter.getInputTensor(0).shape();
		this.inputHeight = shape[1];
		this.inputWidth = shape[2];
		// Pre-allocate buffers.
		int numBytesOfInputTensor = 1 * this.inputHeight * this.inputWidth *
				3 * numBytesPerChannel;
		
		this.intValues = new int[this.inputHeight * this.inputWidth];
		this.imgData =
				ByteBuffer.allocateDirect(numBytesOfInputTensor);
		// The runtime reads the direct buffer in native byte order, so floats must be written in
		// that order.
		this.imgData.order(ByteOrder.nativeOrder());
	}
	
	/**
	 * 获得最好的一些结果
	 *
	 * @param predictions 所有的识别结果, 包括不好的
	 * @param desireSize  希望筛选出来的结果数量
	 *
	 * @return 被筛选出来的结果
	 */
	public static List<Recognition> getTopKProbability(
			Map<String, Float> predictions,
			int desireSize
	) {
		// 通过置信度排序,并降序的只保留 desireSize 个
		PriorityQueue<Recognition> recognitions =
				new PriorityQueue<>(
						desireSize,
						
						// 将结果排序 && 降序 (自定义的排序准则)
						new Comparator<Recognition>() {
							@Override
							public int compare(Recognition lhs, Recognition rhs) {
								// Arguments are reversed so the queue head is the highest
								// confidence.
								return Float.compare(rhs.getConfidence(), lhs.getConfidence());
							}
						});
		
		// 将 predictions 中所有的结果都加入到 recognitions 中
		for(Map.Entry<String, Float> prediction : predictions.entrySet()) {
			recognitions.add(new Recognition(
					"" + prediction.getKey(),
					prediction.getKey(),
					prediction.getValue(),
					null));
		}
		
		// 获取降序的 desireSize 个结果 (利用 poll 方法)
		List<Recognition> resultList = new ArrayList<>();
		// If desireSize is larger than the number of entries, polling stops early, so no nulls are
		// added. A desireSize of 0 or less makes the PriorityQueue constructor throw.
		int recognitionSize = Math.min(recognitions.size(), desireSize);
		for(int i = 0; i < recognitionSize; i++) {
			resultList.add(recognitions.poll());
		}
		
		return resultList;
	}
	
	/**
	 * 识别图片
	 *
	 * @param bitmap 需要识别的图片
	 *
	 * @return 返回结果
	 */
	public List<Recognition> recognizeImage(final Bitmap bitmap) {
		// Log this method so that it can be analyzed with systrace.
		Trace.beginSection("recognizeImage");
		
		Trace.beginSection("preprocessBitmap");
		// Preprocess the image data from 0-255 int to normalized float based
		// on the provided parameters.
		bitmap.getPixels(this.intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		
		// The buffer is refilled from the start on every call. Without rewinding, put would
		// overflow after the first image.
		imgData.rewind();
		for(int i = 0; i < this.inputHeight; ++i) {
			for(int j = 0; j < this.inputWidth; ++j) {
				int pixelValue = this.intValues[i * this.inputWidth + j];
				if(this.isModelQuantized) {
					// Quantized model
					this.imgData.put((byte) ((pixelValue >> 16) & 0xFF));
					this.imgData.put((byte) ((pixelValue >> 8) & 0xFF));
					this.imgData.put((byte) (pixelValue & 0xFF));
				} else{ // Float model
					// Normalizes to roughly [-1, 1). For example, 0 maps to -1.0 and 255 maps to
					// 0.9921875.
					imgData.putFloat((((pixelValue >> 16) & 0xFF) - IMAGE_MEAN) / IMAGE_STD);
					imgData.putFloat((((pixelValue >> 8) & 0xFF) - IMAGE_MEAN) / IMAGE_STD);
					imgData.putFloat(((pixelValue & 0xFF) - IMAGE_MEAN) / IMAGE_STD);
				}
			}
		}
		Trace.endSection();
		
		// Copy the input data into TensorFlow.
		Trace.beginSection("feed");
		// New arrays are made on each call, so results from earlier calls are not overwritten.
		outputLocations = new float[1][NUM_DETECTIONS][4];
		outputClasses = new float[1][NUM_DETECTIONS];
		outputScores = new float[1][NUM_DETECTIONS];
		numDetections = new float[1];
		
		Object[] inputArray = {this.imgData};
		Map<Integer, Object> outputMap = new HashMap<>();
		// Output indices 0 to 3 are boxes, classes, scores and count, in the order this detection
		// model emits them.
		outputMap.put(0, outputLocations);
		outputMap.put(1, outputClasses);
		outputMap.put(2, outputScores);
		outputMap.put(3, numDetections);
		Trace.endSection();
		
		// Run the inference call.
		Trace.beginSection("run");
		((org.tensorflow.lite.Interpreter) this.interpreter.getExecutor().delegate)
				.runForMultipleInputsOutputs(inputArray, outputMap);
		Trace.endSection();
		
		// Show the best detections.
		// after scaling them back to the input size.
		int recognitionsSize = Math.min(NUM_DETECTIONS, (int) (this.numDetections[0]));
		final ArrayList<Recognition> recognitions =
				new ArrayList<>(recognitionsSize);
		for(int i = 0; i < recognitionsSize; ++i) {
			// Model boxes are [top, left, bottom, right] in 0 to 1. They are reordered into a
			// RectF of left, top, right, bottom and scaled to pixels.
			final RectF detection =
					new RectF(
							this.outputLocations[0][i][1] * this.inputWidth,
							this.outputLocations[0][i][0] * this.inputHeight,
							this.outputLocations[0][i][3] * this.inputWidth,
							this.outputLocations[0][i][2] * this.inputHeight);
			
			int labelOffset = 0;
			
			recognitions.add(
					new Recognition(
							"" + i,
							labels.get((int) this.outputClasses[0][i] + labelOffset),
							this.outputScores[0][i],
							detection));
		}
		Trace.endSection(); // "recognizeImage"
		return recognitions;
	}
	
	// 将 ObjectDetector 对象作为建造者模式的 product
	public static class Builder {
		public static File mLabelFile;
		
		/**
		 * 读取指定SD卡上的模型来进行生成 {@link ObjectDetector}
		 */
		public static ObjectDetector generateTFLiteObjectDetectorFromSdCard(
				@NonNull Context context,
				@NonNull File detectModelFile,
				@NonNull File labelFile,
				@NonNull boolean useQuantizedModel) throws NGLiteException, IOException {
			// These are static fields, so the flag is set back once this detector is built, and a
			// detector built later through the asset path reads its own files.
			boolean wasFromSDCardModel = Model.isFromSDCardModel;
			Model.isFromSDCardModel = true;
			Model.detectModelFile = detectModelFile;
			mLabelFile = labelFile;
			
			try {
				return generateTFLiteObjectDetector(
						context,
						null,
						null,
						useQuantizedModel);
			} finally {
				Model.isFromSDCardModel = wasFromSDCardModel;
			}
		}
		
		/**
		 * 使用Tensorflow生成一个目标检测器
		 *
		 * @param modelFileName  模型文件的名字
		 * @param labelFileName  标签文件的名字
		 * @param useQuantizedModel 是否使用量化模型
		 *
		 * @return 返回这个目标检测器
		 *
		 * @throws NGLiteException {@link Model.Builder#generateTFLiteModel(Context, String, Model.Func, boolean)} 出错, 抛出 {@link NGLiteException}
		 */
		public static ObjectDetector generateTFLiteObjectDetector(
				@NonNull Context context,
				@NonNull String modelFileName,
				@NonNull String labelFileName,
				@NonNull boolean useQuantizedModel) throws NGLiteException, IOException {
			// 获得模型
			Model model = Model.Builder.generateTFLiteModel(
					context,
					modelFileName,
					Model.Func.OBJECT_DETECTION,
					useQuantizedModel
			);
			
			// 创建Interpreter
			Holder<org.tensorflow.lite.Interpreter.Options> gpuOptionsHolder = null;
			try {
				try {
					// Probes for the delegate class. If it is absent, no options are made and the
					// holder stays null.
					Class.forName("org.tensorflow.lite.Delegate");
				} catch(ClassNotFoundException classNotFoundException) {
					throw new DelegateException("TensorFlow Lite Delegate is not found. The current versionof TensorFlow Lite is not good.");
				}
				org.tensorflow.lite.Interpreter.Options options = new org.tensorflow.lite.Interpreter.Options();
				options.setNumThreads(4);
				options.setUseNNAPI(false);
				gpuOptionsHolder = new Holder<>(options);
			} catch(DelegateException delegateException) {
				delegateException.printStackTrace();
				LOGGER.w("NGLite Warning: GPU is not supported by the current version of TensorFlow Lite.");
			} finally {
				if(gpuOptionsHolder != null) {
					LOGGER.w("NGLite Log: GPU获取正常.");
				}
			}
			
			// A null holder makes the Interpreter constructor throw when it reads data.
			Interpreter interpreter =
					Interpreter.generateTFInterpreter(model, gpuOptionsHolder);
			// Pre-allocate buffers.
			int[] shape = interpreter.getInputTensor(0).shape();
			// The smaller side is kept as the input size, for example a shape of [1, 300, 320, 3]
			// gives 300; the detector reads both sides from the input tensor.
			int inputSize = Math.min(shape[2], shape[1]);
			
			// Quantized models take 1 byte per channel and float models take 4.
			int numBytes = useQuantizedModel ? 1 : 4;
			int numBytesOfInputTensor = shape[1] * 1 * shape[2] *
					3 * numBytes;
			ByteBuffer imgData =
					ByteBuffer.allocateDirect(numBytesOfInputTensor);
			imgData.order(ByteOrder.nativeOrder());
			
			Box inputBox =
					new Box<>(imgData);
			
			float[][][] outputLocations = new float[1][NUM_DETECTIONS][4];
			float[][] outputClasses = new float[1][NUM_DETECTIONS];
			float[][] outputScores = new float[1][NUM_DETECTIONS];
			float[] numDetections = new float[1];
			
			Map<Integer, Object> outputMap = new HashMap<>();
			outputMap.put(0, outputLocations);
			outputMap.put(1, outputClasses);
			outputMap.put(2, outputScores);
			outputMap.put(3, numDetections);
			
			Box outputBox =
					new Box<>(outputMap);
			
			List<String> labels = new ArrayList<>();
			try {
				if(Model.isFromSDCardModel) {
					// This stream is not closed by this method's own code. readLines closes it
					// through its reader.
					labels = Holder.FileUtils.readLines(
							new FileInputStream(mLabelFile),
							Charset.defaultCharset());
				} else{
					// Assets are read by name. Blank lines are dropped, so labels line up with
					// class indices only if the file has no blank lines between entries.
					try(InputStream inputStream = context.getAssets().open(labelFileName)) {
						labels = Holder.FileUtils.readLines(inputStream, Charset.defaultCharset());
					}
				}
			} catch(IOException e) {
				// The labels can't be read, so the runtime made above is released
				((org.tensorflow.lite.Interpreter) interpreter.getExecutor().delegate).close();
				throw e;
			}
			
			return new ObjectDetector(
					interpreter,
					inputBox,
					outputBox,
					labels,
					inputSize,
					numBytes,
					useQuantizedModel);
		}
	}
}
