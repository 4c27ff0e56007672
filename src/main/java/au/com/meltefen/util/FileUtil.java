package au.com.meltefen.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File utility methods.
 */
public final class FileUtil {

	/**
	 * Indicates whether the underlying file system is case-sensitive ({@code CASE_SENSITIVE}). A
	 * case-insensitive system returns false on the comparison {@code new File("XXX").equals(new
	 * File("xxx"))}.
	 */
	private static final boolean CASE_SENSITIVE = !new File("XXX").equals(new File("xxx"));

	/** Constructor made private as this is all static utility methods */
	private FileUtil() {
	}

	/**
	 * Gets absolute file from path and base directory; if path is already absolute it is ignored and
	 * the resulting file doesn't need an absolute directory. IOException is thrown if the path is
	 * invalid.
	 * 
	 * @param absoluteDir
	 *            absolute base directory.
	 * @param relativePath
	 *            valid path for file.
	 * @return corresponding absolute file.
	 * @throws IOException
	 *             if path is invalid.
	 */
	public static File absoluteFile(File absoluteDir, String relativePath) throws IOException {
		// The trimmed path is used only for the absolute test. A relative path is resolved
		// untrimmed and canonicalised, while an absolute one is returned as given.
		File f = new File(relativePath.trim());
		if (!f.isAbsolute())
			f = new File(absoluteDir, relativePath).getCanonicalFile();
		return f;
	}

	/**
	 * Gets the name of a file without directories or extension; if the file object corresponds to a
	 * directory then its name will be returned.
	 * 
	 * @param file
	 *            object to get name and extension from.
	 * @return name of file without extension or preceding directories.
	 */
	public static String baseName(File file) {
		return new File(basePath(file)).getName();
	}

	/**
	 * Gets the extension of a file without preceding directories or base name. Null will be returned
	 * if no extension is present on the file; if the file object corresponds to a directory then it
	 * is assumed to have no extension.
	 * 
	 * @param file
	 *            object to get extension from.
	 * @return extension of file without base name or preceding directories.
	 */
	public static String fileExtension(File file) {
		String path = file.getPath();
		String basePath = basePath(file);
		// The text after the last dot of the name: "a.txt" gives "txt", "a." gives "", and a name
		// with no dot gives null.
		return !basePath.equals(path) ? path.substring(basePath.length() + 1) : null;
	}

	/**
	 * Gets the full path of a file without extension; if the file has no extension its full path is
	 * returned; if the file object corresponds to a directory then it is assumed to have no
	 * extension.
	 * 
	 * @param file
	 *            object to get base path from.
	 * @return full path of file without extension.
	 */
	public static String basePath(File file) {
		String path = file.getPath();
		String name = file.getName();
		// Only the last dot in the file name counts, so "x.tar.gz" has base "x.tar", and dots in
		// directory names are ignored.
		int pos = name.lastIndexOf(".");
		if (pos != -1) {
			int extLen = name.length() - pos;
			path = path.substring(0, path.length() - extLen);
		}
		return path;
	}

	/**
	 * Gets a new file with its existing name but different extension. If {@code file} doesn't have an
	 * extension then the new extension is added, which might be dodgy. The new extension may be
	 * empty.
	 */
	public static File replaceExtension(File file, String extension) {
		// "a" with "bin" gives "a.bin". An empty extension leaves a trailing dot.
		return new File(basePath(file) + "." + extension);
	}

	/**
	 * Copies a file to a destination of any type (file, directory, etc).
	 * 
	 * @param sourceFile
	 *            file to copy
	 * @param destFile
	 *            destination of copy
	 * @throws IOException
	 *             in event of I/O error
	 */
	public static void copy(File sourceFile, File destFile) throws IOException {
		try (FileInputStream istream = new FileInputStream(sourceFile);
				FileOutputStream ostream = new FileOutputStream(destFile)) {
			// Copies sourceFile.length() bytes starting at position 0.
			istream.getChannel().transferTo(0, sourceFile.length(), ostream.getChannel());
		}
	}

	/**
	 * Reads text from a text file.
	 */
	public static String readTextFile(File file) throws IOException {
		BufferedReader br = null;
		try {
			StringBuilder sb = new StringBuilder(1024);
			br = new BufferedReader(new FileReader(file));
			char[] cbuf = new char[1024];
			// Reads in 1024-char chunks. FileReader decodes with the platform default charset.
			for (int n; (n = br.read(cbuf)) != -1;)
				sb.append(cbuf, 0, n);
			return sb.toString();
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Writes a string to a file, replacing any existing file contents.
	 */
	public static void writeTextFile(File file, String text) throws IOException {
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(file));
			bw.write(text);
		} finally {
			if (bw != null)
				bw.close();
		}
	}

	/**
	 * Searches for occurrences of a pattern within lines of a text file. If a match was found in a
	 * line, a {@code Matcher} is returned in the map with the associated line number; the matcher is
	 * allocated on the full line of text and the pattern matched using {@code Matcher.matches()}.
	 * Empty lines are skipped unless the pattern matches them.
	 * 
	 * @param file
	 *            input file to be searched
	 * @param pattern
	 *            pattern to match against lines
	 * @return map of keys of all lines that matched the pattern, with a matcher associated with each
	 *         key line
	 */
	public static Map<Integer, Matcher> searchTextFile(File file, Pattern pattern) throws IOException {

		// Throw exception with file name if file can't be read.
		if (!file.canRead())
			throw new IOException("File can't be read: " + file);

		BufferedReader br = null;
		try {
			// A TreeMap keeps matches ordered by line number. Lines are numbered from 1.
			Map<Integer, Matcher> matches = StaticFactory.newTreeMap();
			br = new BufferedReader(new FileReader(file));
			int lineNum = 0;
			for (String line; (line = br.readLine()) != null;) {
				lineNum++;
				Matcher m = pattern.matcher(line);
				if (m.matches())
					matches.put(lineNum, m);
			}
			return matches;
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Gets whether the underlying file system is case-sensitive.
	 */
	public static boolean isCaseSensitive() {
		return CASE_SENSITIVE;
	}

	/**
	 * Creates a directory if it doesn't exist already.
	 * 
	 * @param dir
	 *            directory to be created
	 * @return true if the directory exists upon completion, false if it doesn't
	 */
	public static boolean mkdir(File dir) {
		// Also returns true if the directory already existed.
		if (!dir.isDirectory() && !dir.mkdir())
			return false;
		return true;
	}

	/**
	 * Creates all non-extant parent directories necessary to create the named directory tree if it
	 * doesn't exist already.
	 * 
	 * @param dir
	 *            directory to be created
	 * @return true if the directory exists upon completion, false if it doesn't
	 */
	public static boolean mkdirs(File dir) {
		if (!dir.isDirectory() && !dir.mkdirs())
			return false;
		return true;
	}

	/**
	 * Deletes a series of files. Files that do not exist are ignored. Any directories are deleted
	 * recursively.
	 * 
	 * @param files
	 *            file or directory to delete
	 * @return true if the file was successfully deleted
	 */
	public static boolean delete(File... files) {
		// The result is the AND of every deletion. One failure gives false, but the remaining
		// files are still processed.
		boolean result = true;
		for (File f : files) {
			// Contents are handled first because only an empty directory can be deleted.
			if (f.isDirectory())
				result &= delete(f.listFiles());
			if (f.exists())
				result &= f.delete();
		}
		return result;
	}

	/**
	 * Recursively deletes or cleans contents of a directory. Subdirectories are deleted if their
	 * sub-files are all deleted and recursion is specified. Files that are to be "retained" are not
	 * deleted.
	 * 
	 * @param dir
	 *            directory to be cleaned
	 * @param recursive
	 *            whether subdirectories are cleaned as well
	 * @param retain
	 *            files that are to be retained in the directory tree (or are needed to identify their
	 *            directories) and not cleaned/deleted; destroyed by call (seeded with parent dirs)
	 * @return whether the directory tree is clean upon return
	 */
	public static boolean clean(File dir, boolean recursive, Set<File> retain) {

		// A non-directory, including a missing path, returns false without touching retain.
		if (!dir.isDirectory())
			return false;

		// Build a snapshot of all files in {@code retain} and all files required to represent their
		// parent directories; iterate over the copy of {@code retain} so that its elements may be
		// iterated over and modified.
		for (File f : new ArrayList<File>(retain))
			for (; f != null && !f.equals(dir);) {
				// Every ancestor up to dir is added to retain, so the directories holding retained
				// files are never deleted.
				f = f.getParentFile();
				if (f == null)
					break;
				retain.add(f);
			}

		return clean(dir.listFiles(), recursive, retain);
	}

	/**
	 * Array version of cleaning for use in recursion above.
	 */
	private static boolean clean(File[] files, boolean recursive, Set<File> retain) {

		// Iterate top-down to clean non-retained directories.
		boolean result = true;
		// Children are cleaned before their parent is tested. A retained directory survives even
		// when its other contents are removed; without recursion subdirectories are left alone.
		for (File f : files) {
			if (f.isDirectory() && recursive)
				result &= clean(f.listFiles(), recursive, retain);
			if (f.exists() && !retain.contains(f) && (recursive || !f.isDirectory()))
				result &= delete(f);
		}

		return result;
	}
}
