/*
 * Stand-in for the debugger IDE, a host program that can't run here. It answers only what its
 * caller set: projects mapped to folders, whether it is connected, and its CPUs.
 */
package com.ti.dvt.ideadapter.standin;

import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDECPU;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class StandInIDE extends IDE {
	private boolean m_bConnected = false;
	private HashMap<String, File> m_mapProject = new HashMap<String, File>();
	private ArrayList<StandInCPU> m_aCPU = new ArrayList<StandInCPU>();

	public boolean isConnected() {
		return m_bConnected;
	}

	public void setConnected(boolean bConnected) {
		m_bConnected = bConnected;
	}

	/**
	 * Map a project name to the folder that holds its files
	 */
	public void setProject(String sProjectName, File folder) {
		m_mapProject.put(sProjectName, folder);
	}

	public String getProjectFile(String sProjectName, String sFileName) {
		File folder = m_mapProject.get(sProjectName);
		if (folder == null)
			return null;
		File file = new File(folder, sFileName);
		return file.isFile() ? file.getPath() : null;
	}

	public IDECPU[] getCPUList() {
		return m_aCPU.toArray(new IDECPU[m_aCPU.size()]);
	}

	public StandInCPU addCPU(String sName) {
		StandInCPU cpu = new StandInCPU(this, sName);
		m_aCPU.add(cpu);
		return cpu;
	}

	public void removeCPU(String sName) {
		for (int i = 0; i < m_aCPU.size(); i++) {
			if (m_aCPU.get(i).toString().equals(sName))
				m_aCPU.remove(i--);
		}
	}

	/**
	 * Raise an IDE event, as the real IDE would
	 */
	public void raiseEvent(int eventId, String data) {
		fireEvent(eventId, data);
	}
}
