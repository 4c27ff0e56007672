/*
 * Callback that receives the ProgressUpdate values a running task reports.
 */
package au.com.meltefen.util.swing;

public interface ProgressListener {
	void update(ProgressUpdate value);
}
