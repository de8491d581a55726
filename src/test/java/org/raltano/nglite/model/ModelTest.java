/*
 * Checks Model.Builder: a TensorFlow Lite model mapped from a file set through Model's static
 * fields, and the copy of a PyTorch asset into the files directory, kept when present and removed
 * when writing fails.
 */
package org.raltano.nglite.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltano.nglite.Fixtures;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
	private final Context context = RuntimeEnvironment.getApplication();
	
	@After
	public void useAssets() {
		// Both fields are static, so they are reset after each test to read from assets.
		Model.isFromSDCardModel = false;
		Model.classifierModelFile = null;
	}
	
	@Test
	public void classifierModelIsMappedFromItsFile() throws Exception {
		// Any valid TensorFlow Lite bytes serve; the function checked later comes from the
		// builder's argument.
		byte[] bytes = Fixtures.detectionModel(false);
		File file = new File(context.getFilesDir(), "classify.tflite");
		Files.write(file.toPath(), bytes);
		Model.isFromSDCardModel = true;
		Model.classifierModelFile = file;
		
		Model model = Model.Builder.generateTFLiteModel(context, "classify.tflite", Model.Func.IMAGE_CLASSIFICATION, false);
		
		ByteBuffer mapped = (ByteBuffer) model.getMemoryStorage().getModelBox();
		// The mapped buffer spans the whole file.
		assertEquals(bytes.length, mapped.capacity());
		assertEquals(Model.Backend.TF_LITE, model.getMetadata().getType());
		assertEquals(Model.Func.IMAGE_CLASSIFICATION, model.getMetadata().getFunc());
		assertNotNull(model.getMetadata().getExtractor());
	}
	
	@Test
	public void cachedPyTorchCopyIsReused() throws Exception {
		Fixtures.addAssets(context, Map.of("model.ptl", new byte[]{1}));
		File cached = new File(context.getFilesDir(), "model.ptl");
		// A nonempty copy already in the files directory is kept, so its byte 7 is not replaced by
		// the asset's 1.
		Files.write(cached.toPath(), new byte[]{7});
		
		Model.Builder.generatePTMobileModel(context, "model.ptl", Model.Func.OBJECT_DETECTION, false);
		
		assertArrayEquals(new byte[]{7}, Files.readAllBytes(cached.toPath()));
	}
	
	@Test
	public void failedPyTorchCopyIsReportedAndNotKept() throws Exception {
		Fixtures.addAssets(context, Map.of("model.ptl", new byte[]{1}));
		// The copy is written to a .part file; linking it to /dev/full, which Linux provides,
		// makes each write fail for lack of space.
		File part = new File(context.getFilesDir(), "model.ptl.part");
		// The copy is written to a full disk.
		Files.createSymbolicLink(part.toPath(), Paths.get("/dev/full"));
		
		assertThrows(IOException.class, () ->
				Model.Builder.generatePTMobileModel(context, "model.ptl", Model.Func.OBJECT_DETECTION, false));
		// exists follows the link to /dev/full, so false means the link itself was deleted, and no
		// final file was made.
		assertFalse(part.exists());
		assertFalse(new File(context.getFilesDir(), "model.ptl").exists());
	}
}
