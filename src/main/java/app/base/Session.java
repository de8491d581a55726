/*
 * Base for sessions holding an Interpreter, with a hash code generated once and then cached.
 */
package app.base;

import java.util.Random;

import org.raltano.nglite.Interpreter;

public abstract class Session {
	public int hashcode = -1;
	public Interpreter interpreter = null;
	
	@Override
	public int hashCode() {
		if(this.hashcode == -1) {
			// The long clock value is cut to int before being multiplied by a random factor from 0
			// to 999.
			this.hashcode =
					(int) System.currentTimeMillis() * new Random().nextInt(1000);
		}
		
		return this.hashcode;
	}
}
