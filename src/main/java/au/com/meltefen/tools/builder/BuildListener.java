/*
 * Declares a single callback method that receives a text message.
 */
package au.com.meltefen.tools.builder;

public interface BuildListener {

	public void message(String message);

}
