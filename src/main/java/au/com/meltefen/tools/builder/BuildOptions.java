/*
 * Holds the compiler type chosen for a build; the constructor rejects null, so getCompilerType
 * never returns null.
 */
package au.com.meltefen.tools.builder;

public class BuildOptions {

	private final Compiler.Type compilerType;

	public BuildOptions(Compiler.Type compilerType) {
		if (compilerType == null) throw new NullPointerException("compilerType");
		this.compilerType = compilerType;
	}

	public Compiler.Type getCompilerType() {return compilerType;}

}
