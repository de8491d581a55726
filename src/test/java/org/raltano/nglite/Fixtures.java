/*
 * Builds, with the object API of the TensorFlow Lite FlatBuffers schema, a graph that reshapes an
 * RGB input into one row, slices its first ten values and casts them to float as scores, beside
 * constant boxes, classes and count, and packs it to bytes. addAssets zips byte arrays under
 * assets/ and registers the zip with the context's AssetManager, so the library opens them by
 * asset name.
 */
package org.raltano.nglite;

import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.flatbuffers.FlatBufferBuilder;

import org.tensorflow.lite.schema.BufferT;
import org.tensorflow.lite.schema.BuiltinOperator;
import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.ModelT;
import org.tensorflow.lite.schema.OperatorCodeT;
import org.tensorflow.lite.schema.OperatorT;
import org.tensorflow.lite.schema.SubGraphT;
import org.tensorflow.lite.schema.TensorT;
import org.tensorflow.lite.schema.TensorType;

/**
 * What the tests hand the library, as an app would: a tiny detection model and the app's assets.
 */
public class Fixtures {
	// A 2x2 image: its first ten channel values become the model's ten scores.
	public static final int[] PIXELS = {
			Color.rgb(255, 128, 0), Color.rgb(64, 192, 32), Color.rgb(16, 8, 4), Color.rgb(2, 1, 0)};
	// Box 0 as [top, left, bottom, right]; class 1 for detection 0, class 0 for detection 1.
	public static final float[] BOX = {0f, 0.25f, 0.5f, 1f};
	
	/**
	 * Uses a 2x2 input, the size of PIXELS, so its twelve channel values cover the ten sliced
	 * scores.
	 */
	public static byte[] detectionModel(boolean quantized) {
		return detectionModel(quantized, 2, 2);
	}
	
	/**
	 * A detection model over a height x width RGB input whose scores are the input's first ten
	 * values, cast to float, beside constant boxes, classes and a count of two.
	 */
	public static byte[] detectionModel(boolean quantized, int height, int width) {
		// Length of the flattened input and the RESHAPE target [1, values]; it must be at least 10
		// for the slice, so 2x2 gives 12 and 2x3 gives 18.
		int values = height * width * 3;
		byte type = quantized ? TensorType.UINT8 : TensorType.FLOAT32;
		// Ten detections of four coordinates each; only detection 0 gets BOX, the rest stay zero.
		float[] boxes = new float[40];
		System.arraycopy(BOX, 0, boxes, 0, 4);
		float[] classes = new float[10];
		classes[0] = 1;
		
		SubGraphT graph = new SubGraphT();
		// Tensors by index: 0 input, 1 reshape shape, 2 flat row, 3 and 4 slice begin and size, 5
		// sliced values, 6 float scores, 7 to 9 constant boxes, classes and count. Buffer 0 is the
		// schema's empty buffer, so tensors 0, 2, 5 and 6 hold no constant data and are filled at
		// run time.
		graph.setTensors(new TensorT[]{
				tensor(type, 0, 1, height, width, 3), tensor(TensorType.INT32, 1, 2), tensor(type, 0, 1, values),
				tensor(TensorType.INT32, 2, 2), tensor(TensorType.INT32, 3, 2), tensor(type, 0, 1, 10),
				tensor(TensorType.FLOAT32, 0, 1, 10), tensor(TensorType.FLOAT32, 4, 1, 10, 4),
				tensor(TensorType.FLOAT32, 5, 1, 10), tensor(TensorType.FLOAT32, 6, 1)});
		graph.setOperators(new OperatorT[]{
				operator(0, new int[]{0, 1}, 2), operator(1, new int[]{2, 3, 4}, 5), operator(2, new int[]{5}, 6)});
		graph.setInputs(new int[]{0});
		// Outputs in the order boxes, classes, scores, count, so the scores are output 2.
		graph.setOutputs(new int[]{7, 8, 6, 9});
		
		ModelT model = new ModelT();
		model.setVersion(3);
		model.setOperatorCodes(new OperatorCodeT[]{
				code(BuiltinOperator.RESHAPE), code(BuiltinOperator.SLICE), code(BuiltinOperator.CAST)});
		model.setSubgraphs(new SubGraphT[]{graph});
		// Buffer i holds the data of tensors naming buffer i: [1, values] for the reshape, [0, 0]
		// and [1, 10] to slice the first ten values, then boxes, classes and the count 2.
		model.setBuffers(new BufferT[]{
				new BufferT(), buffer(1, values), buffer(0, 0), buffer(1, 10), buffer(boxes), buffer(classes), buffer(2f)});
		FlatBufferBuilder builder = new FlatBufferBuilder();
		Model.finishModelBuffer(builder, Model.pack(builder, model));
		return builder.sizedByteArray();
	}
	
	/**
	 * Adds the files to the app's assets, stored uncompressed as an app's models must be.
	 */
	public static void addAssets(Context context, Map<String, byte[]> files) throws IOException {
		File zip = File.createTempFile("assets", ".zip");
		zip.deleteOnExit();
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for(Map.Entry<String, byte[]> file : files.entrySet()) {
				ZipEntry entry = new ZipEntry("assets/" + file.getKey());
				CRC32 crc = new CRC32();
				crc.update(file.getValue());
				// ZipOutputStream needs a STORED entry's size and CRC before putNextEntry, or it
				// throws.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(file.getValue().length);
				entry.setCrc(crc.getValue());
				out.putNextEntry(entry);
				out.write(file.getValue());
			}
		}
		// The zip must outlive this call, since assets are read from it later; deleteOnExit
		// removes it only when the JVM exits.
		context.getAssets().addAssetPath(zip.getAbsolutePath());
	}
	
	private static TensorT tensor(byte type, int buffer, int... shape) {
		TensorT tensor = new TensorT();
		tensor.setType(type);
		tensor.setBuffer(buffer);
		tensor.setShape(shape);
		return tensor;
	}
	
	private static OperatorT operator(int code, int[] inputs, int output) {
		OperatorT operator = new OperatorT();
		operator.setOpcodeIndex(code);
		operator.setInputs(inputs);
		operator.setOutputs(new int[]{output});
		return operator;
	}
	
	private static OperatorCodeT code(int builtin) {
		OperatorCodeT code = new OperatorCodeT();
		code.setBuiltinCode(builtin);
		code.setVersion(1);
		return code;
	}
	
	private static BufferT buffer(int... values) {
		ByteBuffer bytes = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asIntBuffer().put(values);
		return buffer(bytes);
	}
	
	private static BufferT buffer(float... values) {
		ByteBuffer bytes = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asFloatBuffer().put(values);
		return buffer(bytes);
	}
	
	/**
	 * BufferT keeps bytes as ints, so each byte is masked to 0..255 instead of sign-extended; -1
	 * becomes 255.
	 */
	private static BufferT buffer(ByteBuffer bytes) {
		int[] data = new int[bytes.capacity()];
		for(int i = 0; i < data.length; i++) {
			data[i] = bytes.get(i) & 0xFF;
		}
		BufferT buffer = new BufferT();
		buffer.setData(data);
		return buffer;
	}
}
