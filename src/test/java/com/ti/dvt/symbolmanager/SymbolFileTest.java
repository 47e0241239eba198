/*
 * Checks MapSymbolFile's lookups through a MapSymbolManager's package. It covers address lookups
 * that stay right past cache eviction, state ranges moved by a code offset, scopes and ends read
 * from unknown_ names, and the line info near an address. Each test writes its maps into a
 * temporary folder.
 */
package com.ti.dvt.symbolmanager;

import static org.junit.Assert.*;

import com.ti.dvt.symbolmanager.example.MapSymbolManager;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymbolFileTest {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private MapSymbolManager m_manager = new MapSymbolManager();

	private ISymbolPackage open(String... asLine) throws IOException {
		// Writes test.map with the given lines and opens it as a package with no CPU; each call
		// overwrites the same file.
		return m_manager.getSymbolPackage(new String[] { MapFiles.write(m_folder.getRoot(), "test.map", asLine) }, null);
	}

	/**
	 * 150 functions of 0x10 bytes, 0x20 apart: more than the top caches keep.
	 */
	@Test
	public void cachesStayRightAfterTheTopCachesEvict() throws IOException {
		String[] asLine = new String[150];
		for (int i = 0; i < asLine.length; i++)
			asLine[i] = "symbol f" + i + " " + (0x1000 + i * 0x20) + " " + (0x1010 + i * 0x20) + " function";
		ISymbolPackage symbolPackage = open(asLine);
		// The second pass repeats every lookup after the first pass has filled and overflowed the
		// caches.
		for (int n = 0; n < 2; n++) {
			for (int i = 0; i < asLine.length; i++) {
				assertEquals("f" + i, symbolPackage.getFunctionSymbolByAddress(0x1004 + i * 0x20, -1, false).getSymbolName());
				assertEquals("f" + i, symbolPackage.getBestSymbolByAddress(0x1000 + i * 0x20, true).getSymbolName());
			}
		}
		assertEquals("f0", symbolPackage.getFunctionSymbolByAddress(0x100f, -1, false).getSymbolName());
		// 0x100f is f0's last byte. 0x1018 lies in the gap after f0, since ends are exclusive, so
		// no function holds it; the non-exact best symbol is still f0, below it.
		assertNull(symbolPackage.getFunctionSymbolByAddress(0x1018, -1, false));
		assertEquals("f149", symbolPackage.getFunctionSymbolByAddress(0x1000 + 149 * 0x20, -1, true).getSymbolName());
		assertNull(symbolPackage.getFunctionSymbolByAddress(0x1004 + 149 * 0x20, -1, true));
		assertNull(symbolPackage.getBestSymbolByAddress(0x1018, true));
		assertEquals("f0", symbolPackage.getBestSymbolByAddress(0x1018, false).getSymbolName());
	}

	@Test
	public void stateSizesFollowTheStateRanges() throws IOException {
		// A code offset of 0x100 moves both states, so map state 0x1000 to 0x1080 becomes 0x1100
		// to 0x1180.
		ISymbolFile symbolFile = m_manager.getSymbolPackage(new String[] { MapFiles.write(m_folder.getRoot(), "app.map", MapFiles.APP) },
				new long[] { 0x100 }, null, null).getSymbolFiles()[0];
		assertEquals(2, symbolFile.getNumStateRange());
		long[] anStart = new long[2];
		long[] anEnd = new long[2];
		int[] anState = new int[2];
		symbolFile.getStateRange(anStart, anEnd, anState);
		assertArrayEquals(new long[] { 0x1100, 0x1180 }, anStart);
		assertArrayEquals(new long[] { 0x1180, 0x11c0 }, anEnd);
		assertEquals(16, symbolFile.getStateSizeAtAddr(0x1190));
		assertEquals(32, symbolFile.getStateSizeAtAddr(0x1100));
		// 0x1090 is below every state range after the move and still reports 32.
		assertEquals(32, symbolFile.getStateSizeAtAddr(0x1090));
	}

	@Test
	public void scopesAndEndAlsoComeFromAnUnknownName() throws IOException {
		ISymbolPackage symbolPackage = open(MapFiles.APP);
		ISymbol unknown = symbolPackage.getSymbolByName("unknown_0x1200_0x12ff_");
		long[] anStart = new long[1];
		long[] anEnd = new long[1];
		// Asked twice so that the second call checks the cached scope: the name gives 0x1200 to
		// 0x12ff, and the exclusive end is 0x12ff + 1 = 0x1300.
		for (int n = 0; n < 2; n++) {
			unknown.getLexicalScopes(anStart, anEnd);
			assertEquals(0x1200, anStart[0]);
			assertEquals(0x1300, anEnd[0]);
		}
		assertEquals(0x1300, ((AbstractSymbol) unknown).getEndAddress());
		assertEquals(1, unknown.getNumLocationRanges());
		assertEquals(unknown, symbolPackage.getFunctionSymbolByAddress(0x12ff, -1, false));

		ISymbol main = symbolPackage.getSymbolByName("main");
		main.getLexicalScopes(anStart, anEnd);
		assertArrayEquals(new long[] { 0x1020, 0x1080 }, new long[] { anStart[0], anEnd[0] });
		assertEquals(1, main.getNumLocationRanges());
		// A symbol that is not a function reports -1 location ranges.
		assertEquals(-1, symbolPackage.getSymbolByName("greeting").getNumLocationRanges());

		// an end the name does not give, and a start that is not the lexical one, are not cached
		ISymbolPackage unknowns = m_manager.getSymbolPackage(new String[] { MapFiles.write(m_folder.getRoot(), "unknown.map",
				"symbol unknown_0x1100 0x1100 -1 function", "symbol unknown_here 0x1200 -1 function") }, null);
		unknowns.getSymbolByName("unknown_0x1100").getLexicalScopes(anStart, anEnd);
		// A name that gives only a start leaves the end at -1.
		assertArrayEquals(new long[] { 0x1100, -1 }, new long[] { anStart[0], anEnd[0] });
		assertEquals("unknown_here", unknowns.getFunctionSymbolByAddress(0x1200, -1, true).getSymbolName());
		// With an end of -1 the range [0x1100, -1) is empty, so 0x11ff finds no function.
		// unknown_here is still found by its exact start.
		assertNull(unknowns.getFunctionSymbolByAddress(0x11ff, -1, false));
	}

	@Test
	public void lineInfoNearAnAddressIsTheLastEntryAtOrBelowIt() throws IOException {
		ISymbolPackage symbolPackage = open(MapFiles.APP);
		ISymbol main = symbolPackage.getFunctionSymbolByName("main");
		assertEquals(11, main.getFunctionLineInfoNearAddress(0x1034).getLineNumber());
		assertEquals(13, main.getFunctionLineInfoNearAddress(0x1048).getLineNumber());
		assertEquals(13, main.getFunctionLineInfoNearAddress(0x1070).getLineNumber());
		assertEquals("main.c", main.getFunctionLineInfoNearAddress(0x1020).getFileName());
		// helper has no line entries, so it has no line info.
		assertNull(symbolPackage.getFunctionSymbolByName("helper").getFunctionLineInfoNearAddress(0x1080));
	}
}
