/*
 * Describes how a task repeats and moves the task's due date forward by one interval when asked;
 * its toString fills the table's repeat column.
 */
package ml.machdas;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

// every count days, weeks, months or years, up to an optional last day
public class Repeat implements Serializable {

	private static final long serialVersionUID = 1L;
	static final String[] UNITS = { "Tage", "Wochen", "Monate", "Jahre" };
	/**
	 * Calendar fields in the same order as UNITS, so one unit index serves both arrays.
	 */
	private static final int[] FIELDS = { Calendar.DATE, Calendar.WEEK_OF_YEAR,
			Calendar.MONTH, Calendar.YEAR };
	private int count, unit;
	private Date last, lastCompleted;

	public Repeat(int count, int unit, Date last) {
		this.count = count;
		this.unit = unit;
		this.last = last;
	}

	public int getCount() {
		return count;
	}

	public int getUnit() {
		return unit;
	}

	public Date getLast() {
		return last;
	}

	public void setLastCompleted(Date lastCompleted) {
		this.lastCompleted = lastCompleted;
	}

	// false when the next date lies after the last day
	public boolean calcNext(Task task) {
		// Example: count 2 with unit 2 (months) moves 15.01.26 to 15.03.26. A next date equal to
		// last is still accepted, since only a later one is refused, and a refusal leaves the task
		// unchanged.
		Calendar cal = Calendar.getInstance();
		cal.setTime(task.getFrom());
		cal.add(FIELDS[unit], count);
		if (last != null && cal.getTime().after(last))
			return false;
		task.setFrom(cal.getTime());
		return true;
	}

	public String toString() {
		return "alle " + count + " " + UNITS[unit]
				+ (last == null ? "" : " bis " + Util.dateToText(last));
	}
}
