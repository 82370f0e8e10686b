package com.fenlavik.testtools.hidetext;

// Short-lived class to hold information about a long task
class HtTask
{
	private final String name;			// Name
	private int percent = 0;					// Percentage completed
	private String subtask = "";
	private final boolean cancelable;						// Support cancel?
	private boolean canceled = false;		// Canceled?


	// Constructor
	HtTask(String name, boolean cancelable)
	{
		this.name = name;
		this.cancelable = cancelable;
	}

	// Get the name of the task
	String getName() { return name; }

	// Set the percentage done
	void setPercent(int percent)
	{
		this.percent = percent;
	}

	// Get the percentage done
	int getPercentage() { return percent; }

	// Set the current sub-task
	void setSubtask(String subtask)
	{
		this.subtask = subtask;
	}

	String getSubtask() { return subtask; }

	// Support cancel?
	boolean isCancelable() { return cancelable; }

	// Mark as canceled
	void cancel() { canceled = true; }

	// Is cancel pending?
	boolean isCanceled() { return canceled; }
}
