package com.ti.dvt.symbolmanager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Symbol maps the tests write into their temporary folder.
 */
final class MapFiles {
	/**
	 * .text is code and .data has four bytes. greeting has no end. The unknown_ name carries its
	 * range. There are two states, 32-bit then 16-bit, and three lines of main.
	 */
	static final String[] APP = { "section .text 0x1000 0x100 code", "section .data 0x2000 0x20 data 48690000",
			"symbol _c_int00 0x1000 0x1020 global function", "symbol main 0x1020 0x1080 global function",
			"symbol helper 0x1080 0x10c0 function", "symbol greeting 0x2000 -1 global", "symbol unknown_0x1200_0x12ff_ 0x1200 -1 function",
			"state 0x1000 0x1080 32", "state 0x1080 0x10c0 16",
			"line main main.c 0x1020 10", "line main main.c 0x1030 11", "line main main.c 0x1048 13" };
	/**
	 * lib's main lies in a data section, so it moves by the data offset. libdata lies past .lib's
	 * end and has no section.
	 */
	static final String[] LIB = { "section .lib 0x3000 0x40 data 4c696200", "symbol main 0x3000 0x3010 function",
			"symbol libdata 0x3020 -1" };

	/**
	 * Writes the lines to the named file in the folder and gives its path
	 */
	static String write(File folder, String sName, String... asLine) throws IOException {
		File file = new File(folder, sName);
		// Writes UTF-8 lines, one per entry, replacing any file of the same name.
		Files.write(file.toPath(), Arrays.asList(asLine));
		return file.getPath();
	}
}
