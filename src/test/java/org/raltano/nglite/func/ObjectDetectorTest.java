/*
 * Builds object detectors from assets and from files with the fixture model and checks the titles,
 * confidences and boxes recognizeImage returns, then the ordering of getTopKProbability and a
 * missing model asset. Detection 0 has class 1 and detection 1 class 0, so the labels decide each
 * title.
 */
package org.raltano.nglite.func;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltano.nglite.Fixtures;
import org.raltano.nglite.model.Model;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectDetectorTest {
	// A blank line in the label file is dropped, so "cat" stays class 1.
	private static final byte[] LABELS = "person\n\ncat\n".getBytes(StandardCharsets.UTF_8);
	
	private final Context context = RuntimeEnvironment.getApplication();
	
	@After
	public void useAssets() {
		// isFromSDCardModel is static and outlives each test, so it is set back to false after
		// every one.
		Model.isFromSDCardModel = false;
	}
	
	private static Bitmap image() {
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		// PIXELS as a 2x2 ARGB image with row stride 2, matching the default fixture input.
		bitmap.setPixels(Fixtures.PIXELS, 0, 2, 0, 0, 2, 2);
		return bitmap;
	}
	
	@Test
	public void detectorFromAssetsRecognizesFloatImage() throws Exception {
		Fixtures.addAssets(context, Map.of("detect.tflite", Fixtures.detectionModel(false), "labels.txt", LABELS));
		ObjectDetector detector =
				ObjectDetector.Builder.generateTFLiteObjectDetector(context, "detect.tflite", "labels.txt", false);
		
		List<Recognition> results = detector.recognizeImage(image());
		
		// The model's count output is 2, so two results come back.
		assertEquals(2, results.size());
		assertEquals("cat", results.get(0).title);
		// Score 0 is the first channel value 255 scaled as (v - 128) / 128 for the float input,
		// giving 127/128; score 1 comes from 128 and gives 0.
		assertEquals((255 - 128) / 128f, results.get(0).confidence, 0f);
		// BOX scaled by the 2x2 image: left 0.25 * 2 = 0.5, top 0, right 1 * 2 = 2, bottom 0.5 * 2
		// = 1.
		assertEquals(new RectF(0.5f, 0f, 2f, 1f), results.get(0).location);
		assertEquals("person", results.get(1).title);
		assertEquals(0f, results.get(1).confidence, 0f);
	}
	
	@Test
	public void detectorFromFilesRecognizesQuantizedImage() throws Exception {
		File model = new File(context.getFilesDir(), "detect.tflite");
		File labels = new File(context.getFilesDir(), "labels.txt");
		Files.write(model.toPath(), Fixtures.detectionModel(true));
		Files.write(labels.toPath(), LABELS);
		ObjectDetector detector =
				ObjectDetector.Builder.generateTFLiteObjectDetectorFromSdCard(context, model, labels, true);
		
		List<Recognition> results = detector.recognizeImage(image());
		
		assertEquals("cat", results.get(0).title);
		// The quantized model casts the raw uint8 values, so the scores are the pixels' 255 and
		// 128 unscaled.
		assertEquals(255f, results.get(0).confidence, 0f);
		assertEquals(128f, results.get(1).confidence, 0f);
		
		// A detector built from assets afterwards reads its own model and labels.
		Fixtures.addAssets(context, Map.of("detect.tflite", Fixtures.detectionModel(false), "labels.txt", "dog\nbird\n".getBytes(StandardCharsets.UTF_8)));
		results = ObjectDetector.Builder.generateTFLiteObjectDetector(context, "detect.tflite", "labels.txt", false).recognizeImage(image());
		// Class 1 of the labels dog, bird is bird, and the float scaling applies again.
		assertEquals("bird", results.get(0).title);
		assertEquals((255 - 128) / 128f, results.get(0).confidence, 0f);
	}
	
	@Test
	public void detectorTakesAnInputWiderThanHigh() throws Exception {
		Fixtures.addAssets(context, Map.of("wide.tflite", Fixtures.detectionModel(false, 2, 3), "labels.txt", LABELS));
		ObjectDetector detector =
				ObjectDetector.Builder.generateTFLiteObjectDetector(context, "wide.tflite", "labels.txt", false);
		
		// Width 3 and height 2 match the 2x3 model input; the first six pixels fill it.
		List<Recognition> results = detector.recognizeImage(
				Bitmap.createBitmap(Arrays.copyOf(Fixtures.PIXELS, 6), 3, 2, Bitmap.Config.ARGB_8888));
		
		assertEquals((255 - 128) / 128f, results.get(0).confidence, 0f);
		// The box scales by width 3 and height 2: left 0.75, right 3, bottom 1.
		assertEquals(new RectF(0.75f, 0f, 3f, 1f), results.get(0).location);
	}
	
	@Test
	public void topKKeepsTheMostConfidentFirst() {
		Map<String, Float> predictions = Map.of("a", 0.2f, "b", 0.9f, "c", 0.5f);
		
		// Sorted by confidence, highest first, and cut to k.
		List<Recognition> best = ObjectDetector.getTopKProbability(predictions, 2);
		
		assertArrayEquals(new Object[]{"b", "c"}, best.stream().map(r -> r.title).toArray());
		// A k above the number of predictions returns all three.
		assertEquals(3, ObjectDetector.getTopKProbability(predictions, 5).size());
	}
	
	@Test
	public void missingAssetFails() throws IOException {
		Fixtures.addAssets(context, Map.of("labels.txt", LABELS));
		
		// No none.tflite asset exists, so opening it throws FileNotFoundException.
		assertThrows(FileNotFoundException.class, () ->
				ObjectDetector.Builder.generateTFLiteObjectDetector(context, "none.tflite", "labels.txt", false));
	}
}
