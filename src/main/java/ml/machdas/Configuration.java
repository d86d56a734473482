/*
 * Holds the user's settings, which are read and written by Java serialization: the list file,
 * whether to load it at start and save it at exit, and the filters to restore at start.
 */
package ml.machdas;

import java.io.Serializable;

public class Configuration implements Serializable {

	private static final long serialVersionUID = 1L;
	String filename;
	boolean loadAtStart, saveAtExit, loadFiltersAtStart;
	boolean saveConfigurationInHomeDir = true;
	int filterType, filterPriority;
	String filterCategory;
	transient boolean needsSave;
	private transient boolean configurationInHomeDir;

	public void setConfigurationInHomeDir() {
		configurationInHomeDir = true;
	}

	public boolean isConfigurationInHomeDir() {
		return configurationInHomeDir;
	}

	// no list to load without its name
	public void checkAndUpdate() {
		if (filename == null)
			loadAtStart = false;
	}
}
