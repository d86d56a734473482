package ml.machdas;

import java.util.Vector;

// lowest first; the index is the task's priority
public class TaskPriorities extends Vector<String> {

	public TaskPriorities() {
		add("niedrig");
		add("mittel");
		add("hoch");
	}
}
