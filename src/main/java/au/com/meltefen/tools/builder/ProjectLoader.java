package au.com.meltefen.tools.builder;

import au.com.meltefen.util.FileUtil;
import au.com.meltefen.util.RegexpFileFilter;
import au.com.meltefen.util.StaticFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;

/** Loads the TempTrack projects listed in a projects file. */
public class ProjectLoader {
    
    /** Project file filter */
    private static FilenameFilter projectFileFilter
            = new RegexpFileFilter("TT[0-9]+-[A-Z0-9]+ Project.txt");
    
    /** List of project folders */
    private final File projectsFile;
    
    /** Construct a project loader. */
    public ProjectLoader(File projectsFile) {
        this.projectsFile = projectsFile;
    }
    
    /**
     * Each non-blank line of the projects file that does not start with '#' names a project
     * folder. Relative names are resolved against the working directory. Each folder must hold
     * exactly one file matching the project file pattern. Zero or several matches, or an
     * unreadable folder, abort the whole load.
     */
    public List<Project> load() throws IOException {

        // Results
        List<Project> projects = StaticFactory.newArrayList();
        
        // Parse the projects file and create a project for each entry
        for (String dirName:FileUtil.readTextFile(projectsFile).split("[\\r\\n]+")) {
            
            // Trim
            dirName = dirName.trim();
            
            // Ignore zero length names and comments
            if (dirName.length() > 0 && !dirName.startsWith("#")) {
                
                // Current directory
                File dir = new File(dirName).getCanonicalFile();
    
                // Find the project file
                File[] files = dir.listFiles(projectFileFilter);
                if ((files != null) && (files.length == 1)) {
    
                    // Create the project
                    try {
                        projects.add(load(files[0]));
                    }
                    catch (IOException ex) {
                        throw new IOException("Failed to load project: " + dir, ex);
                    }
                }
                else 
                    throw new IOException("Failed to identify project: " + dir);
            }
        }
        
        // Return the projects
        return projects;
    }
    
    
    
    private Project load(File projectFile) throws IOException {
        
        // Properties
        String config = FileUtil.readTextFile(projectFile);
        // Doubles every backslash so that Properties.load keeps Windows paths literally instead of
        // treating the backslashes as escapes.
        config = config.replaceAll("\\\\", "\\\\\\\\");
        Properties p = new Properties();
        p.load(new StringReader(config));
        
        // Project code
        String code = FileUtil.baseName(projectFile);
        // The code is the part of the file name before the first space. The filter pattern
        // guarantees that a space is present, so "TT12-AB Project.txt" gives "TT12-AB".
        code = code.substring(0, code.indexOf(" "));
        
        // Create the project
        try {
            // Any validation or reflection failure is wrapped so that callers only handle
            // IOException.
            return new Project(projectFile.getParentFile(), code, p);
        }
        catch (Exception ex) {
            throw new IOException(ex);
        }
    }

}
