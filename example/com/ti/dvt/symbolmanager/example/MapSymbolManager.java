package com.ti.dvt.symbolmanager.example;

import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.symbolmanager.AbstractSymbolManager;
import com.ti.dvt.symbolmanager.ISymbolManager;
import com.ti.dvt.symbolmanager.ISymbolManagerList;
import com.ti.dvt.symbolmanager.ISymbolPackage;

/**
 * A symbol manager whose packages read symbol maps; it is also its own symbol manager list.
 */
public class MapSymbolManager extends AbstractSymbolManager implements ISymbolManagerList
{
	/**
	 * Called for each new package. Example.java passes file names with a null CPU, or a CPU with
	 * null names.
	 */
	protected ISymbolPackage createSymbolPackage(String[] aFileNames, IDECPU cpu) {
		return new MapSymbolPackage(this, aFileNames, cpu);
	}

	/**
	 * A list holding only this manager, so the manager can be passed straight to
	 * SymbolManager.setSymbolManagerList.
	 */
	public ISymbolManager[] getSymbolManagerList() {
		return new ISymbolManager[] { this };
	}
}
