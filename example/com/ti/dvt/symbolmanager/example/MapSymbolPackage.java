package com.ti.dvt.symbolmanager.example;

import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.symbolmanager.AbstractSymbolPackage;
import com.ti.dvt.symbolmanager.ISymbolFile;
import com.ti.dvt.symbolmanager.ISymbolManager;

import java.io.IOException;

/**
 * A symbol package of symbol maps.
 */
public class MapSymbolPackage extends AbstractSymbolPackage
{
	public MapSymbolPackage(ISymbolManager symbolManager, String[] aFileNames, IDECPU cpu) {
		super(symbolManager, aFileNames, cpu);
	}

	/**
	 * Returns the file already loaded and unchanged on disk, else reads the map anew; a map that
	 * can't be read gives null.
	 */
	public ISymbolFile loadSymbols(String sFileName, long nCodeOffset, long nDataOffset) {
		ISymbolFile symbolFile = super.loadSymbols(sFileName, nCodeOffset, nDataOffset);
		if(symbolFile != null)
			return symbolFile;
		try {
			symbolFile = new MapSymbolFile(this, sFileName, nCodeOffset, nDataOffset);
		} catch (IOException e) {
			return null;
		}
		// Only maps read in full join the package's files.
		m_aSymbolFiles.add(symbolFile);
		return symbolFile;
	}
}
