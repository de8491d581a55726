/*
 * Checks the library's Interpreter on both backends: a TensorFlow Lite detector's interpreter
 * filling its output map and refusing use after close, and a PyTorch model copied from assets,
 * loaded and released on close.
 */
package org.raltano.nglite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import app.torch.ModuleWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pytorch.Module;
import org.raltano.nglite.func.ObjectDetector;
import org.raltano.nglite.model.Model;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterpreterTest {
	private final Context context = RuntimeEnvironment.getApplication();
	
	@Test
	public void runFillsTheOutputBoxAndCloseReleasesTheRuntime() throws Exception {
		// The float fixture model over a 2x2 input, with a single label.
		Fixtures.addAssets(context, Map.of(
				"detect.tflite", Fixtures.detectionModel(false), "labels.txt", "a".getBytes(StandardCharsets.UTF_8)));
		ObjectDetector detector =
				ObjectDetector.Builder.generateTFLiteObjectDetector(context, "detect.tflite", "labels.txt", false);
		Interpreter interpreter = detector.interpreter;
		((ByteBuffer) detector.inputBuffer.value).putFloat(0.5f);
		
		// The first input float is 0.5, so after RESHAPE, SLICE and CAST score 0 of output 2 is
		// 0.5, while output 0 holds the constant boxes.
		interpreter.run(detector.inputBuffer, detector.outputBuffer);
		
		Map<Integer, Object> outputs = (Map<Integer, Object>) detector.outputBuffer.value;
		assertArrayEquals(Fixtures.BOX, ((float[][][]) outputs.get(0))[0][0], 0f);
		assertEquals(0.5f, ((float[][]) outputs.get(2))[0][0], 0f);
		assertArrayEquals(new int[]{1, 10}, interpreter.getOutputTensor(2).shape());
		assertEquals(Model.Backend.TF_LITE, interpreter.getModelType());
		assertFalse(interpreter.isQuantized());
		
		interpreter.close();
		// Closing releases the runtime, so tensor access afterwards throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> interpreter.getInputTensor(0));
	}
	
	@Test
	public void pyTorchModelIsCopiedHeldAndReleased() throws Exception {
		byte[] bytes = {1, 2, 3};
		Fixtures.addAssets(context, Map.of("model.ptl", bytes));
		File copy = new File(context.getFilesDir(), "model.ptl");
		// An empty copy, as an interrupted copy leaves, is copied again.
		copy.createNewFile();
		
		// The last argument marks the model quantized, which isQuantized reports back.
		Model model = Model.Builder.generatePTMobileModel(context, "model.ptl", Model.Func.OBJECT_DETECTION, true);
		Interpreter interpreter = Interpreter.generatePYTorchInterpreter(model, null);
		
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
		assertEquals(Model.Backend.PT_MOBILE, interpreter.getModelType());
		assertTrue(interpreter.isQuantized());
		// A PyTorch model exposes no tensors here, so getInputTensor gives null.
		assertNull(interpreter.getInputTensor(0));
		// The stand-in Module holds the model's bytes until it is destroyed.
		Field held = Module.class.getDeclaredField("model");
		held.setAccessible(true);
		// The private model field is read by reflection from the module the model box wraps, to
		// see it set before close and null after.
		Module module = ((ModuleWrapper) model.getMemoryStorage().getModelBox()).module;
		assertNotNull(held.get(module));
		interpreter.close();
		assertNull(held.get(module));
	}
}
