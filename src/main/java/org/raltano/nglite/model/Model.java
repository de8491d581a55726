package org.raltano.nglite.model;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import app.io.Holder;
import app.torch.ModuleWrapper;
import org.raltano.nglite.exception.NGLiteException;
import org.pytorch.Module;
import org.tensorflow.lite.support.metadata.MetadataExtractor;

public class Model<T> {
    public Metadata metadata;
    /**
     * Holds a ByteBuffer for TF Lite models or a ModuleWrapper for PyTorch models, depending on
     * which builder method made it.
     */
    public final MemoryStorage<T> storage;
    public static boolean isFromSDCardModel = false;
    public static File detectModelFile = null;
    public static File classifierModelFile = null;

    public Model(@NonNull String filename,
          Metadata metadata,
          MemoryStorage storage) throws NGLiteException, IOException {
        this.metadata = metadata;
        this.storage = storage;
        // These asserts run only when assertions are enabled; otherwise a null storage or model
        // box passes silently.
        assert this.storage != null;
        assert this.storage.getModelBox() != null;
    }

    /**
     * @return Return the real serialized models with the type based on how user generate models.
     */
    public MemoryStorage<T> getMemoryStorage() {
        return storage;
    }

    /**
     * @return Return the metadata of this model.
     */
    public Metadata getMetadata() {
        return metadata;
    }

    public static class Builder {
        /**
         * Throws IOException if the asset cannot be opened or mapped.
         */
        public static Model generateTFLiteModel(@NonNull Context context,
                                    @NonNull String filename,
                                    @NonNull Func func,
                                    @NonNull boolean isQuantized) throws NGLiteException, IOException {
            MemoryStorage memoryStorage = new MemoryStorage<ByteBuffer>();

            // This static flag decides for every later call whether models come from the bundled
            // assets or from the two static File fields, so set it and those files before
            // building.
            if (!isFromSDCardModel) {
                try (AssetFileDescriptor descriptor = context.getAssets().openFd(filename);
                    FileInputStream fis = new FileInputStream(descriptor.getFileDescriptor())) {
                    FileChannel fileChannel = fis.getChannel();
                    // Considering the offset of TFLite model
                    long startOffset = descriptor.getStartOffset();
                    long declaredLength = descriptor.getDeclaredLength();
                    MappedByteBuffer modelBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY,
                            startOffset, declaredLength);
                    memoryStorage.setModelBox(modelBuffer);
                }
            } else {
                // Only IMAGE_CLASSIFICATION and OBJECT_DETECTION are mapped; any other value would
                // leave the model box null and fail in the extractor below.
                switch (func) {
                    case IMAGE_CLASSIFICATION -> {
                        memoryStorage.setModelBox(Holder.FileUtils.mapFile(classifierModelFile));
                    }
                    case OBJECT_DETECTION ->
                        memoryStorage.setModelBox(Holder.FileUtils.mapFile(detectModelFile));
                }
            }
            // The extractor reads the mapped bytes, so the model box must already hold a
            // ByteBuffer at this point.
            MetadataExtractor extractor = new MetadataExtractor((ByteBuffer) memoryStorage.getModelBox());
            Metadata metadata = new Metadata(Backend.TF_LITE, func, isQuantized, extractor);
            return new Model(filename, metadata, memoryStorage);
        }

        public static Model generatePTMobileModel(@NonNull Context context,
                                      @NonNull String filename,
                                      @NonNull Func func,
                                      @NonNull boolean isQuantized) throws NGLiteException, IOException {
            // PyTorch models carry no TF Lite metadata, so the extractor is null and getExtractor
            // returns null for them.
            Metadata metadata = new Metadata(Backend.PT_MOBILE, func, isQuantized,null);
            MemoryStorage memoryStorage = new MemoryStorage<Module>();

            // Load model, save to disk
            File cacheFile = new File(context.getFilesDir(), filename);
            String filePath = null;
            // A zero-length file is treated as absent and copied again.
            if (cacheFile.exists() && cacheFile.length() > 0) {
                // If the file does exist and its content has been detected
                filePath = cacheFile.getAbsolutePath();
            } else {
                // Copy ptl model to a part file, renamed to the cached name only once it is whole,
                // so an interrupted or failed copy is never loaded as the model
                File partFile = new File(cacheFile.getPath() + ".part");
                try (InputStream inStream = context.getAssets().open(filename);
                     OutputStream outStream = new FileOutputStream(partFile)) {
                    // Copy in 4096-byte chunks until read returns -1 at end of stream; only the
                    // bytes actually read are written.
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = inStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, bytesRead);
                    }
                    outStream.flush();
                    if (!partFile.renameTo(cacheFile)) {
                        throw new IOException("Cannot rename " + partFile + " to " + cacheFile);
                    }
                    filePath = cacheFile.getAbsolutePath(); // get the real path anyway
                } catch (IOException e) {
                    // The partial copy is dropped and the failure is thrown from here
                    partFile.delete();
                    throw e;
                }
            }
            Module module = Module.load(filePath);
            memoryStorage.setModelBox(new ModuleWrapper(module));
            return new Model(filename, metadata, memoryStorage);
        }
    }


    @Keep
    public static class Metadata {
        public static final String UNDEFINED_SOURCE = "Undefined";
        public Backend type;
        @Keep
        public Func func;
        public boolean isQuantized;
        public String source;
        public MetadataExtractor extractor;

        public Metadata(Backend type, Func func, boolean isQuantized, MetadataExtractor extractor) {
            this.type = type;
            this.func = func;
            // Source starts as UNDEFINED_SOURCE; nothing here sets it to another value.
            source = UNDEFINED_SOURCE;
            this.isQuantized = isQuantized;
            this.extractor = extractor;
        }

        public boolean isQuantized() {
            return isQuantized;
        }

        public Backend getType() {
            return type;
        }

        public Func getFunc() {
            return func;
        }

        public String getSource() {
            return source;
        }

        /**
         * Always check the model is TF lite model
         * @return the metadata extractor, or null for models that are not TF Lite models
         */
        public MetadataExtractor getExtractor() {
            return extractor;
        }
    }

    public enum Backend {
        TF_LITE, // the end device run tflite model
        PT_MOBILE, // the end device run pytorch mobile model, which is .ptl for deploy
        XLearn,
    }

    @Keep
    public enum Func {
        IMAGE_CLASSIFICATION,
        OBJECT_DETECTION
    }

    @Keep
    public static class MemoryStorage<T> {
        public T modelBox;

        public void setModelBox(T modelBox) {
            this.modelBox = modelBox;
        }

        @Keep
        public T getModelBox() {
            return modelBox;
        }
    }
}
