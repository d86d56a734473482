/*
 * Keeps the program's tasks with a changed flag and returns filtered, date-sorted views of them.
 * addTask and removeTask set the flag, while setTasks replaces the Vector without setting it.
 */
package ml.machdas;

import java.util.Vector;

public class TaskList {

	private Vector<Task> tasks = new Vector<Task>();
	private boolean changed;

	public void setTasks(Vector<Task> tasks) {
		this.tasks = tasks;
	}

	public Vector<Task> getTasks() {
		return tasks;
	}

	public void addTask(Task task) {
		tasks.add(task);
		changed = true;
	}

	public void removeTask(Task task) {
		tasks.remove(task);
		changed = true;
	}

	public boolean hasChanged() {
		return changed;
	}

	public void resetChanged() {
		changed = false;
	}

	public Vector<Task> getCurTasks(int minPriority, String category, int type) {
		return filter(-1, minPriority, category, type);
	}

	public Vector<Task> getFutTasks(int minPriority, String category, int type) {
		return filter(1, minPriority, category, type);
	}

	public Vector<Task> getFilteredTasks(int minPriority, String category, int type) {
		return filter(0, minPriority, category, type);
	}

	/**
	 * due is -1 for tasks from today or earlier, 1 for later tasks and 0 for both. A null category
	 * and Machdas.ANY let every task pass those checks, and any type other than ANY and REPEAT
	 * keeps only tasks without a Repeat.
	 */
	private Vector<Task> filter(int due, int minPriority, String category,
			int type) {
		Vector<Task> result = new Vector<Task>();
		for (Task task : tasks) {
			int when = Util.compareToday(task.getFrom()) > 0 ? 1 : -1;
			if ((due == 0 || due == when) && task.getPriority() >= minPriority
					&& (category == null || category.equals(task.getCategory()))
					&& (type == Machdas.ANY
							|| (type == Machdas.REPEAT) == (task.getRepeat() != null)))
				result.add(task);
		}
		// List.sort is stable, so tasks on the same date keep their list order.
		result.sort((a, b) -> Util.compareDate(a.getFrom(), b.getFrom()));
		return result;
	}
}
