/*
 * Stand-in for a CPU of the debugger IDE, a host program that can't run here. Its symbol file list
 * is what its caller set.
 */
package com.ti.dvt.ideadapter.standin;

import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ideadapter.IDESymbolFile;

public class StandInCPU extends IDECPU {
	private IDE m_ide;
	private String m_sName;
	private IDESymbolFile[] m_aSymbolFile = new IDESymbolFile[0];

	public StandInCPU(IDE ide, String sName) {
		m_ide = ide;
		m_sName = sName;
	}

	public IDE getIDE() {
		return m_ide;
	}

	public IDESymbolFile[] getSymbolFileList() {
		return m_aSymbolFile;
	}

	public void setSymbolFileList(IDESymbolFile... aSymbolFile) {
		m_aSymbolFile = aSymbolFile;
	}

	/**
	 * Raise a CPU event, as the real IDE would
	 */
	public void raiseEvent(int eventId) {
		fireEvent(eventId);
	}

	public String toString() {
		return m_sName;
	}
}
