/*
 * Exercises the map-file symbol manager through the symbol package interface: packages keyed by
 * file list and offsets, reload after a file changes on disk, lookups by name, index and address
 * across several files, and section queries whose indexes continue from one file to the next.
 * Before each test, two map files are written into a fresh temporary folder, and each test asks
 * one manager for packages built from their paths.
 */
package com.ti.dvt.symbolmanager;

import static org.junit.Assert.*;

import com.ti.dvt.symbolmanager.example.MapSymbolManager;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymbolPackageTest {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * JUnit builds a new test instance for each test, so no cached package carries over between
	 * tests.
	 */
	private MapSymbolManager m_manager = new MapSymbolManager();
	private String m_sApp;
	private String m_sLib;

	@Before
	public void writeMaps() throws IOException {
		m_sApp = MapFiles.write(m_folder.getRoot(), "app.map", MapFiles.APP);
		m_sLib = MapFiles.write(m_folder.getRoot(), "lib.map", MapFiles.LIB);
	}

	@Test
	public void filePackageIsKeyedByItsFilesAndOffsetsAndLoadsThem() {
		// The offset array is shorter than the file list, so lib.map gets offset 0.
		ISymbolPackage symbolPackage = m_manager.getSymbolPackage(new String[] { m_sApp, m_sLib }, new long[] { 0x100 }, null, null);
		// 0x100 prints as 256, and each absent offset prints as 0.
		assertEquals(m_sApp + ":256:0, " + m_sLib + ":0:0", symbolPackage.toString());
		assertEquals(2, symbolPackage.getSymbolFiles().length);
		assertEquals(0x1120, symbolPackage.getSymbolByName("main").getAbsoluteValue());
		assertEquals(0x2000, symbolPackage.getSymbolByName("greeting").getAbsoluteValue());
		// An explicit zero in the third array gives the same key as null, so the cached package
		// comes back.
		assertSame(symbolPackage, m_manager.getSymbolPackage(new String[] { m_sApp, m_sLib }, new long[] { 0x100 }, new long[] { 0 }, null));

		ISymbolFile[] aSymbolFile = m_manager.getSymbolFiles(new String[] { m_sLib }, null);
		assertEquals(m_sLib, aSymbolFile[0].getSymbolFileName());
		// A file fetched alone is the same object that a package over the same path holds.
		assertSame(aSymbolFile[0], m_manager.getSymbolPackage(new String[] { m_sLib }, null).getSymbolFiles()[0]);
		assertNull(m_manager.getSymbolPackage(new String[] { "" }, null));
	}

	@Test
	public void fileChangedOnDiskIsReadAgain() throws IOException {
		ISymbolPackage symbolPackage = m_manager.getSymbolPackage(new String[] { m_sLib }, null);
		assertNull(symbolPackage.getSymbolByName("added"));
		File lib = new File(m_sLib);
		long nModified = lib.lastModified();
		MapFiles.write(m_folder.getRoot(), "lib.map", "symbol added 0x3030 -1");
		// Moving the timestamp 2000 ms forward lets the manager see a newer time even when the
		// file system keeps coarse timestamps.
		lib.setLastModified(nModified + 2000);
		// The package object is kept and its contents are read again.
		assertSame(symbolPackage, m_manager.getSymbolPackage(new String[] { m_sLib }, null));
		assertEquals(1, symbolPackage.getSymbolFiles().length);
		assertEquals(0x3030, symbolPackage.getSymbolByName("added").getAbsoluteValue());
	}

	@Test
	public void lookupsAskTheFilesInOrderWithAddressesMaskedTo32Bits() {
		ISymbolPackage symbolPackage = m_manager.getSymbolPackage(new String[] { m_sApp, m_sLib }, null);
		// Seven symbols come from both files together.
		assertEquals(7, symbolPackage.getNumberSymbols());
		assertEquals("main", symbolPackage.getSymbolByIndex(1).getSymbolName());
		assertEquals(0x1020, symbolPackage.getSymbolByName("main").getAbsoluteValue());
		assertEquals("helper", symbolPackage.getBestSymbolByAddress(0x1090, false).getSymbolName());
		assertEquals("libdata", symbolPackage.getBestSymbolByAddress(0x3020, true).getSymbolName());
		// With the flag true, 0x3020 finds libdata but 0x3024 finds nothing.
		assertNull(symbolPackage.getBestSymbolByAddress(0x3024, true));
		// 0x100001020 masked to 32 bits is 0x1020, the address of main.
		assertEquals("main", symbolPackage.getBestSymbolByAddress(0x100001020L, true).getSymbolName());
		assertEquals("main", symbolPackage.getSymbolByAddress(0x100001020L, true)[0].getSymbolName());
		assertEquals("main", symbolPackage.getFunctionSymbolByAddress(0x100001050L, -1, false).getSymbolName());
		assertEquals(0x3000, symbolPackage.getFunctionSymbolByAddress(0x3008, -1, false).getAbsoluteValue());
		assertEquals("helper", symbolPackage.getFunctionSymbolByName("helper").getSymbolName());
		assertNull(symbolPackage.getFunctionSymbolByName("greeting"));
	}

	@Test
	public void sectionIndexesRunOnAcrossFiles() {
		ISymbolPackage symbolPackage = m_manager.getSymbolPackage(new String[] { m_sApp, m_sLib }, null);
		// Three sections come from both files, and .lib takes index 2.
		assertEquals(3, symbolPackage.getNumSections());
		assertEquals(".lib", symbolPackage.getSectionName(2));
		assertEquals(0x3000, symbolPackage.getSectionAddress(2));
		assertEquals(0x3000, symbolPackage.getSectionLoadAddress(2));
		assertEquals(0x40, symbolPackage.getSectionLength(2));
		assertTrue(symbolPackage.isCodeSection(0));
		assertFalse(symbolPackage.isCodeSection(2));
		assertTrue(symbolPackage.isDataSection(2));
		// Index 3 is past the end, so each section query gives null, 0 or false.
		assertNull(symbolPackage.getSectionName(3));
		assertEquals(0, symbolPackage.getSectionAddress(3));
		assertEquals(0, symbolPackage.getSectionLoadAddress(3));
		assertEquals(0, symbolPackage.getSectionLength(3));
		assertFalse(symbolPackage.isDataSection(3));

		assertEquals(".lib", symbolPackage.getSectionNameByAddress(0x3010, false));
		assertNull(symbolPackage.getSectionNameByAddress(0x3010, true));
		byte[] anData = new byte[3];
		// Three bytes are asked for at 0x2002, but only 2 are returned.
		assertEquals(2, symbolPackage.getSectionDataByAddress(0x2002, anData));
		assertEquals(0, anData[0]);
		assertEquals("Hi", symbolPackage.getSectionStringDataByAddress(0x2000));
		assertEquals("Lib", symbolPackage.getSectionStringDataByAddress(0x3000));
		// The per-file lookup takes a section index, here -1.
		assertEquals("Hi", symbolPackage.getSymbolFiles()[0].getSectionStringDataByAddress(-1, 0x2000));
	}
}
