package app.torch;

import org.pytorch.Module;

/**
 * Keeps a loaded module until close destroys it.
 */
public class ModuleWrapper implements AutoCloseable {
	final public Module module;
	
	public ModuleWrapper(Module module) {
		this.module = module;
	}
	
	@Override
	public void close() throws Exception {
		this.module.destroy();
	}
}
