package app.torch;

import org.pytorch.Module;

/**
 * Takes a module but keeps nothing, and close does nothing.
 */
public class ModuleWrapper implements AutoCloseable {
	public ModuleWrapper(Module module) {
		
	}
	
	@Override
	public void close() throws Exception {
	
	}
}
