/*
 * Stand-in for PyTorch Mobile's Module, which has no runtime for these machines: this project only
 * loads a module from a file and releases it, so it holds the file's bytes and runs nothing.
 */
package org.pytorch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Module {
	private byte[] model;
	
	private Module(byte[] model) {
		this.model = model;
	}
	
	public static Module load(String modelPath) {
		try {
			return new Module(Files.readAllBytes(Path.of(modelPath)));
		} catch(IOException e) {
			throw new IllegalArgumentException("Cannot load the model " + modelPath, e);
		}
	}
	
	/**
	 * Only drops the bytes, whereas PyTorch's destroy frees the native module.
	 */
	public void destroy() {
		this.model = null;
	}
}
