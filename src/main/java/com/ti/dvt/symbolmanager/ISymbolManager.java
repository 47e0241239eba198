package com.ti.dvt.symbolmanager;

import com.ti.dvt.ideadapter.IDECPU;

import java.util.EventListener;

/**
 * The ISymbolManager interface supports a collection of Symbol Packages.
 * It extends the package listener so a manager can react to changes in the packages it holds.
 */
public interface ISymbolManager extends ISymbolPackage.ISymbolPackageEventListener
{
	public String toString();
	public boolean getSyncWithIDE();
	public void setSyncWithIDE(boolean syncWithIDE);

	public ISymbolPackage[] getSymbolPackages();

	/**
	 * Lookups take file names plus the CPU they belong to; the overload with offsets pairs
	 * codeOffsets and dataOffsets with symbolFileNames by index.
	 */
	public ISymbolPackage getSymbolPackage(String[] symbolFileNames, IDECPU ideCPU);

	public ISymbolPackage getSymbolPackage(String[] symbolFileNames, long[] codeOffsets, long[] dataOffsets, IDECPU ideCPU);

	public ISymbolFile[] getSymbolFiles();

	public ISymbolFile[] getSymbolFiles(String[] symbolFileNames, IDECPU ideCPU);

	/**
	 * Add an event listener
	 */
	public void addEventListener(ISymbolManagerEventListener listener);

	/**
	 * Remove an event listener
	 */
	public void removeEventListener(ISymbolManagerEventListener listener);

	/**
	 * Event listener interface
	 */
	public interface ISymbolManagerEventListener extends EventListener
	{
		/**
		 * The only event id defined here; it shares the value 0 with the package SYMBOLS_CHANGED
		 * id.
		 */
		public static final int SYMBOLS_CHANGED = 0;

		/**
		 * Called when there is a Symbol Manager event
		 */
		public void onSymbolManagerEvent(int eventId);
	}
}
