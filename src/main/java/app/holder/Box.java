/*
 * Holds one mutable value; Interpreter.run reads its input and output objects from such boxes.
 */
package app.holder;

import androidx.annotation.NonNull;

import java.util.HashMap;

public class Box<T> {
	private static final HashMap<Integer, Box> holders = new HashMap<>();
	
	public T value = null;
	
	public Box(@NonNull T val) {
		value = val;
	}
}
