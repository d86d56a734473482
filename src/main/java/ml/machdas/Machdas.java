/*
 * Runs a task-list application: the constructor finds the configuration (home directory first,
 * then the working directory), loads the serialized task data if configured, then builds and shows
 * the GUI. Tasks live in two TaskLists, current and old; completing a task moves it to old and
 * reactivating moves it back. The GUI calls the gui* methods, which change state and then redraw
 * through guiChangeTasks, using showTasks and the three filters. New, load and exit check the
 * change flags of Task, both lists and categories before data is dropped.
 */
package ml.machdas;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Vector;

public class Machdas {

	private TaskList curTasks = new TaskList();
	private TaskList oldTasks = new TaskList();
	private String dataFilename;
	private String configFilename = "machdas.conf";
	private String homeDir;
	private Configuration configuration;
	GUI gui;
	/**
	 * The three filter fields are passed unchanged to TaskList each time the visible list is
	 * rebuilt.
	 */
	private int minViewPriority = 0;
	private String categoryFilter;
	private int typeFilter = ANY;
	protected static final int CURRENT = 1,
			FUTURE = 2, PASSED = 3;
	protected static final int CANCEL = 0, YES = 1, NO = 2;
	protected static final int ANY = 0, ONETIME = 1, REPEAT = 2;
	/**
	 * Selects which list guiChangeTasks rebuilds; guiTaskRemoved, guiTaskAdded, guiTaskReactivated
	 * and guiTaskCompleted also read it to pick the list they change.
	 */
	protected int showTasks = CURRENT;
	private TaskCategories categories = new TaskCategories();
	private TaskPriorities priorities = new TaskPriorities();

	public final String version = "0.7";
	/**
	 * Set only by guiExit; the shutdown hook shows the forced-exit dialog while it is still false.
	 */
	boolean exitOK;

	private static Util util;


	public Machdas() {

		// on Unix-like systems the configuration file is hidden in the home directory
		if (System.getProperty("file.separator").equals("\\"))
			homeDir = System.getProperty("user.home") + "\\";
		else
			homeDir = System.getProperty("user.home") + "/.";
		gui = new GUI(this);
		// Util's constructor stores this instance and schedules the midnight timer, which later
		// calls timerNewDay and so reaches the GUI created just before.
		util = new Util(this);

		// A configuration found in the home directory is flagged so saveConfiguration writes it
		// back there.
		if (loadConfiguration(homeDir + configFilename))
			configuration.setConfigurationInHomeDir();
		else
			loadConfiguration(configFilename);
		if (configuration != null) {
			activateConfiguration();
			if (configuration.loadAtStart) {
				// A failed load falls back to default categories and clears dataFilename, so the
				// next save asks for a file name.
				if (!load()) {
					gui.warn("Konnte die Tätigkeitsliste nicht laden!");
					categories.addDefaultCategories();
					dataFilename = null;
				}
			} else {
				categories.addDefaultCategories();
			}
		} else {
			gui
					.warn("Die Konfigurationsdatei konnte nicht geladen werden!\nBitte die Konfiguration im Einstellungen-Menü überprüfen.");
			// A fresh default configuration is marked needsSave so it is written on exit.
			configuration = new Configuration();
			configuration.needsSave = true;
			categories.addDefaultCategories();
		}
		gui.create();
		if (configuration.loadFiltersAtStart) {
			typeFilter = configuration.filterType;
			minViewPriority = configuration.filterPriority;
			if (categoryFilter != null)
				categoryFilter = configuration.filterCategory;
		}

		gui.enableAddTask(true, true);
		guiChangeTasks();

		// The hook runs when the JVM shuts down; it skips the dialog when guiExit has already
		// approved exiting.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				if (!exitOK)
					gui.forceExitDialog();
			}
		});

		gui.display();
	}

	public static void main(String[] args) {
		new Machdas();
		Util.removeTimer();
	}

	/**
	 * Returns false for a missing or unreadable file or an unknown class; the field keeps its old
	 * value then, which is null on first start and is what the constructor tests.
	 */
	public boolean loadConfiguration(String filename) {
		try (FileInputStream istream = new FileInputStream(filename)) {
			ObjectInputStream in = new ObjectInputStream(istream);

			configuration = (Configuration) in.readObject();
			istream.close();
			configuration.checkAndUpdate();
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean saveConfiguration() {
		String filename;
		// Writes to the home directory if the configuration came from there or the user chose it;
		// needsSave is cleared only after a successful write.
		if (configuration.isConfigurationInHomeDir()
				|| configuration.saveConfigurationInHomeDir)
			filename = homeDir + configFilename;
		else
			filename = configFilename;
		try (FileOutputStream ostream = new FileOutputStream(filename)) {
			ObjectOutputStream out = new ObjectOutputStream(ostream);

			out.writeObject(configuration);
			out.flush();
			ostream.close();
			configuration.needsSave = false;
			return true;
		} catch (IOException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public void activateConfiguration() {
		dataFilename = configuration.filename;
		categoryFilter = configuration.filterCategory;
		minViewPriority = configuration.filterPriority;
	}

	/**
	 * Reads three objects in the order save writes them: current task vector, old task vector,
	 * categories. Change flags are reset so freshly loaded data counts as unchanged.
	 */
	public boolean load() {
		try (FileInputStream istream = new FileInputStream(dataFilename)) {
			ObjectInputStream in = new ObjectInputStream(istream);

			curTasks.setTasks((Vector) in.readObject());
			oldTasks.setTasks((Vector) in.readObject());
			categories = (TaskCategories) in.readObject();
			istream.close();
			curTasks.resetChanged();
			oldTasks.resetChanged();
			Task.resetChanged();
			categories.resetChanged();
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (EOFException e) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean save() {
		try (FileOutputStream ostream = new FileOutputStream(dataFilename)) {
			ObjectOutputStream out = new ObjectOutputStream(ostream);

			out.writeObject(curTasks.getTasks());
			out.writeObject(oldTasks.getTasks());
			out.writeObject(categories);
			out.flush();
			ostream.close();
			curTasks.resetChanged();
			oldTasks.resetChanged();
			Task.resetChanged();
			categories.resetChanged();
			return true;
		} catch (IOException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		}
	}

	protected Configuration getConfiguration() {
		return configuration;
	}

	protected TaskPriorities getPriorities() {
		return priorities;
	}

	protected TaskCategories getCategories() {
		return categories;
	}

	protected void setCategories(TaskCategories categories) {
		this.categories = categories;
	}

	/**
	 * The task is added to the target list before it is removed from the source.
	 */
	protected void moveTaskToOld(Task task) {
		oldTasks.addTask(task);
		curTasks.removeTask(task);
	}

	protected void moveTaskToCur(Task task) {
		curTasks.addTask(task);
		oldTasks.removeTask(task);
	}

	protected void guiSaveFileAs() {
		// The previous name is restored if the dialog is cancelled (returns null) or the save
		// fails.
		String filename = dataFilename;
		dataFilename = gui.SaveDialog(dataFilename);
		if (dataFilename == null || !save()) {
			dataFilename = filename;
			gui.warn("Speichern fehlgeschlagen!");
		} else
			gui.changeName(dataFilename);
	}

	protected boolean guiSaveFile() {
		if (dataFilename == null)
			dataFilename = gui.SaveDialog(dataFilename);
		if (dataFilename == null || !save()) {
			gui.warn("Speichern fehlgeschlagen!");
			return false;
		}
		gui.changeName(dataFilename);
		return true;
	}

	protected void guiLoadFile() {
		String filename = dataFilename;
		dataFilename = gui.LoadDialog();
		if (dataFilename == null || !load()) {
			dataFilename = filename;
			gui.warn("Laden fehlgeschlagen!");
		} else {
			gui.changeName(dataFilename);
			gui.changeCategories(categories);
			// The loaded categories replace the old ones, so the category filter is reset to show
			// all.
			categoryFilter = null;
			guiChangeTasks();
		}
	}

	protected void guiNewFile() {
		if (Task.haveChanged() || curTasks.hasChanged()
				|| oldTasks.hasChanged() || categories.haveChanged()) {
			int choice = gui.messageBox(
					"Veränderte Tätigkeitsliste speichern?",
					"Machdas beenden");
			// Any other answer, such as CANCEL, keeps the data; after YES it is reset only if
			// saving succeeded.
			switch (choice) {
			case YES:
				if (guiSaveFile()) {
					resetData();
					resetView();
				}
				break;
			case NO:
				resetData();
				resetView();
				break;
			}
		} else {
			resetData();
			resetView();
		}

	}

	private void resetData() {
		curTasks = new TaskList();
		oldTasks = new TaskList();
		categories = new TaskCategories();
		categories.addDefaultCategories();
		priorities = new TaskPriorities();
		dataFilename = null;
		Task.resetChanged();
		categories.resetChanged();
		curTasks.resetChanged();
		oldTasks.resetChanged();
		gui.changeName("");
		guiChangeTasks();
		gui.changeCategories(categories);
	}

	/**
	 * Unlike resetData, also closes open edit windows and returns to the current-task view.
	 */
	private void resetView() {
		gui.closeEditWindows();
		showTasks = CURRENT;
		gui.resetView();
		gui.changeName("");
		gui.changeCategories(categories);
		guiChangeTasks();
	}

	protected void shutdownExit() {
		Util.removeTimer();
		if (configuration.needsSave)
			if (!saveConfiguration())
				gui
						.warn("Die Konfigurationseinstellungen konnten nicht gespeichert werden!");

		if (Task.haveChanged() || curTasks.hasChanged()
				|| oldTasks.hasChanged() || categories.haveChanged()) {
			// With saveAtExit set, changed data is saved without asking; otherwise only NO skips
			// the save.
			if (!configuration.saveAtExit) {
				int choice = gui
						.yesNoBox(
								"Veränderte Tätigkeitsliste vor dem Beenden speichern?",
								"Machdas wird geschlossen!");
				switch (choice) {
				case NO:
					return;
				}
			}
			guiSaveFile();
		}
	}

	/**
	 * Returns whether the application may close: CANCEL returns false without touching exitOK, and
	 * with saving chosen exitOK follows the save result.
	 */
	protected boolean guiExit() {
		if (configuration.needsSave)
			if (!saveConfiguration())
				gui
						.warn("Die Konfigurationseinstellungen konnten nicht gespeichert werden!");

		if (Task.haveChanged() || curTasks.hasChanged()
				|| oldTasks.hasChanged() || categories.haveChanged()) {
			if (!configuration.saveAtExit) {
				int choice = gui.messageBox(
						"Veränderte Tätigkeitsliste vor dem Beenden speichern?",
						"Machdas beenden");
				switch (choice) {
				case CANCEL:
					return false;
				case NO:
					exitOK = true;
					return exitOK;
				}
			}
			exitOK = guiSaveFile();
			return exitOK;
		} else {
			exitOK = true;
			return exitOK;
		}
	}

	protected void guiMinPriortyChange(int newPrio) {
		minViewPriority = newPrio;
		guiChangeTasks();
	}

	protected void guiTypeFilterChange(int newType) {
		typeFilter = newType;
		guiChangeTasks();
	}

	protected void guiFilterCategoryChange(String newCategory) {
		categoryFilter = newCategory;
		guiChangeTasks();
	}

	protected void timerNewDay() {
		gui.timerNewDay();
	}

	/**
	 * Each branch sets showTasks again and refreshes the GUI list with the current filters.
	 */
	protected void guiChangeTasks() {
		switch (showTasks) {
		case CURRENT:
			guiChangeToCurTasks();
			break;
		case FUTURE:
			guiChangeToFutTasks();
			break;
		case PASSED:
			guiChangeToOldTasks();
			break;
		}
	}

	protected void guiChangeToOldTasks() {
		showTasks = PASSED;
		// Adding tasks is disabled while the old-task view is shown.
		gui.enableAddTask(false, false);
		gui.setTasks(oldTasks.getFilteredTasks(minViewPriority, categoryFilter,
				typeFilter));
	}

	protected void guiChangeToCurTasks() {
		showTasks = CURRENT;
		gui.setTasks(curTasks.getCurTasks(minViewPriority, categoryFilter,
				typeFilter));
		gui.enableAddTask(true, false);
	}

	protected void guiChangeToFutTasks() {
		showTasks = FUTURE;
		gui.setTasks(curTasks.getFutTasks(minViewPriority, categoryFilter,
				typeFilter));
		gui.enableAddTask(true, false);
	}

	protected void guiTaskRemoved(Task task) {
		if (showTasks == PASSED)
			oldTasks.removeTask(task);
		else
			curTasks.removeTask(task);
	}

	protected void guiTaskAdded(Task task) {
		if (showTasks == PASSED)
			System.out.println("?? Neuen Task zu abgelaufener taskList "
					+ "hinzugef\ufffdgt ?!?!!");
		else
			curTasks.addTask(task);
	}

	protected void guiTaskReactivated(Task task) {
		if (showTasks == PASSED)
			moveTaskToCur(task);
		else
			System.out.println("?? Neuen Task reaktivieren ?!?!!");
	}

	/**
	 * A non-repeating task is completed with today's date and moved to old. For a repeating task,
	 * lastCompleted is set to today and calcNext computes the next occurrence; without one, the
	 * task is completed and moved. The result is true only if the rescheduled task still fits the
	 * shown view: in CURRENT, its from date is not after today; in FUTURE, it is after today. For
	 * example, in CURRENT with the next from date tomorrow, it returns false.
	 */
	protected boolean guiTaskCompleted(Task task) {
		Date now = Util.getToday();
		if (task.getRepeat() != null) {
			Repeat tmpRepeat = task.getRepeat();
			tmpRepeat.setLastCompleted(now);
			task.setRepeat(tmpRepeat);
			if (!task.getRepeat().calcNext(task)) {
				task.setCompleted(now);
				moveTaskToOld(task);
				return false;
			} else if ((showTasks == CURRENT && !task.getFrom().after(now))
					|| (showTasks == FUTURE && task.getFrom().after(now)))
				return true;
		} else {
			task.setCompleted(now);
			moveTaskToOld(task);
		}
		return false;
	}

	/**
	 * The task argument is not used; the visible list is simply rebuilt.
	 */
	protected void guiEditTask(Task task) {
		guiChangeTasks();
	}

	protected boolean isExitOK() {
		return exitOK;
	}
}
