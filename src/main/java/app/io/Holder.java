/*
 * Wraps one final reference and supplies static file helpers. readLines gathers the non-blank
 * lines of a stream, and mapFile maps a whole file read-only into memory.
 */
package app.io;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class Holder<T> {
	final public T data;
	
	public Holder(T data) {
		this.data = data;
	}
	
	public static class FileUtils {
		@NonNull
		public static List<String> readLines(@NonNull InputStream inputStream, Charset set) throws IOException {
			List<String> ret = new ArrayList<>();
			// The try-with-resources closes the reader, and with it the caller's stream, even when
			// reading fails.
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, set))) {
				for(String line = reader.readLine(); line != null; line = reader.readLine()) {
					// Lines that are empty or only whitespace are skipped, and kept lines are
					// stored untrimmed.
					if(line.trim().length() > 0) {
						ret.add(line);
					}
				}
			}
			
			return ret;
		}
		
		public static MappedByteBuffer mapFile(File file) throws IOException {
			try(FileInputStream stream = new FileInputStream(file)) {
				long length = file.length();
				// The mapping stays valid after the stream and its channel are closed, so the
				// buffer can be returned from the try block.
				return stream.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, length);
			}
		}
	}
}
