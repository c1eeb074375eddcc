/*
 * Accepts file names that start with a given prefix, ignoring case by lowercasing both sides under
 * the English locale.
 */
package com.galnevel.usb.client;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public class MyFilenameFilter implements FilenameFilter 
{
	// Class members
    private final String prefix;

    // Methods
    public MyFilenameFilter(String prefix)
	{
        // Lowered once here, so accept only lowers each name.
        this.prefix = prefix.toLowerCase(Locale.ENGLISH);
    }

	@Override
    public boolean accept(File dir, String name)
	{
		return name.toLowerCase(Locale.ENGLISH).startsWith(prefix);
    }
}
