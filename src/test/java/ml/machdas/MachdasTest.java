/*
 * Drives the whole program: each test writes a serialized configuration and task list into a
 * temporary home folder, starts Machdas on its own thread, then clicks buttons and menus and
 * answers dialogs on the event dispatch thread before reading the table back. Dialogs are found by
 * polling the open windows, so the test thread never blocks on a modal one. After each test the
 * window is disposed and the program thread is joined.
 */
package ml.machdas;

import static javax.swing.JOptionPane.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import javax.swing.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

// starts the program as main does, with user.home in a temporary folder, and uses its window
public class MachdasTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	GUI gui;
	/**
	 * Runs the Machdas constructor, which lasts until the window is closed, as the first test
	 * checks.
	 */
	Thread program;
	/**
	 * The configuration file the program reads from user.home.
	 */
	File conf;

	// writes the configuration and a list of these tasks, then starts
	void launch(Configuration c, Task... tasks) throws Exception {
		File list = home.newFile();
		TaskCategories categories = new TaskCategories();
		categories.addDefaultCategories();
		// The list file holds the tasks, an empty Vector and the categories, in that order.
		write(list, new Vector<>(List.of(tasks)), new Vector<>(), categories);
		conf = new File(home.getRoot(), ".machdas.conf");
		// null writes no configuration file, which tests the start without one.
		if (c != null) {
			// A configuration without a list name is pointed at the list just written.
			if (c.filename == null)
				c.filename = list.getPath();
			write(conf, c);
		}
		// The task setters raised the shared flag, so it is cleared and the program starts
		// unchanged.
		Task.resetChanged();
		System.setProperty("user.home", home.getRoot().getPath());
		(program = new Thread(Machdas::new)).start();
	}

	void start(Task... tasks) throws Exception {
		Configuration c = new Configuration();
		c.loadAtStart = true;
		launch(c, tasks);
		gui = shown(GUI.class);
	}

	@After
	public void stop() throws Exception {
		gui.machdas.exitOK = true;
		// Disposing fires windowClosed, which releases display and lets the program thread end.
		edt(gui::dispose);
		program.join(5000);
	}

	static void write(File file, Object... objects) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			for (Object o : objects)
				out.writeObject(o);
		}
	}

	static Date day(int days) {
		Util.init();
		Calendar c = Calendar.getInstance();
		c.setTime(Util.getToday());
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	static Task task(String name, int days, int priority, String category, Repeat repeat) {
		Task task = new Task();
		task.setName(name);
		task.setFrom(day(days));
		task.setPriority(priority);
		task.setCategory(category);
		task.setRepeat(repeat);
		return task;
	}

	static Object edt(Runnable run) throws Exception {
		return edt(Executors.callable(run));
	}

	/**
	 * invokeAndWait runs the call on the event dispatch thread; get returns its result or throws
	 * its failure wrapped.
	 */
	static <T> T edt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	// waits for a shown window of this type, or for a shown dialog holding one
	static <T> T shown(Class<T> type) throws Exception {
		// Polls up to 50 times, 100 ms apart, about five seconds in all. Option and file dialogs
		// hold the JOptionPane or JFileChooser as the first component of their content pane, and
		// that component is compared.
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			Object found = edt(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing()) {
						Object o = w instanceof JDialog ? ((JDialog) w).getContentPane().getComponent(0) : w;
						if (type.isInstance(o))
							return o;
					}
				return null;
			});
			if (found != null)
				return type.cast(found);
		}
		throw new AssertionError(type + " nicht erschienen");
	}

	static void answer(int option) throws Exception {
		JOptionPane pane = shown(JOptionPane.class);
		// Setting the value closes the dialog, and showConfirmDialog returns this option.
		edt(() -> pane.setValue(option));
	}

	static void choose(File file) throws Exception {
		JFileChooser chooser = shown(JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(file);
			// Closes the chooser as if the user had confirmed the file.
			chooser.approveSelection();
		});
	}

	static void click(AbstractButton button) {
		// Uses invokeLater rather than invokeAndWait, because a click that opens a modal dialog
		// does not return until the dialog closes, which would hang the test thread.
		SwingUtilities.invokeLater(button::doClick);
	}

	void menu(int menu, int item) {
		// Menu 0 is Datei and 1 is Einstellungen; items count from 0 in the order create adds
		// them, so (0, 4) is Beenden.
		click(gui.getJMenuBar().getMenu(menu).getItem(item));
	}

	// the names of the shown tasks, one letter each
	String rows() throws Exception {
		return edt(() -> {
			String names = "";
			for (int i = 0; i < gui.table.getRowCount(); i++)
				names += gui.table.getValueAt(i, 0);
			return names;
		});
	}

	void select(String name, AbstractButton button) throws Exception {
		// indexOf works as a row number only because each name is one letter.
		int row = rows().indexOf(name);
		edt(() -> gui.table.setRowSelectionInterval(row, row));
		click(button);
	}

	@Test
	public void startLoadsTheListAndShowsTheFiltersInForce() throws Exception {
		Configuration c = new Configuration();
		c.loadAtStart = c.loadFiltersAtStart = true;
		c.filterPriority = 1;
		c.filterCategory = "Privat";
		c.filterType = Machdas.ONETIME;
		// Only a passes priority from 1, Privat and one-time: b is too low, c is in Arbeit and d
		// repeats.
		launch(c, task("a", 0, 1, "Privat", null), task("b", 0, 0, "Privat", null),
				task("c", 0, 2, "Arbeit", null), task("d", 0, 2, "Privat", new Repeat(1, 0, null)));
		gui = shown(GUI.class);
		assertEquals(List.of(1, "Privat", 1), edt(() -> List.of(gui.priorityBox
				.getSelectedIndex(), gui.categoryBox.getSelectedItem(), gui.typeBox
				.getSelectedIndex())));
		assertEquals("a", rows());
		assertTrue("display() returns only at exit", program.isAlive());
		edt(() -> gui.machdas.guiTaskAdded(task("e", 0, 2, "Privat", null)));
		gui.machdas.timerNewDay();
		// After the refresh the new task passes the same filters and follows a, which has the same
		// date.
		assertEquals("ae", rows());
	}

	@Test
	public void aConfigurationWithoutLoadAtStartIsKeptEditedAndSavedAtExit() throws Exception {
		Configuration c = new Configuration();
		c.saveAtExit = true;
		// launch fills in the list name; loadAtStart stays false.
		launch(c);
		gui = shown(GUI.class);
		edt(() -> gui.priorityBox.setSelectedIndex(2));
		menu(1, 0);
		// The message array of editConfiguration: index 1 is the file name field and index 4 the
		// box for loading filters at start.
		Object[] fields = (Object[]) shown(JOptionPane.class).getMessage();
		edt(() -> {
			((JTextField) fields[1]).setText("x");
			((JCheckBox) fields[4]).setSelected(true);
		});
		answer(OK_OPTION);
		// Beenden ends the program thread, and the stored configuration is read back with the
		// priority filter 2 taken from the box.
		menu(0, 4);
		program.join(5000);
		assertTrue(gui.machdas.loadConfiguration(conf.getPath()));
		c = gui.machdas.getConfiguration();
		assertEquals(List.of("x", true, 2, true),
				List.of(c.filename, c.loadFiltersAtStart, c.filterPriority, c.saveAtExit));
	}

	@Test
	public void startWarnsWithoutConfigurationOrListAndNewCategoriesAreAChange()
			throws Exception {
		launch(null);
		// Without a configuration file a warning comes first and is dismissed.
		answer(OK_OPTION);
		gui = shown(GUI.class);
		menu(1, 1);
		JScrollPane names = (JScrollPane) shown(JOptionPane.class).getMessage();
		edt(() -> ((JTextArea) names.getViewport().getView()).setText("X\n\nY"));
		answer(OK_OPTION);
		// The blank middle line is dropped, so the box holds alle, X and Y.
		assertEquals(List.of(3, "Y"), edt(() -> List.of(gui.categoryBox.getItemCount(),
				gui.categoryBox.getItemAt(2))));
		menu(0, 4);
		// Exit asks about the changed categories; No still ends the program, and the configuration
		// file is then there.
		answer(NO_OPTION);
		program.join(5000);
		assertTrue(conf.exists());
		Configuration c = new Configuration();
		c.loadAtStart = true;
		// A list file that does not exist brings a warning too, and the window still appears
		// afterwards.
		c.filename = "fehlt";
		launch(c);
		answer(OK_OPTION);
		gui = shown(GUI.class);
	}

	@Test
	public void viewsAndFiltersSelectTheShownTasks() throws Exception {
		// a and b are due today, c repeats daily and d is due tomorrow. In the current view,
		// repeated-only leaves c, Privat leaves b and c, and priority from mittel drops c.
		start(task("a", 0, 2, "Arbeit", null), task("b", 0, 1, "Privat", null),
				task("c", 0, 0, "Privat", new Repeat(1, 0, null)), task("d", 1, 0, null, null));
		click(gui.futButton);
		assertEquals("d", rows());
		click(gui.curButton);
		edt(() -> gui.typeBox.setSelectedIndex(Machdas.REPEAT));
		assertEquals("c", rows());
		edt(() -> {
			gui.typeBox.setSelectedIndex(Machdas.ANY);
			gui.categoryBox.setSelectedItem("Privat");
		});
		assertEquals("bc", rows());
		edt(() -> gui.priorityBox.setSelectedIndex(1));
		assertEquals("b", rows());
	}

	@Test
	public void addRefusesAnEmptyNameOrABadDateAndEditMovesTheTask() throws Exception {
		start();
		// An empty name and then the unreadable date "x" are each refused with a warning that is
		// dismissed; "0" is accepted.
		click(gui.addButton);
		GUI.EditWindow window = edt(() -> gui.editWindows.get(0));
		click(window.ok);
		answer(OK_OPTION);
		edt(() -> {
			window.name.setText("n");
			window.from.setText("x");
		});
		click(window.ok);
		answer(OK_OPTION);
		edt(() -> window.from.setText("0"));
		click(window.ok);
		// Selecting twice opens two edit dialogs; the first is changed and closed, and
		// closeEditWindows must dispose the second.
		select("n", gui.editButton);
		select("n", gui.editButton);
		GUI.EditWindow edit = edt(() -> gui.editWindows.get(0));
		edt(() -> edit.from.setText("2"));
		click(edit.ok);
		assertEquals("", rows());
		click(gui.futButton);
		assertEquals("n", rows());
		edt(gui::closeEditWindows);
		assertTrue(gui.editWindows.isEmpty());
	}

	@Test
	public void completeReactivateAndRemove() throws Exception {
		// d may repeat only until today, so completing it ends the task. b and c move one day on
		// and stay current, while a and d go to the done view, whose last column shows today's
		// completion date.
		start(task("a", 0, 0, null, null), task("b", -3, 0, null, new Repeat(1, 0, null)),
				task("c", -1, 0, null, new Repeat(1, 0, null)),
				task("d", 0, 0, null, new Repeat(1, 0, day(0))));
		for (String name : "abcd".split(""))
			select(name, gui.completeButton);
		assertEquals("bc", rows());
		click(gui.oldButton);
		assertEquals("ad", rows());
		assertEquals(Util.dateToText(day(0)), edt(() -> gui.table.getValueAt(0, 5)));
		assertFalse(gui.addButton.isEnabled());
		// Reactivating takes a out of the done view; removing it from the current view then leaves
		// only b and c.
		select("a", gui.reactivateButton);
		assertEquals("d", rows());
		click(gui.curButton);
		select("a", gui.removeButton);
		click(gui.curButton);
		assertEquals("bc", rows());
	}

	@Test
	public void fileMenuSavesNewAndOpensAndExitAsks() throws Exception {
		start(task("a", 0, 0, null, null));
		File other = home.newFile();
		// Speichern unter, after which the title ends with the chosen path.
		menu(0, 3);
		choose(other);
		assertTrue(edt(() -> gui.getTitle().endsWith(other.getPath())));
		select("a", gui.removeButton);
		// Neu asks about the unsaved removal; No discards it, and the table empties.
		menu(0, 0);
		answer(NO_OPTION);
		assertEquals("", rows());
		// Opening the saved file brings a back.
		menu(0, 1);
		choose(other);
		assertEquals("a", rows());
		select("a", gui.removeButton);
		// Closing with the window button asks as well, and Cancel keeps the window showing.
		SwingUtilities.invokeLater(() -> gui.dispatchEvent(new WindowEvent(gui,
				WindowEvent.WINDOW_CLOSING)));
		answer(CANCEL_OPTION);
		assertTrue(edt(gui::isShowing));
		menu(0, 4);
		answer(NO_OPTION);
		program.join(5000);
		assertFalse(program.isAlive());
	}
}
