package com.ti.dvt.symbolmanager.example;

import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDESymbolFile;
import com.ti.dvt.ideadapter.standin.StandInCPU;
import com.ti.dvt.ideadapter.standin.StandInIDE;
import com.ti.dvt.symbolmanager.ISymbol;
import com.ti.dvt.symbolmanager.ISymbolFile;
import com.ti.dvt.symbolmanager.ISymbolPackage;
import com.ti.dvt.symbolmanager.SymbolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Opens the symbol maps given as arguments through the symbol manager and prints their symbols
 * and sections, then the packages once a CPU of the stand-in IDE has the same maps loaded.
 */
public class Example {
	/**
	 * Needs at least one map path. The folder of the first one becomes the project folder.
	 */
	public static void main(String[] args) {
		MapSymbolManager manager = new MapSymbolManager();
		SymbolManager.setSymbolManagerList(manager);

		// the stand-in IDE has a project "example" at the folder of the maps
		StandInIDE ide = new StandInIDE();
		// With no arguments, args[0] throws ArrayIndexOutOfBoundsException before anything is
		// registered.
		ide.setProject("example", new File(args[0]).getAbsoluteFile().getParentFile());
		ide.setConnected(true);
		IDEAdapterManager.setCurrentIDE(ide);

		String[] aFileNames = new String[args.length];
		IDESymbolFile[] aIDESymbolFile = new IDESymbolFile[args.length];
		for (int i = 0; i < args.length; i++) {
			ArrayList<String> fullPaths = new ArrayList<String>();
			// Only the file name is looked up inside the project. Each map must therefore lie in
			// the first map's folder or below it.
			SymbolManager.resolvePathName(new File(args[i]).getName(), fullPaths,
					new String[] { SymbolManager.PROJECT_PATH + "example" });
			// Takes the first match. A map that is not found leaves the list empty, and get(0)
			// throws.
			aFileNames[i] = fullPaths.get(0);
			// Offsets of 0 give the CPU's package the same addresses as the package opened by file
			// name.
			aIDESymbolFile[i] = new IDESymbolFile(aFileNames[i], 0, 0);
		}

		ISymbolPackage symbolPackage = SymbolManager.get().getSymbolPackage(aFileNames, null);
		System.out.println("Package " + symbolPackage);
		// symbol indexes are each file's own: the package asks every file with the same index
		for (ISymbolFile symbolFile : symbolPackage.getSymbolFiles()) {
			for (int i = 0; i < symbolFile.getNumberSymbols(); i++) {
				ISymbol symbol = symbolFile.getSymbolByIndex(i);
				// A load address of -1 is passed through as it stands.
				System.out.printf("  symbol  %-10s 0x%08x  section %-6s  in function %s%n", symbol, symbol.getAbsoluteValue(),
						symbol.getSectionName(), symbolPackage.getFunctionSymbolByAddress(symbol.getAbsoluteValue(), -1, false));
			}
		}
		for (int i = 0; i < symbolPackage.getNumSections(); i++) {
			System.out.printf("  section %-10s 0x%08x  length 0x%x  %s%n", symbolPackage.getSectionName(i),
					symbolPackage.getSectionAddress(i), symbolPackage.getSectionLength(i), symbolPackage.isCodeSection(i) ? "code"
							: "data  text \"" + symbolPackage.getSectionStringDataByAddress(symbolPackage.getSectionAddress(i)) + "\"");
		}

		// a CPU of the IDE with the same maps loaded gets a package of its own
		StandInCPU cpu = ide.addCPU("cpu0");
		cpu.setSymbolFileList(aIDESymbolFile);
		// Called only to make the package of cpu0. The loop below lists it with the manager's
		// other packages.
		manager.getSymbolPackage(null, cpu);
		for (ISymbolPackage cpuPackage : manager.getSymbolPackages())
			System.out.println("Package " + cpuPackage + ": " + Arrays.toString(cpuPackage.getSymbolFiles()));
	}
}
