package com.ti.dvt.ideadapter;

/**
 * A symbol file that the IDE has loaded on a CPU, with its code and data offsets.
 */
public class IDESymbolFile {
	/**
	 * Fixed at construction. MapSymbolFile adds the code offset to code sections, states and
	 * lines, and the data offset to data sections.
	 */
	private String m_sFileName;
	private long m_nCodeOffset;
	private long m_nDataOffset;

	public IDESymbolFile(String sFileName, long nCodeOffset, long nDataOffset) {
		m_sFileName = sFileName;
		m_nCodeOffset = nCodeOffset;
		m_nDataOffset = nDataOffset;
	}

	public String getFileName() {
		return m_sFileName;
	}

	public long getCodeOffset() {
		return m_nCodeOffset;
	}

	public long getDataOffset() {
		return m_nDataOffset;
	}
}
