package com.ti.dvt.symbolmanager;

/**
 * The ISymbolFile interface supports information for an entire symbol file.
 */
public interface ISymbolFile
{
	/**
	 * Element and attribute names read from the user functions node, each function carrying a name
	 * and a start and end address.
	 */
	public static final String USER_FUNCTIONS = "userFunctions";
	public static final String USER_FUNCTION_NAME = "name";
	public static final String USER_START_ADDRESS = "startAddress";
	public static final String USER_END_ADDRESS = "endAddress";

	public String toString();
	/**
	 * Get the symbol package
	 */
	public ISymbolPackage getSymbolPackage();

	/**
	 * Get the symbol file name
	 */
	public String getSymbolFileName();

	public long lastModified();

	public long getCodeOffset();
	public long getDataOffset();
	public boolean isBigEndian();
	public int getNumStateRange();
	/**
	 * Fills three parallel caller-supplied arrays, each needing at least getNumStateRange entries;
	 * index i of each describes the same range.
	 */
	public void getStateRange(long[] rangeStarts, long[] rangeEnds, int[] rangeStates);
	public int getStateSizeAtAddr(long address);

	public int getNumberSymbols();
	//symbolic information
	public ISymbol getSymbolByIndex(int symbolIndex);
	public ISymbol getBestSymbolByAddress(long address, boolean exactMatch);
	/**
	 * Get the best symbol given an address, this function assumes no offset
	 */
	public ISymbol getBestSymbolByAddress(long address, boolean exactMatch, boolean globalPriority);
	public ISymbol[] getSymbolByAddress(long address, boolean exactMatch);
	public ISymbol getSymbolByName(String name);
	public ISymbol getFunctionSymbolByAddress(long address, long loadAddress, boolean exactMatch);
	public ISymbol getFunctionSymbolByName(String name);

	/**
	 * Gets the address to use for a lookup: the link time address if defined, otherwise the run
	 * time address.
	 */
	public long getAddress(long address, long loadAddress);

	public String getSectionNameByAddress(long address, boolean exactMatch);
	public String getSectionNameByAddress(long address, long loadAddress, boolean exactMatch);
	//get data of section file based on memory address who loaded this section.
	public long getSectionDataByAddress(long srcAddr, byte[] trgBuffer);
	/**
	 * Copies the section bytes at srcAddr, or at loadAddress when srcAddr is undefined, into
	 * trgBuffer and returns how many were copied.
	 */
	public long getSectionDataByAddress(long srcAddr, long loadAddress, byte[] trgBuffer);

	public String getSectionStringDataByAddress(long srcAddr);
	public String getSectionStringDataByAddress(long srcAddr, long loadAddress);

	//section information
	public int getNumSections();
	public String getSectionName(int secIndex);
	public long getSectionAddress(int secIndex);
	public long getSectionLoadAddress(int secIndex);
	public long getSectionLength(int secIndex);
	public boolean isCodeSection(int secIndex);
	public boolean isDataSection(int secIndex);
}
