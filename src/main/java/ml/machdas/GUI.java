/*
 * Builds and runs the program's Swing window: a task table with view buttons and filter boxes
 * above it, action buttons below it, and non-modal dialogs for adding and editing tasks. Most user
 * actions are handed to a gui method of Machdas, and setTasks refills the table from a Vector of
 * tasks. That Vector and the table model hold the same tasks in the same order, so a selected row
 * index picks its task in both. create must run before display, which blocks its caller until the
 * window is disposed.
 */
package ml.machdas;

import java.awt.*;
import java.awt.event.*;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import javax.swing.*;

import static javax.swing.JOptionPane.*;
import javax.swing.table.DefaultTableModel;

// the main window with its edit windows
public class GUI extends JFrame {

	/**
	 * Receives the user's actions; its version goes into the title, and its configuration,
	 * priorities and categories feed the boxes and dialogs.
	 */
	Machdas machdas;
	/**
	 * The tasks behind the table rows, index for index; act and the edit button look tasks up by
	 * the selected row, so this Vector and the model must change together.
	 */
	private Vector<Task> tasks;
	/**
	 * Columns match the Object array that setTasks builds for each task; the model starts with no
	 * rows.
	 */
	private DefaultTableModel model = new DefaultTableModel(new String[] {
			"Tätigkeit", "Fällig", "Priorität", "Kategorie", "Wiederholung",
			"Erledigt" }, 0);
	JTable table = new JTable(model);
	JRadioButton curButton = new JRadioButton("Aktuell", true),
			futButton = new JRadioButton("Zukünftig"),
			oldButton = new JRadioButton("Erledigt");
	/**
	 * The type box's indices double as the Machdas type constants, because enableAddTask and the
	 * type listener use them directly.
	 */
	JComboBox<String> priorityBox, categoryBox = new JComboBox<>(), typeBox = new JComboBox<>(
			new String[] { "alle", "einmalig", "wiederholt" });
	JButton addButton = new JButton("Neu"),
			editButton = new JButton("Bearbeiten"),
			completeButton = new JButton("Erledigt"),
			reactivateButton = new JButton("Reaktivieren"),
			removeButton = new JButton("Löschen");
	/**
	 * Open edit dialogs; each adds itself when constructed and removes itself in its dispose, so
	 * closeEditWindows reaches every one still open.
	 */
	Vector<EditWindow> editWindows = new Vector<>();
	/**
	 * Released once by windowClosed, which ends the wait in display.
	 */
	private CountDownLatch closed = new CountDownLatch(1);

	/**
	 * Only sets the title; create adds the components, listeners and layout.
	 */
	public GUI(Machdas machdas) {
		super("Machdas " + machdas.version);
		this.machdas = machdas;
	}

	/**
	 * Connects the menus, filter boxes and buttons to Machdas and lays out the window; Machdas
	 * must already be able to supply priorities and categories.
	 */
	public void create() {
		JMenuBar menuBar = new JMenuBar();
		JMenu file = new JMenu("Datei"), settings = new JMenu("Einstellungen");
		item(file, "Neu", machdas::guiNewFile);
		item(file, "Öffnen...", machdas::guiLoadFile);
		item(file, "Speichern", machdas::guiSaveFile);
		item(file, "Speichern unter...", machdas::guiSaveFileAs);
		item(file, "Beenden", this::exit);
		item(settings, "Konfiguration...", this::editConfiguration);
		item(settings, "Kategorien...", this::editCategories);
		menuBar.add(file);
		menuBar.add(settings);
		setJMenuBar(menuBar);

		ButtonGroup views = new ButtonGroup();
		views.add(curButton);
		views.add(futButton);
		views.add(oldButton);
		curButton.addActionListener(e -> machdas.guiChangeToCurTasks());
		futButton.addActionListener(e -> machdas.guiChangeToFutTasks());
		oldButton.addActionListener(e -> machdas.guiChangeToOldTasks());
		priorityBox = new JComboBox<>(machdas.getPriorities());
		// The category box is filled before its listener is attached, so adding the first item,
		// which also selects it, reports no filter change.
		changeCategories(machdas.getCategories());
		priorityBox.addActionListener(e -> machdas
				.guiMinPriortyChange(priorityBox.getSelectedIndex()));
		categoryBox.addActionListener(e -> machdas.guiFilterCategoryChange(category()));
		typeBox.addActionListener(e -> machdas.guiTypeFilterChange(typeBox
				.getSelectedIndex()));

		addButton.addActionListener(e -> new EditWindow(null));
		editButton.addActionListener(e -> {
			if (table.getSelectedRow() >= 0)
				new EditWindow(tasks.get(table.getSelectedRow()));
		});
		// When guiTaskCompleted answers true, the shown list is fetched again; when it answers
		// false, only the selected row is dropped. Reactivating and removing always answer false,
		// because the task leaves the current view.
		completeButton.addActionListener(e -> act(machdas::guiTaskCompleted));
		reactivateButton.addActionListener(e -> act(task -> {
			machdas.guiTaskReactivated(task);
			return false;
		}));
		removeButton.addActionListener(e -> act(task -> {
			machdas.guiTaskRemoved(task);
			return false;
		}));

		// add returns its container, so each panel is filled and placed in one expression, with
		// strings turned into labels.
		add(add(new JPanel(), curButton, futButton, oldButton, "Priorität ab:", priorityBox,
				"Kategorie:", categoryBox, "Art:", typeBox), BorderLayout.NORTH);
		// No editor for Object columns, so double clicks cannot change any cell.
		table.setDefaultEditor(Object.class, null);
		add(new JScrollPane(table));
		add(add(new JPanel(), addButton, editButton, completeButton, reactivateButton,
				removeButton), BorderLayout.SOUTH);
		// Closing is left to exit, which lets Machdas decide first and keeps the window open when
		// it refuses.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}

			// Runs after dispose, whichever path disposed the window, and frees display.
			public void windowClosed(WindowEvent e) {
				closed.countDown();
			}
		});
		pack();
	}

	// the category filter shown; null for "alle"
	private String category() {
		return categoryBox.getSelectedIndex() > 0 ? (String) categoryBox.getSelectedItem() : null;
	}

	// a label for each text
	static Container add(Container container, Object... components) {
		// Anything that is not a String must be a Component, or the cast throws
		// ClassCastException.
		for (Object component : components)
			container.add(component instanceof String ? new JLabel((String) component)
					: (Component) component);
		return container;
	}

	private void item(JMenu menu, String text, Runnable action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(e -> action.run());
		menu.add(item);
	}

	// its row goes when the action answers false
	private void act(Predicate<Task> action) {
		// -1 when no row is selected, and then nothing happens.
		int row = table.getSelectedRow();
		if (row < 0)
			return;
		if (action.test(tasks.get(row)))
			machdas.guiChangeTasks();
		else {
			// Removing the row from both places keeps rows and tasks aligned without a full
			// refresh.
			tasks.remove(row);
			model.removeRow(row);
		}
	}

	// shows the window and returns once it is closed
	public void display() {
		// Must be called off the event dispatch thread, because the latch is released by
		// windowClosed, which runs there.
		setVisible(true);
		try {
			closed.await();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Nothing happens unless guiExit allows it; then the edit dialogs are disposed before the main
	 * window, whose dispose leads to windowClosed.
	 */
	private void exit() {
		if (machdas.guiExit()) {
			closeEditWindows();
			dispose();
		}
	}

	/**
	 * enable decides between adding and completing on one side and reactivating on the other. With
	 * start set, the saved filters go into the boxes, whose listeners pass them on to Machdas; the
	 * type is only taken when loadFiltersAtStart is set. The category is reset to alle first,
	 * because setSelectedItem leaves the selection unchanged when the saved name is no longer an
	 * item.
	 */
	public void enableAddTask(boolean enable, boolean start) {
		addButton.setEnabled(enable);
		completeButton.setEnabled(enable);
		reactivateButton.setEnabled(!enable);
		if (start) {
			Configuration c = machdas.getConfiguration();
			priorityBox.setSelectedIndex(c.filterPriority);
			typeBox.setSelectedIndex(c.loadFiltersAtStart ? c.filterType : Machdas.ANY);
			categoryBox.setSelectedIndex(0);
			if (c.filterCategory != null)
				categoryBox.setSelectedItem(c.filterCategory);
		}
	}

	/**
	 * Keeps the Vector itself, so the removals made by act change it too. The priority cell shows
	 * the name found at the priority index, and the repeat cell shows the Repeat through its
	 * toString, e.g. "alle 2 Wochen".
	 */
	public void setTasks(Vector<Task> tasks) {
		this.tasks = tasks;
		model.setRowCount(0);
		for (Task task : tasks)
			model.addRow(new Object[] { task.getName(),
					Util.dateToText(task.getFrom()),
					machdas.getPriorities().get(task.getPriority()),
					task.getCategory(), task.getRepeat(),
					Util.dateToText(task.getCompleted()) });
	}

	public void changeName(String name) {
		// trim drops the trailing space when name is empty.
		setTitle(("Machdas " + machdas.version + " " + name).trim());
	}

	public void changeCategories(TaskCategories categories) {
		// alle sits at index 0, which category() and enableAddTask rely on.
		categoryBox.removeAllItems();
		categoryBox.addItem("alle");
		for (String category : categories)
			categoryBox.addItem(category);
	}

	public void resetView() {
		curButton.setSelected(true);
	}

	public void closeEditWindows() {
		// Iterates over a copy, because each dispose removes its window from editWindows.
		for (EditWindow window : new Vector<EditWindow>(editWindows))
			window.dispose();
	}

	/**
	 * Returns the chosen path, or null when the dialog is cancelled or closed.
	 */
	public String SaveDialog(String filename) {
		JFileChooser chooser = new JFileChooser();
		return path(chooser, chooser.showSaveDialog(this));
	}

	public String LoadDialog() {
		JFileChooser chooser = new JFileChooser();
		return path(chooser, chooser.showOpenDialog(this));
	}

	private String path(JFileChooser chooser, int answer) {
		return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile()
				.getPath() : null;
	}

	public void warn(String text) {
		showMessageDialog(this, text, "Machdas", WARNING_MESSAGE);
	}

	public int messageBox(String text, String title) {
		int answer = showConfirmDialog(this, text, title, YES_NO_CANCEL_OPTION);
		// Closing the dialog counts as cancel.
		return answer == YES_OPTION ? Machdas.YES : answer == NO_OPTION ? Machdas.NO
				: Machdas.CANCEL;
	}

	public int yesNoBox(String text, String title) {
		// Anything other than yes, closing included, counts as no.
		return showConfirmDialog(this, text, title, YES_NO_OPTION) == YES_OPTION
				? Machdas.YES : Machdas.NO;
	}

	private boolean ask(Object message, String title) {
		return showConfirmDialog(this, message, title, OK_CANCEL_OPTION) == OK_OPTION;
	}

	public void timerNewDay() {
		// Queued on the event dispatch thread, so it can be called from any thread and runs after
		// the events already waiting.
		SwingUtilities.invokeLater(machdas::guiChangeTasks);
	}

	public void forceExitDialog() {
		machdas.shutdownExit();
	}

	/**
	 * Shows all settings in one dialog; cancelling leaves the configuration untouched.
	 */
	private void editConfiguration() {
		Configuration c = machdas.getConfiguration();
		JTextField filename = new JTextField(c.filename, 25);
		JCheckBox loadAtStart = new JCheckBox("Liste beim Start laden", c.loadAtStart),
				saveAtExit = new JCheckBox("Liste beim Beenden speichern", c.saveAtExit),
				loadFilters = new JCheckBox("Filter beim Start laden", c.loadFiltersAtStart),
				homeDir = new JCheckBox("Konfiguration im Benutzerverzeichnis speichern",
						c.saveConfigurationInHomeDir);
		if (!ask(new Object[] { "Tätigkeitsliste:", filename, loadAtStart,
				saveAtExit, loadFilters, homeDir }, "Konfiguration"))
			return;
		// Blank text becomes null, the value that checkAndUpdate treats as having no list.
		c.filename = filename.getText().isBlank() ? null : filename.getText().trim();
		c.loadAtStart = loadAtStart.isSelected();
		c.saveAtExit = saveAtExit.isSelected();
		c.saveConfigurationInHomeDir = homeDir.isSelected();
		// the filters shown now, or none
		boolean filters = c.loadFiltersAtStart = loadFilters.isSelected();
		// With filters off, the stored values are the ones enableAddTask then shows: lowest
		// priority, any type and no category.
		c.filterPriority = filters ? priorityBox.getSelectedIndex() : 0;
		c.filterType = filters ? typeBox.getSelectedIndex() : Machdas.ANY;
		c.filterCategory = filters ? category() : null;
		// Marks the configuration for writing; the flag is transient, so it is never stored
		// itself.
		c.needsSave = true;
	}

	/**
	 * Reads one name per line, skips blank lines and trims names, but keeps duplicates. For
	 * "X\n\nY" the list becomes X and Y, and the box shows alle, X and Y. The new list replaces
	 * the old one, and tasks keep whatever category string they had.
	 */
	private void editCategories() {
		JTextArea names = new JTextArea(String.join("\n", machdas.getCategories()), 8, 20);
		if (!ask(new JScrollPane(names), "Kategorien, eine je Zeile"))
			return;
		TaskCategories categories = new TaskCategories();
		for (String name : names.getText().split("\n"))
			if (!name.isBlank())
				categories.addCategory(name.trim());
		machdas.setCategories(categories);
		changeCategories(categories);
	}

	// adds a task (task null) or edits one
	class EditWindow extends JDialog {

		private Task task;
		/**
		 * A new task's due date starts at today; an empty last field means the repeat has no end.
		 */
		JTextField name = new JTextField(20), from = new JTextField(
				Util.dateToText(Util.getToday())), last = new JTextField();
		JComboBox<String> priority = new JComboBox<>(machdas.getPriorities()),
				category = new JComboBox<>(machdas.getCategories()),
				unit = new JComboBox<>();
		/**
		 * The repeat count runs from 1 to 999 and starts at 1.
		 */
		JSpinner count = new JSpinner(new SpinnerNumberModel(1, 1, 999, 1));
		JButton ok = new JButton("OK"), cancel = new JButton("Abbrechen");

		EditWindow(Task task) {
			super(GUI.this, task == null ? "Neue Tätigkeit" : "Tätigkeit bearbeiten");
			this.task = task;
			// Index 0 means no repeat, so each unit sits one above its Repeat unit: Wochen at
			// index 2 is unit 1.
			unit.addItem("keine");
			for (String each : Repeat.UNITS)
				unit.addItem(each);
			if (task != null) {
				name.setText(task.getName());
				from.setText(Util.dateToText(task.getFrom()));
				priority.setSelectedIndex(task.getPriority());
				category.setSelectedItem(task.getCategory());
				Repeat repeat = task.getRepeat();
				if (repeat != null) {
					unit.setSelectedIndex(repeat.getUnit() + 1);
					count.setValue(repeat.getCount());
					if (repeat.getLast() != null)
						last.setText(Util.dateToText(repeat.getLast()));
				}
			}
			ok.addActionListener(e -> ok());
			cancel.addActionListener(e -> dispose());
			// Pressing Enter in any field acts as OK.
			getRootPane().setDefaultButton(ok);
			setLayout(new GridLayout(0, 2));
			GUI.add(getContentPane(), "Tätigkeit:", name, "Fällig ab:", from, "Priorität:",
					priority, "Kategorie:", category, "Wiederholung:", unit,
					"alle (Anzahl):", count, "bis (leer: immer):", last, ok, cancel);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
			// Registered before it becomes visible.
			editWindows.add(this);
			setVisible(true);
		}

		private void ok() {
			// textToDate answers null for text it cannot read.
			Date date = Util.textToDate(from.getText().trim()), lastDay = Util
					.textToDate(last.getText().trim());
			// A warning leaves the dialog open for correction. An empty last field is allowed and
			// gives a repeat without end, while unreadable text there is refused like a bad due
			// date.
			if (name.getText().isBlank())
				warn("Bitte einen Namen für die Tätigkeit eingeben!");
			else if (date == null || lastDay == null && !last.getText().isBlank())
				warn("Das Datum ist ungültig!");
			else {
				// Editing changes the existing task in place, through setters that raise the
				// shared changed flag.
				Task edited = task == null ? new Task() : task;
				edited.setName(name.getText().trim());
				edited.setFrom(date);
				edited.setPriority(priority.getSelectedIndex());
				edited.setCategory((String) category.getSelectedItem());
				// The spinner model holds Integer values, and the unit index minus one gives the
				// Repeat unit.
				edited.setRepeat(unit.getSelectedIndex() == 0 ? null : new Repeat(
						(Integer) count.getValue(), unit.getSelectedIndex() - 1, lastDay));
				// A new task is handed over and the list is fetched again; an edited one goes to
				// guiEditTask.
				if (task == null) {
					machdas.guiTaskAdded(edited);
					machdas.guiChangeTasks();
				} else
					machdas.guiEditTask(edited);
				dispose();
			}
		}

		/**
		 * Also reached when the window button closes the dialog, since DISPOSE_ON_CLOSE calls
		 * dispose.
		 */
		public void dispose() {
			editWindows.remove(this);
			super.dispose();
		}
	}
}
