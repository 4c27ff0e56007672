/*
 * Accepts files whose name wholly matches a regular expression and, if asked, any directory. It
 * serves both as a Swing file chooser filter and as a FilenameFilter.
 */
package au.com.meltefen.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

/**
 * Enables regular expression based file filtering.
 *
 * <p>
 * A <code>RegexpFileFilter</code> instance provides configurable filtering of
 * abstract file pathnames using regular expressions.
 */
public class RegexpFileFilter extends FileFilter implements FilenameFilter {

	/**
	 * File.equals compares paths the way the host file system does, so this is true where names
	 * ignore case.
	 */
	private static final boolean CASE_INSENSITIVE = new File("X").equals(new File("x"));

	private final String description;
	private final Pattern pattern;
	private final boolean allDirsAccepted;

	/**
	 * Leaves the description null, so getDescription returns null.
	 */
	public RegexpFileFilter(String regexp) {
		this(null, regexp, false);
	}

	public RegexpFileFilter(String description, String regexp, boolean allDirsAccepted) {
		this.description = description;
		int flags = CASE_INSENSITIVE ? Pattern.CASE_INSENSITIVE : 0;
		pattern = Pattern.compile(regexp, flags);
		this.allDirsAccepted = allDirsAccepted;
	}

	@Override
	public boolean accept(File file) {
		// matches() must cover the entire name, not just part of it. Only the last path element is
		// tested.
		if ((allDirsAccepted && file.isDirectory()) || pattern.matcher(file.getName()).matches()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean accept(File dir, String name) {
		if ((allDirsAccepted && new File(dir, name).isDirectory()) || pattern.matcher(name).matches()) {
			return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
