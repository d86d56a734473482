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

	// defaults for what an older file leaves unset or out of range
	public void checkAndUpdate() {
		if (filename == null)
			loadAtStart = false;
		if (filterType < Machdas.ANY || filterType > Machdas.REPEAT)
			filterType = Machdas.ANY;
		if (filterPriority < 0 || filterPriority >= new TaskPriorities().size())
			filterPriority = 0;
	}
}
