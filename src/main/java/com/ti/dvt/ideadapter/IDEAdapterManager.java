package com.ti.dvt.ideadapter;

/**
 * Holds the current IDE. The IDE's adapter registers itself with setCurrentIDE; null means no IDE.
 */
public final class IDEAdapterManager {
	/**
	 * One for the whole JVM, which is why tests set it back to null afterwards.
	 */
	private static IDE s_currentIDE = null;

	public static IDE getCurrentIDE() {
		return s_currentIDE;
	}

	public static void setCurrentIDE(IDE ide) {
		s_currentIDE = ide;
	}
}
