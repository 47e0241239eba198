/*
 * Declares the read-only view of one symbol from a symbol file: its name, signature, value, size,
 * section, scope and inlining flags. Source line locations come back as FunctionLineInfo values,
 * each holding a file name, code address, line and column.
 */
package com.ti.dvt.symbolmanager;

/**
 * The ISymbol interface supports information for an individual symbol.
 */
public interface ISymbol
{
	public static final String UNKNOWN = "unknown";
	public static final String UNKNOWN_SEPARATOR = "_";
	public static final String UNKNOWN_ADDRESS_PREFIX = "0x";

	public String toString();

	/**
	 * Get the symbol file
	 */
	public ISymbolFile getSymbolFile();
	/**
	 * Get the symbol name
	 */
	public String getSymbolName();
	/**
	 * Get the symbol full signature
	 */
	public String getFullSignature();

	public long getAbsoluteValue();

	public int getBitSize();
	public boolean isGlobal();
	public boolean isFunction();
	public int getSectionNumber();
	public String getSectionName();
	public int getNumLocationRanges();
	public void getLexicalScopes(long[] scopeStarts, long[] scopeEnds);
	public boolean isLibrary();
	public boolean isInlined();
	public boolean isTrampoline();
	public FunctionLineInfo[] getFunctionLineInfo();
	public FunctionLineInfo getFunctionLineInfoNearAddress(long address);
	/**
	 * Holds the location of one source line; the fields have no setters, so an instance cannot
	 * change after construction.
	 */
	public class FunctionLineInfo
	{
		public FunctionLineInfo(String sFileName, long nLineAddress, long nLineNumber, long nColumnNumber)
		{
			m_sFileName = sFileName;
			m_nLineAddress = nLineAddress;
			m_nLineNumber = nLineNumber;
			m_nColumnNumber = nColumnNumber;
		}
		public String getModule()
		{
			// Always returns null, because m_sModule is private, starts as null and is never
			// assigned.
			return m_sModule;
		}
		public String getFileName()
		{
			return m_sFileName;
		}
		public long getLineAddress()
		{
			return m_nLineAddress;
		}
		public long getLineNumber()
		{
			return m_nLineNumber;
		}
		public long getColummNumber()
		{
			return m_nColumnNumber;
		}
		private String m_sModule = null;
		private String m_sFileName;
		private long m_nLineAddress;
		private long m_nLineNumber;
		private long m_nColumnNumber;
	}
}
