package com.ti.dvt.ideadapter;

import java.util.ArrayList;
import java.util.EventListener;

/**
 * The IDECPU class is the adapter's view of one CPU of the debugger IDE and of the symbol files
 * loaded on it.
 */
public abstract class IDECPU {
	/**
	 * Kept in the order added. Duplicates are called once per add.
	 */
	private ArrayList<IIDECPUEventListener> m_eventListeners = new ArrayList<IIDECPUEventListener>();

	public abstract IDE getIDE();

	public abstract IDESymbolFile[] getSymbolFileList();

	/**
	 * The CPU's name, which also keys its symbol package
	 */
	public abstract String toString();

	/**
	 * Add an event listener
	 */
	public void addEventListener(IIDECPUEventListener listener) {
		// Nulls are ignored, so fireEvent never meets one.
		if (listener == null)
			return;
		m_eventListeners.add(listener);
	}

	/**
	 * Remove an event listener
	 */
	public void removeEventListener(IIDECPUEventListener listener) {
		// ArrayList.remove drops only the first occurrence.
		m_eventListeners.remove(listener);
	}

	/**
	 * Fires over a copy of the listener list, as IDE.fireEvent does.
	 */
	protected void fireEvent(int eventId) {
		// A listener added while firing is not called for this event.
		for (IIDECPUEventListener listener : new ArrayList<IIDECPUEventListener>(m_eventListeners))
			listener.onIDECPUEvent(eventId);
	}

	/**
	 * Event listener interface
	 */
	public interface IIDECPUEventListener extends EventListener {
		/**
		 * Called when there is a CPU event; id 0 asks for a resync, id 1 to clear and reload.
		 */
		public void onIDECPUEvent(int eventId);
	}
}
