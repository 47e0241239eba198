/*
 * Holds the cached attributes of one symbol read from a symbol file. Subclasses fill these
 * attributes through the protected setters, and callers read them through the getters. The end
 * address is the one value that can be derived on demand: getEndAddress and getNumLocationRanges
 * reach getLexicalScopes, which either reports the set start and end or, for names starting with
 * "unknown_0x", parses the end from the name and stores it. Line information is kept as an array
 * and searched by address.
 */
package com.ti.dvt.symbolmanager;

/**
 * Abstract class for on-demand symbol retrieval.  Implements cacheable attributes
 * such as name, address, size, scope...
 *
 */
public abstract class AbstractSymbol implements ISymbol
{
	private ISymbolFile m_symbolFile;

	private String m_symbolName = null;
	private String m_symbolFullSignature = null;
	/**
	 * Starts at 0, so a subclass must set -1 itself for getLexicalScopes and getNumLocationRanges
	 * to treat the start as unknown.
	 */
	private long m_absoluteValue;
	private boolean m_bGlobal = false;
	private boolean m_bFunction = false;
	private int m_bitSize = 0;
	private boolean m_bLibrary = false;

	/**
	 * -1 means not yet known, which makes getEndAddress try to derive it.
	 */
	private long m_endAddress = -1;
	private boolean m_bInlined = false;
	private boolean m_bTrampoline = false;
	protected ISymbol.FunctionLineInfo[] m_aFunctionLineInfo;

	/**
	 * Constructor for AbstractSymbol.
	 */
	public AbstractSymbol(ISymbolFile symbolFile)
	{
		m_symbolFile = symbolFile;
	}

	@Override
	protected void finalize() throws Throwable
	{
		dispose();

		super.finalize();
	}

	public void dispose()
	{
		m_symbolFile = null;
		m_aFunctionLineInfo = null;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return getSymbolName();
	}

	public ISymbolFile getSymbolFile()
	{
		return m_symbolFile;
	}

	public String getSymbolName()
	{
		return m_symbolName;
	}

	protected void setSymbolName(String symbolName)
	{
		m_symbolName = symbolName;
	}

	public String getFullSignature()
	{
		return m_symbolFullSignature;
	}

	protected void setFullSignature(String symbolFullSignature)
	{
		m_symbolFullSignature = symbolFullSignature;
	}

	public long getAbsoluteValue()
	{
		return m_absoluteValue;
	}

	protected void setAbsoluteValue(long absoluteValue)
	{
		m_absoluteValue = absoluteValue;
	}

	public int getBitSize()
	{
		return m_bitSize;
	}

	protected void setBitSize(int bitSize)
	{
		m_bitSize = bitSize;
	}

	public boolean isGlobal()
	{
		return m_bGlobal;
	}

	protected void setGlobal(boolean bGlobal)
	{
		m_bGlobal = bGlobal;
	}

	public boolean isFunction()
	{
		return m_bFunction;
	}

	protected void setFunction(boolean bFunction)
	{
		m_bFunction = bFunction;
	}

	public boolean isLibrary()
	{
		return m_bLibrary;
	}

	protected void setLibrary(boolean bLibrary)
	{
		m_bLibrary = bLibrary;
	}

	public boolean isInlined()
	{
		return m_bInlined;
	}

	protected void setInlined(boolean bInlined)
	{
		m_bInlined = bInlined;
	}

	public boolean isTrampoline()
	{
		return m_bTrampoline;
	}

	protected void setTrampoline(boolean bTrampoline)
	{
		m_bTrampoline = bTrampoline;
	}

	public long getEndAddress()
	{
		if(m_endAddress == -1)
			getLexicalScopes(new long[1], new long[1]);
		return m_endAddress;
	}

	protected void setEndAddress(long endAddress)
	{
		m_endAddress = endAddress;
	}

	public int getNumLocationRanges()
	{
		// Names starting with "unknown" always report one range; other names report -1 unless both
		// start and end are known.
		if(!getSymbolName().startsWith("unknown") && (getAbsoluteValue() == -1 || getEndAddress() == -1))
			return -1;
		return 1;
	}

	/**
	 * Gets the lexical scopes of the symbol.
	 * @param anStartAddress The starting address of the symbol.
	 * @param anEndAddress The ending address of the symbol.
	 */
	public void getLexicalScopes(long[] anStartAddress, long[] anEndAddress)
	{
		// Both outputs start at -1 so a caller can tell the scope was not resolved; each array
		// needs at least one element.
		anStartAddress[0] = -1;
		anEndAddress[0] = -1;
		if(m_absoluteValue != -1 && m_endAddress != -1)
		{
			anStartAddress[0] = m_absoluteValue;
			anEndAddress[0] = m_endAddress;
		}
		else if(m_symbolName.startsWith("unknown_0x"))
		{
			anStartAddress[0] = m_absoluteValue;
			// For example, "unknown_0x1000_x" gives idx 10, idx2 14, the digits "1000" and an end
			// of 0x1001; with no underscore after the digits, the end stays -1.
			int idx = m_symbolName.lastIndexOf("0x") + 2;
			if(idx < 0) return;
			int idx2 = m_symbolName.indexOf("_", idx);
			if(idx2 < 0) return;
			// the name gives the last address; the end is kept exclusive, as the branch above reads it
			m_endAddress = Long.parseLong(m_symbolName.substring(idx, idx2), 16) + 1;
			anEndAddress[0] = m_endAddress;
		}
	}

	public void cacheFunctionLineInfo(FunctionLineInfo[] aFunctionLineInfo)
	{
		m_aFunctionLineInfo = aFunctionLineInfo;
	}

	public FunctionLineInfo[] getFunctionLineInfo()
	{
		return m_aFunctionLineInfo;
	}

	public FunctionLineInfo getFunctionLineInfoNearAddress(long nNearAddress)
	{
		FunctionLineInfo[] aFunctionLineInfo = getFunctionLineInfo();
		// Walks the entries as sorted by ascending line address: an exact address match returns
		// that entry, the first larger address returns the entry before it (or entry 0), and an
		// entry with no file name ends the walk.
		int i = 0;
		for(; aFunctionLineInfo != null && i < aFunctionLineInfo.length; i++)
		{
			long nLineAddress = aFunctionLineInfo[i].getLineAddress();
			if(nNearAddress <= nLineAddress)
			{
				if(nNearAddress < nLineAddress)
					if(--i < 0) i = 0;
				return aFunctionLineInfo[i];
			}
			else if(aFunctionLineInfo[i].getFileName() == null)
				break;
		}
		// Reached past the last entry or at the break; e.g. entries at 0x100 and 0x110 with a
		// query of 0x200 return the 0x110 entry, and a null or empty array gives null.
		return i > 0 ? aFunctionLineInfo[i - 1] : null;
	}
}
