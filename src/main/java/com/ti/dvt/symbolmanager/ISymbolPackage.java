package com.ti.dvt.symbolmanager;

import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDECPU;

import java.util.EventListener;

import org.w3c.dom.Element;

/**
 * The ISymbolPackage interface supports a collection of Symbol Files.
 * It listens to the IDE and CPU so the package can follow debugger events when synced with the
 * IDE.
 */
public interface ISymbolPackage extends IDE.IIDEEventListener,
		IDECPU.IIDECPUEventListener  {
	public String toString();

	public ISymbolManager getSymbolManager();

	public boolean getSyncWithIDE();

	public void setSyncWithIDE(boolean syncWithIDE);

	public IDECPU getIDECPU();

	public boolean isGenFunction();

	public void setGenFunction(boolean isGenFunction);

	public Element getUserFunctionsNode();

	public void setFunctionsNode(Element functionsNode);

	/**
	 * Both overloads return the loaded file; the second applies separate code and data offsets to
	 * its addresses.
	 */
	public ISymbolFile loadSymbols(ISymbolFile sourceSymbolFile);

	public ISymbolFile loadSymbols(String symbolFileName, long codeOffset,
			long dataOffset);

	public ISymbolFile[] getSymbolFiles();

	public int getNumberSymbols();

	public void removeAllSymbolFiles();

	public void removeSymbolFile(ISymbolFile symbolFile);

	public ISymbol getSymbolByIndex(int symbolIndex);

	/**
	 * Gives global symbols no priority over local ones at the same address.
	 */
	public ISymbol getBestSymbolByAddress(long address, boolean exactMatch);

	/**
	 * Get the best symbol given an address, this function assumes no offset
	 */
	public ISymbol getBestSymbolByAddress(long address, boolean exactMatch, boolean globalPriority);

	/**
	 * Return all symbols having the same address
	 */
	public ISymbol[] getSymbolByAddress(long address, boolean exactMatch);

	/**
	 * @param name
	 *            Exact match case sensitive
	 */
	public ISymbol getSymbolByName(String name);

	public ISymbol getFunctionSymbolByAddress(long address, long loadAddress,
			boolean exactMatch);

	/**
	 * @param name
	 *            Exact match case sensitive
	 */
	public ISymbol getFunctionSymbolByName(String name);

	public String getSectionNameByAddress(long address, boolean exactMatch);

	public String getSectionNameByAddress(long address, long loadAddress,
			boolean exactMatch);

	/**
	 * Both forms write into the caller's buffer and return how many bytes were read.
	 */
	public long getSectionDataByAddress(long srcAddr, byte[] trgBuffer);

	public long getSectionDataByAddress(long srcAddr, long loadAddress,
			byte[] trgBuffer);

	public String getSectionStringDataByAddress(long srcAddr);

	public String getSectionStringDataByAddress(long srcAddr,
			long loadAddress);

	public int getNumSections();

	public String getSectionName(int secIndex);

	public long getSectionAddress(int secIndex);

	public long getSectionLoadAddress(int secIndex);

	public long getSectionLength(int secIndex);

	public boolean isCodeSection(int secIndex);

	public boolean isDataSection(int secIndex);

	/**
	 * Add an event listener
	 */
	public void addEventListener(ISymbolPackageEventListener listener);

	/**
	 * Remove an event listener
	 */
	public void removeEventListener(ISymbolPackageEventListener listener);

	/**
	 * Event listener interface
	 */
	public interface ISymbolPackageEventListener extends EventListener {
		/**
		 * IDE_CPU_DISCONNECTED tells listeners the package's CPU went away, so its symbols may no
		 * longer apply.
		 */
		public static final int SYMBOLS_CHANGED = 0;
		public static final int IDE_CPU_DISCONNECTED = 1;

		/**
		 * Called when there is a Symbol package event
		 */
		public void onSymbolPackageEvent(int eventId, ISymbolPackage pkg);
	}
}
