package com.ti.dvt.ideadapter;

import java.util.ArrayList;
import java.util.EventListener;

/**
 * The IDE class is the adapter's view of the debugger IDE. An IDE's adapter extends it and tells
 * its listeners of IDE events through fireEvent.
 */
public abstract class IDE {
	/**
	 * Kept in the order added. The same listener added twice is called twice.
	 */
	private ArrayList<IIDEEventListener> m_eventListeners = new ArrayList<IIDEEventListener>();

	public abstract boolean isConnected();

	public abstract IDECPU[] getCPUList();

	/**
	 * Get the path of a file in the named project, or null when the project has no such file
	 */
	public abstract String getProjectFile(String projectName, String fileName);

	/**
	 * Add an event listener
	 */
	public void addEventListener(IIDEEventListener listener) {
		// Nulls are ignored, so fireEvent never meets one.
		if (listener == null)
			return;
		m_eventListeners.add(listener);
	}

	/**
	 * Remove an event listener
	 */
	public void removeEventListener(IIDEEventListener listener) {
		// ArrayList.remove drops only the first occurrence.
		m_eventListeners.remove(listener);
	}

	/**
	 * Fires over a copy of the listener list, so a listener may remove itself, or another, while
	 * the event is fired without any listener being skipped.
	 */
	protected void fireEvent(int eventId, String data) {
		// A listener added while firing is not called for this event.
		for (IIDEEventListener listener : new ArrayList<IIDEEventListener>(m_eventListeners))
			listener.onIDEEvent(eventId, data);
	}

	/**
	 * Event listener interface
	 */
	public interface IIDEEventListener extends EventListener {
		/**
		 * Called when there is an IDE event; ids 0 and 2 ask for a resync, ids 1 and 7 say the CPU
		 * named by data is gone.
		 */
		public void onIDEEvent(int eventId, String data);
	}
}
