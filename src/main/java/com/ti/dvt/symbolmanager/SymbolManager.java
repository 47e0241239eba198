package com.ti.dvt.symbolmanager;

import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;

/**
 * The SymbolManager class supports a collection of symbol managers.
 * 
 * getSM().getSymbolManagerList() will return an array of available
 * ISymbolManager objects
 */
public final class SymbolManager {
	/**
	 * Prefix of a search path that names a project.
	 */
	public static final String PROJECT_PATH = "Project:";

	private ISymbolManagerList m_symbolManagerList = null;
	private ISymbolManager[] m_aSymbolManager = null;
	private ISymbolManager m_currentSymbolManager = null;

	/**
	 * Holder class: the singleton is built on first call to getSM, with the class loader making
	 * creation thread safe.
	 */
	private static class Nested {
		static final SymbolManager m_symbolManager = new SymbolManager();
	}

	/**
	 * Get the Symbol Manager
	 */
	public static SymbolManager getSM() {
		return Nested.m_symbolManager;
	}

	/**
	 * Fires CREATED to listeners already registered; since construction happens lazily, listeners
	 * added earlier than getSM see it.
	 */
	public SymbolManager() {
		fireEvent(SymbolManagerEventListener.CREATED);
	}

	protected void finalize() throws Throwable {
		super.finalize();
		fireEvent(SymbolManagerEventListener.DESTROYED);
		m_currentSymbolManager = null;
		m_aSymbolManager = null;
		m_symbolManagerList = null;
	}

	/**
	 * Set the symbol manager list once; the first symbol manager becomes
	 * current if none is set yet.
	 */
	public static void setSymbolManagerList(ISymbolManagerList symbolManagers) {
		// Only the first list is accepted; later calls are ignored, even when they pass a
		// different list.
		if (getSM().m_symbolManagerList == null) {
			getSM().m_symbolManagerList = symbolManagers;
			getSM().m_aSymbolManager = symbolManagers
					.getSymbolManagerList();
			if (getSM().getSymbolManagerList() != null) {
				// Keeps a current manager set before the list arrived; otherwise index 0 becomes
				// current, if the array has one.
				if (get() == null && getSM().getSymbolManagerList().length > 0) {
					set(getSM().getSymbolManagerList()[0]);
				}
			}
		}
	}

	/**
	 * Get a list of all the symbol managers
	 */
	public ISymbolManager[] getSymbolManagerList() {
		return m_aSymbolManager;
	}

	/**
	 * Get the current Symbol Manager
	 */
	public static ISymbolManager get() {
		if (getSM().m_currentSymbolManager != null)
			return getSM().m_currentSymbolManager;

		return null;
	}

	/**
	 * Set the current SymbolManager
	 */
	public static void set(ISymbolManager manager) {
		// Fires SYMBOLMANAGER_CHANGE even when the same manager or null is set again.
		getSM().m_currentSymbolManager = manager;

		fireEvent(SymbolManagerEventListener.SYMBOLMANAGER_CHANGE);
	}

	/**
	 * Event listener interface
	 */
	public interface SymbolManagerEventListener extends EventListener {
		public static final int CREATED = 0;
		public static final int DESTROYED = 1;
		public static final int SYMBOLMANAGER_CHANGE = 2;

		/**
		 * Called when there is a Symbol Manager event
		 */
		public void onSymbolManagerEvent(int eventId);
	}

	static private ArrayList<SymbolManagerEventListener> s_eventListeners = new ArrayList<SymbolManagerEventListener>();

	/**
	 * Add an event listener
	 */
	static public void addEventListener(SymbolManagerEventListener listener) {
		// Null listeners are dropped, but duplicates are not, so a listener added twice is called
		// twice.
		if (listener == null)
			return;

		s_eventListeners.add(listener);
	}

	/**
	 * Remove an event listener
	 */
	static public void removeEventListener(SymbolManagerEventListener listener) {
		s_eventListeners.remove(listener);
	}

	static protected void fireEvent(int eventId) {
		// Iterates by index over a shared list with no locking; listeners added during dispatch
		// are reached in the same pass.
		for (int i = 0; i < s_eventListeners.size(); i++) {
			s_eventListeners.get(i).onSymbolManagerEvent(eventId);
		}
	}

	/**
	 * Collects every matching path into fullPaths: an existing absolute file wins and returns at
	 * once; otherwise each search path is tried in order.
	 */
	public static void resolvePathName(String fileName,
			ArrayList<String> fullPaths, String[] searchPaths) {
		File tmpFile;
		boolean searchSubDirs = true;

		tmpFile = new File(fileName);
		try {
			if (tmpFile.isFile() == true && tmpFile.exists() == true
					&& tmpFile.isAbsolute() == true) {
				fullPaths.add(tmpFile.getCanonicalPath());
				return;
			}
		} catch (IOException e) {
		}

		if (searchPaths == null) {
			return;
		}
		// Only the bare file name is searched for, so "dir/a.out" looks for "a.out".
		tmpFile = new File(fileName); // used to strip entire path to file name
										// alone

		fileName = tmpFile.getName(); // strip so only filename.
		for (int i = 0; i < searchPaths.length; i++) {
			int projectndx;
			projectndx = searchPaths[i].indexOf(PROJECT_PATH);
			// "Project:demo" asks the current IDE for the file inside project demo; nothing is
			// added when no IDE is active.
			if (projectndx >= 0) {
				// look the file up in the named project
				IDE supportIDE;
				supportIDE = IDEAdapterManager.getCurrentIDE();
				if (supportIDE != null) {
					String pPath = supportIDE.getProjectFile(
							searchPaths[i].substring(projectndx + PROJECT_PATH.length()), fileName);
					if (pPath != null) {
						tmpFile = new File(pPath);
						try {
							if (tmpFile.isFile() == true
									&& tmpFile.exists() == true) {
								fullPaths.add(tmpFile.getCanonicalPath());
							}
						} catch (IOException e) {
						}
					}
				}
			} else {
				// search for file within this absolute dir
				File tmpFilePath;
				tmpFilePath = new File(searchPaths[i]);
				// Relative or missing directories in searchPaths are skipped silently.
				if (tmpFilePath.isAbsolute() == true
						&& tmpFilePath.isDirectory() == true) {
					getFullPath(tmpFilePath, fileName, searchSubDirs,
							fullPaths);
				}
			}
		}
	}

	/**
	 * Recursively walks dirPath depth first, adding each file named fileName that is found.
	 */
	protected static void getFullPath(File dirPath, String fileName,
			boolean subDirs, ArrayList<String> fullPaths) {
		File tmpFile;
		File[] nextDirs;

		tmpFile = new File(dirPath, fileName);
		try {
			if (tmpFile.isFile() == true && tmpFile.exists() == true) {
				// every match is collected, not just the first one
				fullPaths.add(tmpFile.getCanonicalPath());
			}
		} catch (IOException e) {
		}

		if (subDirs == false)
			return;

		nextDirs = dirPath.listFiles();
		// listFiles returns null for unreadable directories, which ends that branch.
		if (nextDirs == null)
			return;
		for (int i = 0; i < nextDirs.length; i++) {
			if (nextDirs[i].isDirectory() == true) {
				// a link back to this folder or one above it would walk the same folders again
				try {
					if (dirPath.getCanonicalFile().toPath().startsWith(nextDirs[i].getCanonicalFile().toPath()))
						continue;
				} catch (IOException e) {
				}
				getFullPath(nextDirs[i], fileName, subDirs, fullPaths);
			}
		}
		return;
	}
}
