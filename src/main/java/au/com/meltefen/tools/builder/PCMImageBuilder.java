package au.com.meltefen.tools.builder;

import au.com.meltefen.model.SerialNumber;
import au.com.meltefen.util.Version;

import java.io.IOException;

/**
 * Builds the images of a modular PCM project: one image for each module, with the device type of
 * that module's release target. PCM products have no upgrade file and no tester.
 */
public class PCMImageBuilder extends AbstractImageBuilder {

	public PCMImageBuilder(Project project) {
		super(project);
	}

	@Override
	protected Target getImageTarget(Module module) {
		// Each module's delta is taken from its own release image.
		return project.getReleaseTarget(module);
	}

	@Override
	public void buildProduct() throws BuildException, IOException {
		for (Target t: project.getTargets()) {
			// Debug and uncompiled targets are skipped; each image holds one target's compiled
			// file only.
			if (!t.isDebug() && t.isCompiled()) buildImage(getDeviceType(t), t.getImageFile(), getCompiledHex(t));
		}
	}

	@Override
	public void buildUpgrade() {
		throw new UnsupportedOperationException("PCM products have no upgrade");
	}

	@Override
	public void buildTester(SerialNumber serialNumber, Version hardwareVersion) {
		throw new UnsupportedOperationException("PCM products have no tester");
	}

}
