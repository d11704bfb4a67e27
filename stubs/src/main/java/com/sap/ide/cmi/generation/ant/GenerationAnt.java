/*
 * Plain stand-in for the model generator that the cmgen tasks load by name (see README.md,
 * "stubs/"): it only reads and logs its options, see GenerationAntStandIn.
 */
package com.sap.ide.cmi.generation.ant;

import com.sap.ide.generation.standin.GenerationAntStandIn;

public class GenerationAnt extends GenerationAntStandIn {

	public static final String COMMAND_PARAMETER_ARCHIVE_NAME = "-archivename"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_VENDOR = "-vendor"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_DC_NAME = "-dcname"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_MODEL = "-model"; //$NON-NLS-1$

	public static void main(String[] aArguments) throws Exception {
		run(GenerationAnt.class, aArguments);
	}
}
