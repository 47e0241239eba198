/*
 * Caches the symbols and functions a subclass resolves, so that address lookups can be answered
 * from sorted maps. Each kind has a full TreeMap plus a smaller "top" map that is searched first,
 * with insertion-order lists that choose what to evict. Symbols are keyed by their start address.
 * Functions are keyed twice, by start and by last address, so a lookup can confirm that an address
 * lies inside one function's range. Disassembly state ranges are filled lazily by the subclass's
 * cacheStateRange and read from parallel arrays.
 */
package com.ti.dvt.symbolmanager;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Abstract class for on-demand symbol retrieval.  Implements cacheable attributes
 * such as symbols, functions and state ranges...
 *
 */
public abstract class AbstractSymbolFile implements ISymbolFile
{
	protected ISymbolPackage m_symbolPackage;
	protected String m_sFileName;
	protected long m_nTimeLastModified;
	protected long m_nCodeOffset;
	protected long m_nDataOffset;
	/**
	 * -1 until cacheStateRange runs; each state-range reader checks it first.
	 */
	protected int m_nStateRange = -1;
	/**
	 * Parallel arrays: entry i covers the half-open range [start, end) with state code
	 * m_anState[i].
	 */
	protected long[] m_anStateStart;
	protected long[] m_anStateEnd;
	protected int[] m_anState;
	protected static final int THUMB_STATE_BITSIZE = 16;
	protected static final int ARM_STATE_BITSIZE = 32;
	/**
	 * Not assigned in this class; getStateSizeAtAddr compares state codes against these two
	 * values.
	 */
	protected static int m_nDisassembly_State_Size_e16Bit;
	protected static int m_nDisassembly_State_Size_e32Bit;

	private TreeMap<Long, ISymbol> m_SymbolMap = null;
	private TreeMap<Long, ISymbol> m_TopSymbolMap = null;
	/**
	 * Addresses in m_TopSymbolMap in order of last use; the head is evicted first.
	 */
	private LinkedList<Long> m_TopSymbolList = null;
	private TreeMap<Long, ISymbol> m_FunctionMap = null;
	private TreeMap<Long, ISymbol> m_TopFunctionMap = null;
	/**
	 * The entries of m_TopFunctionMap as an array sorted by key, rebuilt after each change so
	 * lookupFunctionCache can binary-search it.
	 */
	private Object[] m_TopFunctionList = null;
	/**
	 * Start keys and last-address keys in insertion order, queued separately for eviction.
	 */
	private LinkedList<Long> m_TopStartList = null;
	private LinkedList<Long> m_TopEndList = null;

	/**
	 * Together these bound each top cache: eviction starts at MIN_CACHE entries once the cache
	 * reaches MAX_PERCENT of the full map, or at MAX_CACHE regardless; e.g. a full map of 5000
	 * caps it at 500, one of 300 at 100, and one of 20000 at 1000.
	 */
	private static final int MIN_CACHE = 100;
	private static final int MAX_CACHE = 1000;
	private static final double MAX_PERCENT = 0.1;


	public AbstractSymbolFile(ISymbolPackage symbolPackage, String sFileName, long nCodeOffset, long nDataOffset)
	{
		m_symbolPackage = symbolPackage;

		if (sFileName != null)
		{
			m_sFileName = new String(sFileName);
			File file = new File(m_sFileName);
			// File.lastModified gives 0 when the file doesn't exist or can't be read.
			m_nTimeLastModified = file.lastModified();
		}

		m_nCodeOffset = nCodeOffset;
		m_nDataOffset = nDataOffset;

		m_SymbolMap = new TreeMap<Long, ISymbol>();
		m_TopSymbolMap = new TreeMap<Long, ISymbol>();
		m_TopSymbolList = new LinkedList<Long>();
		m_FunctionMap = new TreeMap<Long, ISymbol>();
		m_TopFunctionMap = new TreeMap<Long, ISymbol>();
		m_TopStartList = new LinkedList<Long>();
		m_TopEndList = new LinkedList<Long>();
	}

	@Override
	protected void finalize() throws Throwable
	{
		dispose();

		super.finalize();
	}

	public void dispose()
	{
		m_symbolPackage = null;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return getSymbolFileName();
	}

	public ISymbolPackage getSymbolPackage()
	{
		return m_symbolPackage;
	}

	public String getSymbolFileName()
	{
		return m_sFileName;
	}

	public long lastModified()
	{
		return m_nTimeLastModified;
	}

	public long getCodeOffset()
	{
		return m_nCodeOffset;
	}

	public long getDataOffset()
	{
		return m_nDataOffset;
	}

	public ISymbol getBestSymbolByAddress(long nAddress, boolean bExactMatch)
	{
		return getBestSymbolByAddress(nAddress, bExactMatch, false);
	}

	/**
	 * Answers only from the symbol cache, which then requires the symbol to start exactly at
	 * nAddress.
	 */
	public ISymbol getBestSymbolByAddress(long nAddress, boolean bExactMatch, boolean bGlobalPriority)
	{
		return lookupSymbolCache(nAddress, bExactMatch);
	}

	public ISymbol getFunctionSymbolByAddress(long nAddress, long nLoadAddress, boolean bExactMatch)
	{
		return lookupFunctionCache(nAddress, bExactMatch);
	}

	/**
	 * Implement to cache DisassemblyStateRange.
	 */
	protected abstract void cacheStateRange();

	public int getNumStateRange()
	{
		if (m_nStateRange < 0) this.cacheStateRange();
		return m_nStateRange;
	}

	public void getStateRange(long[] anStartAddress, long[] anEndAddress, int[] anState)
	{
		if (m_nStateRange < 0) this.cacheStateRange();
		// Copies no more than either array holds; size the outputs with getNumStateRange to get
		// every range.
		System.arraycopy(m_anStateStart, 0, anStartAddress, 0, Math.min(m_anStateStart.length, anStartAddress.length));
		System.arraycopy(m_anStateEnd, 0, anEndAddress, 0, Math.min(m_anStateEnd.length, anEndAddress.length));
		System.arraycopy(m_anState, 0, anState, 0, Math.min(m_anState.length, anState.length));
	}

	/**
	 * @see com.ti.dvt.symbolmanager.ISymbolFile#getStateSizeAtAddr(long)
	 */
	public int getStateSizeAtAddr(long address)
	{
		if (m_nStateRange < 0) this.cacheStateRange();
		// The first range that contains the address and has a known code decides; a range with an
		// unrecognised code is passed over, and an address with no match gets the 32-bit default.
		for (int i = 0; i < m_nStateRange; ++i)
		{
			if (address >= m_anStateStart[i] && address < m_anStateEnd[i])
			{
				if (m_anState[i] == m_nDisassembly_State_Size_e16Bit)
					return THUMB_STATE_BITSIZE;
				else if (m_anState[i] == m_nDisassembly_State_Size_e32Bit)
					return ARM_STATE_BITSIZE;
			}
		}
		return ARM_STATE_BITSIZE; // default
	}

	/**
	 * Gets the address to use for a lookup.
	 * @param nAddress The link time address.
	 * @param nLoadAddress The run time address.
	 * @return The link time address if defined, otherwise the run time address.
	 */
	public long getAddress(long nAddress, long nLoadAddress)
	{
		return (nAddress != -1) ? nAddress : nLoadAddress;
	}

	public String getSectionNameByAddress(long nAddress, boolean bExactMatch)
	{
		 return getSectionNameByAddress(nAddress, -1, bExactMatch);
	}

	public long getSectionDataByAddress(long nAddress, byte[] anSectionData)
	{
		return getSectionDataByAddress(nAddress, -1, anSectionData);
	}

	public String getSectionStringDataByAddress(long nAddress)
	{
		return getSectionStringDataByAddress(nAddress, -1);
	}

	/**
	 * @see com.ti.dvt.symbolmanager.ISymbolFile#getSectionStringDataByAddress(long, long)
	 */
	public String getSectionStringDataByAddress(long nAddress, long nLoadAddress)
	{
		// Reads at most 256 bytes and cuts at the first NUL; text longer than that is truncated.
		// null when this file has no data there, so a package goes on to its next file.
		byte[] anData = new byte[256];
		if (getSectionDataByAddress(nAddress, nLoadAddress, anData) <= 0) return null;
		// Decodes with the platform default charset.
		String sData = new String(anData);
		int idxTerminator = sData.indexOf(0);
		if (idxTerminator >= 0) sData = sData.substring(0, idxTerminator);
		return sData;
	}

	private ISymbol lookupSymbolCache(long nLocation, boolean bExactMatch)
	{
		bExactMatch = true; // always forces an exact match
		ISymbol symbol = null;
		// headMap(nLocation+1) holds the keys up to and including nLocation, so lastKey is the
		// closest start at or below it.
		SortedMap<Long, ISymbol> headMap = m_TopSymbolMap.headMap(nLocation+1);
		if(headMap != null && !headMap.isEmpty())
		{
			long nAddress = headMap.lastKey().longValue();
			if(!bExactMatch || (bExactMatch && nAddress == nLocation))
			{
				symbol = headMap.get(nAddress);
				// Moving a hit to the tail of the list means eviction drops the least recently
				// used address.
				m_TopSymbolList.remove(nAddress);
				m_TopSymbolList.offer(nAddress);
			}
		}

		if(symbol == null)
		{
			headMap = m_SymbolMap.headMap(nLocation+1);
			if(headMap != null && !headMap.isEmpty())
			{
				long nAddress = headMap.lastKey().longValue();
				if(!bExactMatch || (bExactMatch && nAddress == nLocation))
				{
					symbol = headMap.get(nAddress);
					// A miss in the top map promotes the full-map hit into it, first evicting the
					// oldest top entry if the limit is reached.
					if (m_TopSymbolList.size() >= MIN_CACHE && (m_TopSymbolList.size() >= (MAX_PERCENT*m_SymbolMap.size()) || m_TopSymbolList.size() >= MAX_CACHE))
						m_TopSymbolMap.remove(m_TopSymbolList.poll());
					m_TopSymbolMap.put(nAddress, symbol);
					m_TopSymbolList.offer(nAddress);
				}
			}
		}

		return symbol;
	}

	protected void cacheSymbol(long nLocation, ISymbol symbol)
	{
		if (symbol == null) return;

		if (m_TopSymbolList.size() >= MIN_CACHE && (m_TopSymbolList.size() >= (MAX_PERCENT*m_SymbolMap.size()) || m_TopSymbolList.size() >= MAX_CACHE))
			m_TopSymbolMap.remove(m_TopSymbolList.poll());
		// Keyed by the symbol's absolute value, so a second symbol at the same address replaces
		// the first; the contains check keeps the list free of duplicates.
		m_SymbolMap.put(symbol.getAbsoluteValue(), symbol);
		m_TopSymbolMap.put(symbol.getAbsoluteValue(), symbol);
		if(!m_TopSymbolList.contains(symbol.getAbsoluteValue()))
			m_TopSymbolList.offer(symbol.getAbsoluteValue());
	}

	private ISymbol lookupFunctionCache(long nLocation, boolean bExactMatch)
	{
		ISymbol function = null;
		if(m_TopFunctionList != null)
		{
			// binary search over the (start, end) entry pairs of the top function cache
			int start = 0;
			// Pair k occupies indexes 2k and 2k+1, so the search runs over k; e.g. keys 0x100,
			// 0x1FF, 0x200, 0x27F with location 0x210 try pair 0, move right, then find pair 1.
			int end = m_TopFunctionList.length/2 - 1;
			int i = -1;
			Map.Entry<Long, ISymbol> first = null;
			Map.Entry<Long, ISymbol> last = null;
			while(end >= start)
			{
				i = ((start + end)/2)*2;
				first = (Map.Entry<Long, ISymbol>)m_TopFunctionList[i];
				last = (Map.Entry<Long, ISymbol>)m_TopFunctionList[i+1];
				if(first.getKey() > nLocation)
					end = i/2 - 1;
				else if(last.getKey() >= nLocation)
				{
					// an exact match must start at nLocation, as below in the full map
					if(!bExactMatch || first.getKey() == nLocation)
						function = first.getValue();
					break;
				}
				else
					start = i/2 + 1;
			}
		}

		if(function == null)
		{
			SortedMap<Long, ISymbol> headMap = m_FunctionMap.headMap(nLocation+1);
			if(headMap != null && !headMap.isEmpty())
			{
				long nStartAddress = headMap.lastKey().longValue();
				// at a function's last address the key found is its end; its start key is its absolute value
				if(nStartAddress == nLocation) nStartAddress = headMap.get(nStartAddress).getAbsoluteValue();
				if(!bExactMatch || (bExactMatch && nStartAddress == nLocation))
				{
					// When nLocation is the start, searching from nLocation+1 skips the start key
					// itself, so firstKey is the function's last-address key.
					SortedMap<Long, ISymbol> tailMap = m_FunctionMap.tailMap(nLocation == nStartAddress ? nLocation+1 : nLocation);
					if(tailMap != null && !tailMap.isEmpty())
					{
						long nEndAddress = tailMap.firstKey().longValue();
						ISymbol headSymbol = headMap.get(nStartAddress);
						ISymbol tailSymbol = tailMap.get(nEndAddress);
						// The start and end keys map to one object only when nLocation falls
						// inside that function; in a gap between functions they differ, and the
						// result stays null.
						if(headSymbol == tailSymbol)
						{
							function = headSymbol;
							// A full-map hit is promoted to the top cache under the same eviction
							// rule cacheFunction uses.
							if (m_TopStartList.size() >= MIN_CACHE && (m_TopStartList.size() >= (MAX_PERCENT*m_FunctionMap.size()) || m_TopStartList.size() >= MAX_CACHE))
								m_TopFunctionMap.remove(m_TopStartList.poll());
							if (m_TopEndList.size() >= MIN_CACHE && (m_TopEndList.size() >= (MAX_PERCENT*m_FunctionMap.size()) || m_TopEndList.size() >= MAX_CACHE))
								m_TopFunctionMap.remove(m_TopEndList.poll());
							m_TopFunctionMap.put(nStartAddress, function);
							m_TopFunctionMap.put(nEndAddress, function);
							m_TopFunctionList = m_TopFunctionMap.entrySet().toArray();
							m_TopStartList.offer(nStartAddress);
							m_TopEndList.offer(nEndAddress);
						}
					}
				}
			}
		}
		return function;

	}

	protected boolean isAddressUndefined(long addr){
		// judge for known undefined addresses
		if (addr == -1)	return true;
		// Also treats any address whose low 32 bits are all ones, such as 0xFFFFFFFFL, as
		// undefined.
		if ((int)addr == -1) return true;

		return false;
	}

	protected void cacheFunction(long nLocation, long nLoadLocation, ISymbol function)
	{
		// Functions with no resolvable range, as judged by getNumLocationRanges, are not cached.
		if (function == null || function.getNumLocationRanges() <= 0)
		{
				return;
		}

		long[] nStartAddress = new long[1];
		long[] nEndAddress = new long[1];
		function.getLexicalScopes(nStartAddress, nEndAddress);
		// When the lexical start differs from the absolute value, the range collapses to that
		// single address, and the empty-range check below then skips it.
		if(nStartAddress[0] != function.getAbsoluteValue())
		{
			nStartAddress[0] = function.getAbsoluteValue();
			nEndAddress[0] = function.getAbsoluteValue();
		}

		//don't cache results from runtime addresses
		if(nLoadLocation != -1)
			return;

		//don't cache empty ranges, nor one address, whose start and end keys would be one key
		if(nStartAddress[0] >= nEndAddress[0]-1)
			return;

		//don't cache results from unknown addresses
		if(isAddressUndefined(nEndAddress[0]) || isAddressUndefined(nStartAddress[0]))
			return;

		// Eviction runs before the insert, so the new pair is never the one dropped.
		if (m_TopStartList.size() >= MIN_CACHE && (m_TopStartList.size() >= (MAX_PERCENT*m_FunctionMap.size()) || m_TopStartList.size() >= MAX_CACHE))
			m_TopFunctionMap.remove(m_TopStartList.poll());
		if (m_TopEndList.size() >= MIN_CACHE && (m_TopEndList.size() >= (MAX_PERCENT*m_FunctionMap.size()) || m_TopEndList.size() >= MAX_CACHE))
			m_TopFunctionMap.remove(m_TopEndList.poll());


		// The end key is the last address, end minus one, turning the exclusive end into an
		// inclusive one; e.g. start 0x100 and end 0x200 store the keys 0x100 and 0x1FF.
		m_FunctionMap.put(nStartAddress[0], function);
		m_FunctionMap.put(nEndAddress[0]-1, function);

		m_TopFunctionMap.put(nStartAddress[0], function);
		m_TopFunctionMap.put(nEndAddress[0]-1, function);
		// Rebuilt here so the next binary search sees the new pair.
		m_TopFunctionList = m_TopFunctionMap.entrySet().toArray();

		// Re-caching a function with the same range adds no second list entry.
		if(!m_TopStartList.contains(nStartAddress[0]))
			m_TopStartList.offer(nStartAddress[0]);
		if(!m_TopEndList.contains(nEndAddress[0]-1))
			m_TopEndList.offer(nEndAddress[0]-1);
	}

}
