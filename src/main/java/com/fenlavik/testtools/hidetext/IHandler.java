package com.fenlavik.testtools.hidetext;

import java.io.IOException;
import java.io.PrintWriter;

interface IHandler
{
	// Process one object for Hide Text
	void process(HtTask task) throws IOException;

	// Create a list of what was found
	void summarize(PrintWriter pw);

	// Get the keys
	String[] getKeys();

	// Get the values
	String[] getValues();
}
