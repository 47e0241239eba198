/*
 * Keeps the section number and name that MapSymbolFile found for the symbol; the name, addresses
 * and flags go to the base class through its setters.
 */
package com.ti.dvt.symbolmanager.example;

import com.ti.dvt.symbolmanager.AbstractSymbol;
import com.ti.dvt.symbolmanager.ISymbolFile;

/**
 * A symbol read from a symbol map; its section is the one that holds it.
 */
public class MapSymbol extends AbstractSymbol
{
	/**
	 * Index into the owning file's section list, or -1 when no section holds the symbol.
	 */
	private int m_nSectionNumber;
	private String m_sSectionName;

	public MapSymbol(ISymbolFile symbolFile, String sName, long nAddress, long nEndAddress,
			boolean bGlobal, boolean bFunction, int nSectionNumber, String sSectionName)
	{
		super(symbolFile);
		setSymbolName(sName);
		setAbsoluteValue(nAddress);
		setEndAddress(nEndAddress);
		setGlobal(bGlobal);
		setFunction(bFunction);
		m_nSectionNumber = nSectionNumber;
		m_sSectionName = sSectionName;
	}

	public int getSectionNumber()
	{
		return m_nSectionNumber;
	}

	public String getSectionName()
	{
		return m_sSectionName;
	}
}
