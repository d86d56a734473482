/*
 * A list of category names that records whether addCategory was used since resetChanged; the
 * default names are added without raising the flag.
 */
package ml.machdas;

import java.util.Vector;

// saved inside the list file
public class TaskCategories extends Vector<String> {

	private static final long serialVersionUID = 1L;
	private boolean changed;

	public void addDefaultCategories() {
		for (String category : new String[] { "Arbeit", "Privat", "Haushalt", "Einkauf" })
			add(category);
	}

	public void addCategory(String category) {
		add(category);
		changed = true;
	}

	public boolean haveChanged() {
		return changed;
	}

	public void resetChanged() {
		changed = false;
	}
}
