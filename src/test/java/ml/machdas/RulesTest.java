/*
 * Checks two rules without the window: how Util.textToDate reads typed dates and how
 * Repeat.calcNext moves a due date.
 */
package ml.machdas;

import static ml.machdas.MachdasTest.*;
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;

public class RulesTest {

	@Test
	public void textToDateReadsItsFormsAndRefusesOthers() {
		Date tomorrow = day(1);
		// Each form is written for tomorrow and must read back as tomorrow; "1" must also give
		// tomorrow, and an impossible date gives null.
		for (String form : new String[] { "dd.MM.yy", "dd.MM.yyyy", "d.M.", "d." })
			assertEquals(form, tomorrow, Util.textToDate(new SimpleDateFormat(form)
					.format(tomorrow)));
		assertEquals(tomorrow, Util.textToDate("1"));
		assertNull(Util.textToDate("31.02.24"));
	}

	@Test
	public void calcNextMovesByOneIntervalUpToTheLastDay() {
		// From 15.01.26, steps of two days, weeks, months and years, in UNITS order.
		String[] next = { "17.01.26", "29.01.26", "15.03.26", "15.01.28" };
		for (int unit = 0; unit < 4; unit++) {
			Task task = task("a", 0, 0, null, null);
			task.setFrom(Util.textToDate("15.01.26"));
			assertTrue(new Repeat(2, unit, null).calcNext(task));
			assertEquals(next[unit], Util.dateToText(task.getFrom()));
		}
		Task task = task("a", 0, 0, null, null);
		// The last day is tomorrow: from today, the first step reaches it exactly and is allowed,
		// and the second would pass it and is refused.
		Repeat repeat = new Repeat(1, 0, day(1));
		assertTrue(repeat.calcNext(task));
		assertFalse(repeat.calcNext(task));
	}
}
