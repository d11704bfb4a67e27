/*
 * Plain stand-in for the dictionary generator that the ddgen tasks load by name (see README.md,
 * "stubs/"): it only reads and logs its options, see GenerationAntStandIn.
 */
package com.sap.dictionary.generation.ant;

import com.sap.ide.generation.standin.GenerationAntStandIn;

public class GenerationAnt extends GenerationAntStandIn {

	public static final String COMMAND_PARAMETER_SIMPLE_TYPE = "-simpletype"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_STRUCTURE = "-structure"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_DB_TABLE = "-dbtable"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_DB_VIEW = "-dbview"; //$NON-NLS-1$

	public static void main(String[] aArguments) throws Exception {
		run(GenerationAnt.class, aArguments);
	}
}
