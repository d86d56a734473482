/*
 * A serializable to-do entry with a name, a due-from date, a priority index, a category, an
 * optional Repeat and a completion date. Every setter raises one static flag, so the program can
 * ask whether any task changed since resetChanged, but not which one.
 */
package ml.machdas;

import java.io.Serializable;
import java.util.Date;

public class Task implements Serializable {

	private static final long serialVersionUID = 1L;
	// one flag for all tasks
	private static boolean changed;
	private String name;
	/**
	 * Today for tasks made with new; deserialized tasks keep their stored date.
	 */
	private Date from = Util.getToday();
	/**
	 * An index into TaskPriorities, where 0 is lowest.
	 */
	private int priority;
	private String category;
	private Repeat repeat;
	private Date completed;

	public static void resetChanged() {
		changed = false;
	}

	public static boolean haveChanged() {
		return changed;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		changed = true;
	}

	public Date getFrom() {
		return from;
	}

	public void setFrom(Date from) {
		this.from = from;
		changed = true;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
		changed = true;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
		changed = true;
	}

	public Repeat getRepeat() {
		return repeat;
	}

	public void setRepeat(Repeat repeat) {
		this.repeat = repeat;
		changed = true;
	}

	public Date getCompleted() {
		return completed;
	}

	public void setCompleted(Date completed) {
		this.completed = completed;
		changed = true;
	}
}
