/*
 * Runs an external compiler executable as a child process over a source directory and turns its
 * results into counts and output files. The constructor picks the executable's directory from a
 * system property and a version. Then reset() loads the default options, include paths and ignored
 * warnings, which the setters may change before compile(). compile() builds one command line, runs
 * it in the source directory and requires a summary line in its output. It then rewrites the .err
 * file as a .ferr file without ignored warnings, and moves the output files to the output
 * directory on a zero exit code or deletes them otherwise. getMetadata() reads the version, build
 * time and device type back from the .lst and .sym files.
 */
package au.com.meltefen.tools.builder;

import au.com.meltefen.util.FileUtil;
import au.com.meltefen.util.PICDeviceType;
import au.com.meltefen.util.RegexpFileFilter;
import au.com.meltefen.util.StaticFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Compiler {

	public enum Type { PCH, PCM }
	
	/**
	 * Warning codes that can be left out of the filtered error file; toString gives the bare
	 * numeric id.
	 */
	public enum Warning {
		CONDITION_ALWAYS_TRUE(203),
		CONDITION_ALWAYS_FALSE(204);
		private int id;
		Warning(int id) { this.id = id; }
		@Override public String toString() { return Integer.toString(id); }
	}
	
	private static final Logger log = LoggerFactory.getLogger(Compiler.class);
	
	private static final boolean SILENT = true;
	/**
	 * Base directory of the executable; the "ccsc" system property overrides the built-in default,
	 * and a nonzero version appends "_" plus the version to it.
	 */
	private static final String CCSC_DIR_PATH = System.getProperty("ccsc", "C:/Program Files/PICC");
	private static final String CCSC_EXE_NAME = "ccscompile.exe";
	private static final String DEFAULT_PCH_OPTIONS = "+FH +EA +LN +O8 +DF +M +A -T -J -P -Z";
	private static final String DEFAULT_PCM_OPTIONS = "+FM +EA +LN +O8 +DF +M +A -T -J -P -Z";

    /**
     * The summary line must appear on the process's standard output or compile() fails;
     * ERROR_PATTERN and WARNING_PATTERN match lines of the .err file and capture the message
     * number.
     */
    private static final Pattern SUMMARY_PATTERN = Pattern.compile(" *([0-9]+) Errors, *([0-9]+) Warnings.*");
    private static final Pattern ERROR_PATTERN = Pattern.compile("\\*\\*\\* Error ([0-9]+) .*");
    private static final Pattern WARNING_PATTERN = Pattern.compile(">>> Warning ([0-9]+) .*");
    
    private static final Pattern LIST_HEADER_PATTERN;
    private static final Pattern DEVICE_TYPE_PATTERN;

    static {
    	// Group 1 is the dotted version; group 2 is the build time as a two-digit day, a
    	// three-letter month, a two-digit year and hours:minutes, which getMetadata parses.
    	LIST_HEADER_PATTERN = Pattern.compile("CCS.*Version ([0-9\\.]+).*(..-...-.. ..:..)");
    	// Group 1 is the device name up to the first space, later upper-cased to look up a device
    	// type.
    	DEVICE_TYPE_PATTERN = Pattern.compile(" *Processor: *(PIC[^ ]+) *");
    }
	    
    private final File srcDir;
    private final File outDir;
    private final File ccscExe;
    private final Type type;
    
    private String options;
    /**
     * Search directories passed to the compiler in order; setIncludePath always appends the
     * executable's devices and drivers folders last.
     */
    private final List<File> includes = StaticFactory.newArrayList();
    /**
     * A linked map, so symbols reach the command line in the order they were first set.
     */
    private final Map<String, String> defines = StaticFactory.newLinkedHashMap();
    private final Set<Integer> ignoredWarnings = StaticFactory.newHashSet();
    
    /**
     * Set by filterErrorFile from the .err file, not from the printed summary; warnings in
     * ignoredWarnings are not counted.
     */
    private int numErrors, numWarnings;
    
    public Compiler(File srcDir, File outDir, String version, Type type) {
	
    	// Only the first dot is removed, so "4.141" becomes 4141, which passes the range check.
    	// "0" selects the unsuffixed directory, and a non-numeric string throws
    	// NumberFormatException.
    	int ver = Integer.parseInt(version.trim().replaceFirst("\\.", ""));
    	if (ver != 0 && (ver < 4000 || ver > 4999)) {
    		throw new IllegalArgumentException("version="+version);
    	}

		this.srcDir = srcDir;
		this.outDir = outDir;
		
		this.ccscExe = new File(CCSC_DIR_PATH + (ver==0 ? "" : "_"+ver), CCSC_EXE_NAME);
		this.type = type;
		
		// Puts the new instance into the same default state that a caller can restore later.
		reset();

    }

    /**
     * Restores the defaults: the option string for the type (null when type is null), only the
     * executable's own include folders, no defines, and every Warning ignored. Any earlier setter
     * calls are discarded.
     */
    public void reset() {

    	// build options
		setOptions(
			(type == Type.PCH)
			? DEFAULT_PCH_OPTIONS
			: (type == Type.PCM)
			? DEFAULT_PCM_OPTIONS
			: null
		);

		// add include directories
		setIncludePath();
		
		// clear preprocessor symbol defines
		defines.clear();
		
		// ignore all particular warnings by default
		setIgnoredWarnings(Warning.values());
		
    }
	
	public void setOptions(String options) {
		this.options = options;
	}
	
	/**
	 * Replaces the whole list, so callers pass every extra directory in one call; the two
	 * executable folders are re-added after them each time.
	 */
	public void setIncludePath(File... includes) {
		this.includes.clear();
		this.includes.addAll(Arrays.asList(includes));
		this.includes.add(new File(ccscExe.getParent(), "devices"));
		this.includes.add(new File(ccscExe.getParent(), "drivers"));
	}

	/**
	 * A null value removes the symbol, so passing null is how a define is undone.
	 */
	public void setDefine(String key, String value) {
		if (value != null) {
			defines.put(key, value);
		} else {
			defines.remove(key);
		}
	}
	
	/**
	 * Replaces the set rather than adding to it; with no arguments, every warning is counted
	 * again.
	 */
	public void setIgnoredWarnings(Warning... warnings) {
		ignoredWarnings.clear();
		for (Warning warning : warnings) {
			ignoredWarnings.add(warning.id);
		}
	}
		
	/**
	 * main goes into the command as given and is resolved against srcDir, because the process runs
	 * there. A missing srcDir throws before anything is started.
	 */
	public Result compile(String main) throws IOException, InterruptedException {
		
		if (!srcDir.isDirectory()) {
        	throw new IllegalStateException("source directory not found: "+srcDir);
		}
        
		// Stays null until the process has exited, so an exception while starting or reading makes
		// the finally block delete the outputs rather than move them.
		Integer exitValue = null;
		
		try {

			String command = getCommand(main);
			
			log.debug("Executing: " + command);
			// Split at spaces outside double quotes, and the quotes dropped, as a Windows shell would.
			Process p = Runtime.getRuntime().exec(Arrays.stream(command.split(" (?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"))
					.map(s -> s.replace("\"", "")).toArray(String[]::new), null, srcDir);
            String line;
            boolean summary = false;
            // The process's input and error streams are closed with its output.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            		OutputStream stdin = p.getOutputStream(); InputStream stderr = p.getErrorStream()) {
	            // Standard output is read to its end only to find the summary line; reading it
	            // fully also keeps the child from stalling on a full output pipe.
	            while ((line = in.readLine()) != null) {
	            	// An interrupt kills the child, which ends the read, and the check after
	            	// waitFor then turns the interrupt into InterruptedException.
	            	if (Thread.currentThread().isInterrupted()) p.destroy();
	            	if (SUMMARY_PATTERN.matcher(line).matches()) {
	            		summary = true;
	            	}
	            }
            }
            
            p.waitFor();
            exitValue = p.exitValue();

            if (Thread.interrupted()) {
            	throw new InterruptedException();
            }
            // A missing summary line counts as a failed run even when the exit code was zero.
            if (!summary) {
            	throw new IOException("failed to detect compiler summary message.");
            }

        	// The .ferr file is written into srcDir and its extension is in the output filter, so
        	// it is moved or deleted along with the other outputs.
        	filterErrorFile();

        	return new Result(command, numErrors, numWarnings);
        	
		} finally {

	        // if the build succeeded move the output files to the output directory, otherwise delete everything
			if (exitValue != null && exitValue == 0) {
				moveOutputFiles();
			} else {
				// Also clears leftovers, so the next run does not trip the one-file-per-extension
				// check in getOutputFileMap.
				FileUtil.delete(getOutputFiles(srcDir));
			}

		}

	}

	/**
	 * Builds the whole command as one string: the quoted executable, the options, I="dir1;dir2",
	 * each define as #KEY="value", then main. For example, includes a and b with define X=1 give
	 * "exe" opts I="a;b" #X="1" main. The list always holds at least the two folders, so trimming
	 * the last character always removes a semicolon.
	 */
	private String getCommand(String main) {

		StringBuilder sb = new StringBuilder();
		sb.append(String.format("\"%s\"", ccscExe));
		sb.append(String.format(" %s", options));
		sb.append(" I=\"");
		for (File f : includes) {
			sb.append(f + ";");
		}
		sb.setLength(sb.length() - 1);	// get rid of the last semicolon
		sb.append("\"");
		for (Map.Entry<String,String> e : defines.entrySet()) {
			sb.append(String.format(" #%s=\"%s\"", e.getKey(), e.getValue()));
		}
		sb.append(String.format(" %s", main));
		return sb.toString();

	}

	private void filterErrorFile() throws IOException {

		File errFile = getOutputFile(srcDir, "err");

    	File ferrFile = FileUtil.replaceExtension(errFile, "ferr");
    	numErrors = 0;
    	numWarnings = 0;
    	int numFiltered = 0;
    	StringBuilder sb = new StringBuilder();
    	Matcher m;
    	// Lines are split on CRLF only, so a file with bare LF endings is read as a single line.
    	for (String line : FileUtil.readTextFile(errFile).split("\\r\\n")) {
    		m = ERROR_PATTERN.matcher(line);
    		if (m.matches()) {
            	numErrors++;
    		}
    		m = WARNING_PATTERN.matcher(line);
    		if (m.matches()) {
    			// Ignored warnings are neither counted nor copied, so the .ferr text and
    			// numWarnings agree.
    			if (ignoredWarnings.contains(Integer.parseInt(m.group(1)))) {
    				numFiltered++;
    				continue;
    			}
            	numWarnings++;
    		}
        	sb.append(line+"\r\n");
    	}
    	String summary = String.format("      %d Errors,  %d Warnings (filtered %d).\r\n", numErrors, numWarnings, numFiltered);
    	// replaceFirst swaps the text of the final line, expected to be the compiler's own
    	// summary, for the recomputed counts.
    	FileUtil.writeTextFile(ferrFile, sb.toString().replaceFirst("[^\\n]+$", summary));
    	
	}
	
	/**
	 * Every output file must move; the first failed rename throws and leaves the remaining files
	 * in srcDir.
	 */
	private void moveOutputFiles() throws IOException {
		for (File f : getOutputFileMap(srcDir).values()) {
			if (!f.renameTo(new File(outDir, f.getName()))) {
				throw new IOException("failed to rename "+f+" to "+ new File(outDir, f.getName()));
			}
		}
	}

	/**
	 * Returns an empty array when dir cannot be listed, so callers need not check for null.
	 */
	public static File[] getOutputFiles(File dir) {
		File[] files = dir.listFiles(new RegexpFileFilter(".*\\.(cof|err|esym|hex|lst|sta|sym|tre|ferr)"));
		return (files != null ? files : new File[0]);
	}
	
	/**
	 * The lookup uses the lower-cased extension and returns null when no file has it.
	 */
	public static File getOutputFile(File dir, String ext) {
		return getOutputFileMap(dir).get(ext.toLowerCase());
	}
	
	/**
	 * Keys are lower-cased extensions. Two files with the same extension, such as leftovers from
	 * an earlier build, throw instead of one silently hiding the other. A path that is not a
	 * directory gives an empty map.
	 */
	private static Map<String,File> getOutputFileMap(File dir) {
		
		Map<String, File> files = StaticFactory.newHashMap();
		
		if (dir.isDirectory()) {
			for (File f : getOutputFiles(dir)) {
				String ext = FileUtil.fileExtension(f).toLowerCase();
				if (files.put(ext, f) != null) {
					throw new RuntimeException("multiple ."+ext+" files found");
				}
			}
		}
		
		return files;
		
	}
	
	/**
	 * Takes the first header match in dir's .lst file and the first processor match in its .sym
	 * file. A missing match, a bad timestamp or an unknown device name each become an IOException.
	 */
	public static Metadata getMetadata(File dir) throws IOException {

		Collection<Matcher> found = FileUtil.searchTextFile(getOutputFile(dir, "lst"), LIST_HEADER_PATTERN).values();
		if (found.isEmpty()) {
			throw new IOException("failed to parse header line in .lst file");
		}
    	Matcher m = found.iterator().next();
    	String compilerVersion = m.group(1);
    	long buildTimestamp;
    	try {
    		// The timestamp is parsed in the default time zone, with the English month abbreviations
    		// that the compiler writes.
    		buildTimestamp = new SimpleDateFormat("dd-MMM-yy HH:mm", Locale.ENGLISH).parse(m.group(2)).getTime();
    	} catch (ParseException ex) {
			throw new IOException("failed to parse header line in .lst file");
    	}
    	
    	found = FileUtil.searchTextFile(getOutputFile(dir, "sym"), DEVICE_TYPE_PATTERN).values();
		if (found.isEmpty()) {
			throw new IOException("failed to identify processor line in .sym file");
		}
    	m = found.iterator().next();
    	PICDeviceType picDeviceType;
    	try {
    		// Because of the upper-casing, the name only has to equal a PICDeviceType constant
    		// apart from case.
    		picDeviceType = PICDeviceType.valueOf(m.group(1).toUpperCase());
    	} catch (IllegalArgumentException ex) {
			throw new IOException("unsupported PIC device type in .sym file: "+ m.group(1));
    	}
    	
    	return new Metadata(compilerVersion, picDeviceType, buildTimestamp);
	    
	}
	
	/**
	 * Immutable outcome of one compile: the exact command that was run and the filtered counts.
	 */
	public static class Result {
		
		public final String command;
		public final int numErrors;
		public final int numWarnings;
		
		public Result(String command, int numErrors, int numWarnings) {
			this.command = command;
			this.numErrors = numErrors;
			this.numWarnings = numWarnings;
		}
		
	}
	
	/**
	 * Values read back from a build's listing and symbol files; only getMetadata creates one.
	 */
	public static class Metadata {
		
		public final String compilerVersion;
		public final PICDeviceType picDeviceType;
		public final long buildTimestamp;
		
		private Metadata(String compilerVersion, PICDeviceType picDeviceType, long buildTimestamp) {
			this.compilerVersion = compilerVersion;
			this.picDeviceType = picDeviceType;
			this.buildTimestamp = buildTimestamp;
		}
		
	}

}
