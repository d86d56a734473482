/*
 * Static date helpers built around a cached midnight "today". init computes today, tomorrow and
 * year/month strings for this and the following period. Constructing Util stores the Machdas and
 * schedules a NewDayTask at the next midnight, which recomputes the values, schedules itself again
 * and notifies Machdas. textToDate parses user input in several forms; dateToText formats dates as
 * dd.MM.yy.
 */
package ml.machdas;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Util {

	private static String year, nextYear;
	private static String month, nextMonth;
	/**
	 * Epoch placeholders until init runs.
	 */
	private static Date today = new Date(0l), tomorrow = new Date(0l);
	private static Timer timer = new Timer();
	private static Machdas mainMachdas;
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
	public Util(Machdas parentMachdas) {
		mainMachdas = parentMachdas;
		init();
		timer.schedule(new NewDayTask(this), tomorrow);
	}

	public static void removeTimer() {
		// A cancelled Timer cannot schedule again, so the midnight refresh stops for good.
		timer.cancel();
	}
	
	// recomputes the dates at midnight and reschedules itself for the next day
	static class NewDayTask extends TimerTask {
		final Util util;

		NewDayTask(Util util) {
			this.util = util;
		}

		public void run() {
			Util.init();
			// Uses the tomorrow just recomputed by init, so init must run first.
			timer.schedule(new NewDayTask(util), tomorrow);
			mainMachdas.timerNewDay();
		}
	}

	public static void init() {

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		today = cal.getTime();

		Calendar tmpCal = (Calendar) cal.clone();
		tmpCal.add(Calendar.DATE, 1);
		tomorrow = tmpCal.getTime();
		
		year = cal.get(Calendar.YEAR) + "";
		month = (cal.get(Calendar.MONTH) + 1) + "";
		// The month is added after the year, but only the month number is kept; in December month
		// is "12" and nextMonth "1".
		cal.add(Calendar.YEAR, 1);
		nextYear = cal.get(Calendar.YEAR) + "";
		cal.add(Calendar.MONTH, 1);
		nextMonth = (cal.get(Calendar.MONTH) + 1) + "";
	}

	public static int compareDate(Date taskDate1, Date taskDate2) {

		// Null dates sort after every real date, and two nulls are equal.
		if (taskDate1==null)
			if (taskDate2==null) 
				return 0;
			else
				return 1;
		else if (taskDate2==null)
			return -1;
		else
			return taskDate1.compareTo(taskDate2);
	}

	public static int compareToday(Date taskDate) {
		return compareDate(taskDate, today);
	}

	public static String dateToText(Date datum) {		
		String text = "-";
		try {
			text = sdf.format(datum);
		} catch (Exception e) {
			text = "-";
		}
		return text;
	}
	
	public static Date getToday() {		
		// A clone, so callers cannot shift the cached value.
		return (Date)today.clone();
	}
  
	// accepts full dates, dates without year or month, or a number of days from today
	  public static Date textToDate(String text) {
	    Date tmpDate = checkDate(text, "dd.MM.yy");
	    if (tmpDate!=null)
	    	return tmpDate;
	    tmpDate = checkDate(text, "dd.MM.yyyy");
	    if (tmpDate!=null)
	    	return tmpDate;
		tmpDate = checkDate(text+year, "dd.MM.yyyy");
		if (tmpDate!=null) {
			if (tmpDate.before(today))
				tmpDate = checkDate(text+nextYear, "dd.MM.yyyy");
			return tmpDate;
		}
		tmpDate = checkDate(text+"."+year, "dd.MM.yyyy");
		if (tmpDate!=null) {
			if (tmpDate.before(today))
				tmpDate = checkDate(text+"."+nextYear, "dd.MM.yyyy");
			return tmpDate;
		}
		tmpDate = checkDate(text+month+"."+year, "dd.MM.yyyy");
		if (tmpDate!=null) {
			if (tmpDate.before(today))
				tmpDate = checkDate(text+nextMonth+"."+year, "dd.MM.yyyy");
			if (tmpDate!=null && tmpDate.before(today))
				tmpDate = checkDate(text+nextMonth+"."+nextYear, "dd.MM.yyyy");
			return tmpDate;
		}
		try {
			if (Integer.parseInt(text)>=0) {
				Calendar workDate = Calendar.getInstance();
				workDate.setTime(today);
				workDate.add(Calendar.DATE, Integer.parseInt(text));
				return workDate.getTime();
			}
		} catch (Exception ex) {
		}
		return null;
	}

	private static Date checkDate(String datum, String format) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			// Non-lenient parsing rejects impossible dates such as "31.02.", so the next form is
			// tried.
			formatter.setLenient(false);
			return formatter.parse(datum);
		} catch (Exception e) {
			return null;
		}
	}
}
