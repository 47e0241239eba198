/*
 * Parses a small text symbol map in one pass. Sections and states are kept at once, but symbol and
 * line entries are held back until every section is known, because each symbol takes its section
 * by address and each function takes its line entries by name. The address lookups first ask the
 * base class; on a miss they scan the in-memory lists and pass the result to cacheSymbol or
 * cacheFunction. Lookups by index and name scan the lists directly, and cacheStateRange copies the
 * parsed states into the base class's state arrays.
 */
package com.ti.dvt.symbolmanager.example;

import com.ti.dvt.symbolmanager.AbstractSymbolFile;
import com.ti.dvt.symbolmanager.ISymbol;
import com.ti.dvt.symbolmanager.ISymbolPackage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A symbol file read from a small text symbol map, one entry a line, '#' starting a comment:
 *
 *   section NAME ADDRESS LENGTH code|data [HEXBYTES]
 *   symbol NAME ADDRESS END [global] [function]      (END exclusive, -1 when unknown)
 *   state START END 16|32
 *   line FUNCTION FILE ADDRESS LINE
 *
 * Numbers are read as Long.decode reads them. The code offset moves code sections, their symbols,
 * states and lines; the data offset moves data sections and their symbols.
 */
public class MapSymbolFile extends AbstractSymbolFile
{
	/**
	 * One section entry. Its address already includes the code or data offset, and its data stays
	 * empty when the entry has no hex bytes.
	 */
	private static class Section
	{
		String m_sName;
		long m_nAddress;
		long m_nLength;
		boolean m_bCode;
		byte[] m_anData = new byte[0];
	}

	/**
	 * Kept in map order; the section numbers stored in symbols and the indexes taken by the
	 * getters below are positions in this list.
	 */
	private ArrayList<Section> m_aSections = new ArrayList<Section>();
	private ArrayList<MapSymbol> m_aSymbols = new ArrayList<MapSymbol>();
	/**
	 * Each element is {start, end, size in bits}, with start and end already moved by the code
	 * offset.
	 */
	private ArrayList<long[]> m_aStates = new ArrayList<long[]>();

	public MapSymbolFile(ISymbolPackage symbolPackage, String sFileName, long nCodeOffset, long nDataOffset) throws IOException
	{
		super(symbolPackage, sFileName, nCodeOffset, nDataOffset);

		// Held back so that a symbol listed before its section entry still finds that section.
		ArrayList<String[]> aSymbolEntries = new ArrayList<String[]>();
		ArrayList<String[]> aLineEntries = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new FileReader(sFileName));
		try
		{
			String sLine;
			while ((sLine = reader.readLine()) != null)
			{
				int idxComment = sLine.indexOf('#');
				if (idxComment >= 0) sLine = sLine.substring(0, idxComment);
				// An empty or comment-only line trims to "", which splits into [""] and matches no
				// keyword, so it is skipped. An entry with too few fields throws
				// ArrayIndexOutOfBoundsException out of the constructor.
				String[] asEntry = sLine.trim().split("\\s+");
				if (asEntry[0].equals("section"))
				{
					Section section = new Section();
					section.m_sName = asEntry[1];
					section.m_bCode = asEntry[4].equals("code");
					// Only the address is moved. For example, "section .text 0x1000 0x100 code"
					// with a code offset of 0x100 starts at 0x1100 and keeps length 0x100.
					section.m_nAddress = Long.decode(asEntry[2]) + (section.m_bCode ? nCodeOffset : nDataOffset);
					section.m_nLength = Long.decode(asEntry[3]);
					// Each pair of hex digits makes one byte, so "0a0b0c" gives three bytes. An
					// odd last digit is dropped by the integer division.
					if (asEntry.length > 5)
					{
						section.m_anData = new byte[asEntry[5].length() / 2];
						for (int i = 0; i < section.m_anData.length; i++)
							section.m_anData[i] = (byte) Integer.parseInt(asEntry[5].substring(2 * i, 2 * i + 2), 16);
					}
					m_aSections.add(section);
				}
				else if (asEntry[0].equals("symbol"))
					aSymbolEntries.add(asEntry);
				else if (asEntry[0].equals("state"))
					m_aStates.add(new long[] { Long.decode(asEntry[1]) + nCodeOffset, Long.decode(asEntry[2]) + nCodeOffset, Long.decode(asEntry[3]) });
				else if (asEntry[0].equals("line"))
					aLineEntries.add(asEntry);
			}
		}
		finally
		{
			// Closes the reader even when a line fails to parse.
			reader.close();
		}

		// symbols take the section that holds their map address, and move with it
		for (String[] asEntry : aSymbolEntries)
		{
			// This is the raw map address. The test below adds each section's own offset, so a
			// symbol moves by the code or the data offset depending on the section it falls in.
			long nAddress = Long.decode(asEntry[2]);
			long nEndAddress = Long.decode(asEntry[3]);
			int nSection = -1;
			long nOffset = 0;
			// The first section that matches wins. With a code offset of 0x100, a symbol at 0x1020
			// tests 0x1120 against .text at [0x1100, 0x1200) and becomes 0x1120. A symbol outside
			// every section keeps section -1, a null section name and offset 0, so it is not
			// moved.
			for (int i = 0; i < m_aSections.size() && nSection < 0; i++)
			{
				Section section = m_aSections.get(i);
				long nSectionOffset = section.m_bCode ? nCodeOffset : nDataOffset;
				if (nAddress + nSectionOffset >= section.m_nAddress && nAddress + nSectionOffset < section.m_nAddress + section.m_nLength)
				{
					nSection = i;
					nOffset = nSectionOffset;
				}
			}
			// The flags are the words after END, in any order; unknown words are ignored.
			List<String> asFlags = Arrays.asList(asEntry).subList(4, asEntry.length);
			// An end of -1 stays -1 (unknown) instead of becoming offset - 1.
			m_aSymbols.add(new MapSymbol(this, asEntry[1], nAddress + nOffset, nEndAddress == -1 ? -1 : nEndAddress + nOffset,
					asFlags.contains("global"), asFlags.contains("function"), nSection, nSection < 0 ? null : getSectionName(nSection)));
		}

		// line entries go to their function, in map order
		for (MapSymbol symbol : m_aSymbols)
		{
			// Every function symbol with the named function gets the line entry, not just the
			// first. Line addresses always move by the code offset, and symbols that are not
			// functions get no line entries.
			ArrayList<ISymbol.FunctionLineInfo> aLineInfo = new ArrayList<ISymbol.FunctionLineInfo>();
			for (String[] asEntry : aLineEntries)
			{
				if (symbol.isFunction() && asEntry[1].equals(symbol.getSymbolName()))
					aLineInfo.add(new ISymbol.FunctionLineInfo(asEntry[2], Long.decode(asEntry[3]) + nCodeOffset, Long.decode(asEntry[4]), 0));
			}
			// Functions with no line entry get nothing cached; SymbolFileTest expects null line
			// info for such a function.
			if (!aLineInfo.isEmpty())
				symbol.cacheFunctionLineInfo(aLineInfo.toArray(new ISymbol.FunctionLineInfo[aLineInfo.size()]));
		}
	}

	protected void cacheStateRange()
	{
		// the map gives each state as its size in bits, so those sizes are the state ids
		m_nDisassembly_State_Size_e16Bit = THUMB_STATE_BITSIZE;
		m_nDisassembly_State_Size_e32Bit = ARM_STATE_BITSIZE;
		// The three arrays are parallel and in map order; the third value, the size in bits,
		// becomes the state id.
		m_anStateStart = new long[m_aStates.size()];
		m_anStateEnd = new long[m_aStates.size()];
		m_anState = new int[m_aStates.size()];
		for (int i = 0; i < m_aStates.size(); i++)
		{
			m_anStateStart[i] = m_aStates.get(i)[0];
			m_anStateEnd[i] = m_aStates.get(i)[1];
			m_anState[i] = (int) m_aStates.get(i)[2];
		}
		// Set after the arrays are filled; it is the number of state ranges.
		m_nStateRange = m_aStates.size();
	}

	/**
	 * Maps carry no byte order, so every map file reports little-endian.
	 */
	public boolean isBigEndian()
	{
		return false;
	}

	public int getNumberSymbols()
	{
		return m_aSymbols.size();
	}

	public ISymbol getSymbolByIndex(int nIndex)
	{
		// An out-of-range index gives null instead of throwing.
		return nIndex >= 0 && nIndex < m_aSymbols.size() ? m_aSymbols.get(nIndex) : null;
	}

	/**
	 * The symbol at the address, else unless bExactMatch the nearest one below it; of symbols at
	 * the same address the first, or the first global one when bGlobalPriority.
	 */
	@Override
	public ISymbol getBestSymbolByAddress(long nAddress, boolean bExactMatch, boolean bGlobalPriority)
	{
		ISymbol symbol = super.getBestSymbolByAddress(nAddress, bExactMatch, bGlobalPriority);
		if (symbol != null) return symbol;
		for (MapSymbol candidate : m_aSymbols)
		{
			long nCandidate = candidate.getAbsoluteValue();
			// Skips symbols above the address and, for an exact match, every symbol at any other
			// address.
			if (nCandidate > nAddress || (bExactMatch && nCandidate != nAddress))
				continue;
			// A candidate wins only at a strictly higher address, so among symbols at the same
			// address the first in map order stays. The exception is bGlobalPriority, which lets a
			// global symbol replace a non-global one.
			if (symbol == null || nCandidate > symbol.getAbsoluteValue()
					|| (nCandidate == symbol.getAbsoluteValue() && bGlobalPriority && candidate.isGlobal() && !symbol.isGlobal()))
				symbol = candidate;
		}
		// The result, null included, is cached under the requested address, not under the symbol's
		// own address.
		cacheSymbol(nAddress, symbol);
		return symbol;
	}

	public ISymbol[] getSymbolByAddress(long nAddress, boolean bExactMatch)
	{
		// Uses the base class's two-argument lookup, then returns every symbol at the best one's
		// address, in map order. Null is returned rather than an empty array.
		ISymbol best = getBestSymbolByAddress(nAddress, bExactMatch);
		if (best == null) return null;
		ArrayList<ISymbol> aSymbol = new ArrayList<ISymbol>();
		for (MapSymbol symbol : m_aSymbols)
		{
			if (symbol.getAbsoluteValue() == best.getAbsoluteValue())
				aSymbol.add(symbol);
		}
		return aSymbol.toArray(new ISymbol[aSymbol.size()]);
	}

	/**
	 * Returns only the first symbol of that name in map order.
	 */
	public ISymbol getSymbolByName(String sName)
	{
		for (MapSymbol symbol : m_aSymbols)
		{
			if (symbol.getSymbolName().equals(sName))
				return symbol;
		}
		return null;
	}

	/**
	 * The function whose range holds the address, or with bExactMatch the one starting there.
	 */
	@Override
	public ISymbol getFunctionSymbolByAddress(long nAddress, long nLoadAddress, boolean bExactMatch)
	{
		ISymbol function = super.getFunctionSymbolByAddress(nAddress, nLoadAddress, bExactMatch);
		if (function != null) return function;
		long[] anStart = new long[1];
		long[] anEnd = new long[1];
		for (MapSymbol symbol : m_aSymbols)
		{
			if (!symbol.isFunction()) continue;
			symbol.getLexicalScopes(anStart, anEnd);
			// The range is half-open: with main at [0x1020, 0x1080), address 0x1080 belongs to the
			// next function. An exact match compares only the start address.
			if (bExactMatch ? symbol.getAbsoluteValue() == nAddress : (anStart[0] <= nAddress && nAddress < anEnd[0]))
			{
				// Only hits are cached; a miss returns null without caching.
				cacheFunction(nAddress, nLoadAddress, symbol);
				return symbol;
			}
		}
		return null;
	}

	public ISymbol getFunctionSymbolByName(String sName)
	{
		for (MapSymbol symbol : m_aSymbols)
		{
			if (symbol.isFunction() && symbol.getSymbolName().equals(sName))
				return symbol;
		}
		return null;
	}

	private Section getSectionByAddress(long nAddress, boolean bExactMatch)
	{
		for (Section section : m_aSections)
		{
			// An exact match compares only the start address; otherwise the range is half-open and
			// the first section that matches wins.
			if (bExactMatch ? section.m_nAddress == nAddress : (nAddress >= section.m_nAddress && nAddress < section.m_nAddress + section.m_nLength))
				return section;
		}
		return null;
	}

	public String getSectionNameByAddress(long nAddress, long nLoadAddress, boolean bExactMatch)
	{
		// The address is first combined with the load address through the base class's getAddress.
		Section section = getSectionByAddress(getAddress(nAddress, nLoadAddress), bExactMatch);
		return section != null ? section.m_sName : null;
	}

	/**
	 * Copies the section's bytes from the address on, as many as the buffer holds; returns how
	 * many were copied.
	 */
	public long getSectionDataByAddress(long nAddress, long nLoadAddress, byte[] anSectionData)
	{
		nAddress = getAddress(nAddress, nLoadAddress);
		Section section = getSectionByAddress(nAddress, false);
		if (section == null) return 0;
		// Offset of the address into the section's stored bytes.
		int nStart = (int) (nAddress - section.m_nAddress);
		// For a section at 0x2000 with 4 stored bytes, address 0x2002 and an 8-byte buffer give
		// min(8, 2) = 2 bytes copied. Inside the section length but past the stored bytes, max(0,
		// …) makes the copy empty.
		int nRead = Math.max(0, Math.min(anSectionData.length, section.m_anData.length - nStart));
		System.arraycopy(section.m_anData, nStart, anSectionData, 0, nRead);
		return nRead;
	}

	public int getNumSections()
	{
		return m_aSections.size();
	}

	public String getSectionName(int nIndex)
	{
		return m_aSections.get(nIndex).m_sName;
	}

	public long getSectionAddress(int nIndex)
	{
		return m_aSections.get(nIndex).m_nAddress;
	}

	public long getSectionLoadAddress(int nIndex)
	{
		// A map gives one address per section, so the load address is the same as the run address.
		return m_aSections.get(nIndex).m_nAddress;
	}

	public long getSectionLength(int nIndex)
	{
		return m_aSections.get(nIndex).m_nLength;
	}

	public boolean isCodeSection(int nIndex)
	{
		return m_aSections.get(nIndex).m_bCode;
	}

	public boolean isDataSection(int nIndex)
	{
		return !m_aSections.get(nIndex).m_bCode;
	}
}
