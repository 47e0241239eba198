/*
 * Checks the SymbolManager registry and resolvePathName. The registry test works on the shared
 * singleton, resetting it with finalize before it sets a list that has no managers. The path tests
 * write app.map at the top of a temporary folder and again two folders below it. The current IDE
 * is cleared after each test.
 */
package com.ti.dvt.symbolmanager;

import static org.junit.Assert.*;

import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.standin.StandInIDE;
import com.ti.dvt.symbolmanager.SymbolManager.SymbolManagerEventListener;
import com.ti.dvt.symbolmanager.example.MapSymbolManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymbolManagerTest {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@After
	public void noIDE() {
		IDEAdapterManager.setCurrentIDE(null);
	}

	/**
	 * The only test that builds the SymbolManager singleton, so its list is the first one.
	 */
	@Test
	public void registryKeepsTheFirstListAndTellsListeners() throws Throwable {
		final ArrayList<Integer> aEvent = new ArrayList<Integer>();
		SymbolManagerEventListener listener = new SymbolManagerEventListener() {
			public void onSymbolManagerEvent(int eventId) {
				aEvent.add(eventId);
			}
		};
		// The listener is added before any list is set, so it receives CREATED and then
		// SYMBOLMANAGER_CHANGE.
		SymbolManager.addEventListener(listener);
		MapSymbolManager first = new MapSymbolManager();
		SymbolManager.setSymbolManagerList(first);
		assertSame(first, SymbolManager.get());
		assertEquals(Arrays.asList(SymbolManagerEventListener.CREATED, SymbolManagerEventListener.SYMBOLMANAGER_CHANGE), aEvent);

		// A later list is ignored: the first list and its manager stay current.
		SymbolManager.setSymbolManagerList(new MapSymbolManager());
		assertArrayEquals(new ISymbolManager[] { first }, SymbolManager.getSM().getSymbolManagerList());
		assertSame(first, SymbolManager.get());
		MapSymbolManager other = new MapSymbolManager();
		// set replaces the current manager and fires a third event, SYMBOLMANAGER_CHANGE.
		SymbolManager.set(other);
		assertSame(other, SymbolManager.get());
		assertEquals(3, aEvent.size());
		assertEquals(SymbolManagerEventListener.SYMBOLMANAGER_CHANGE, (int) aEvent.get(2));
		SymbolManager.removeEventListener(listener);

		// a first list with no managers is kept, and no manager becomes current
		SymbolManager.getSM().finalize();
		SymbolManager.setSymbolManagerList(new ISymbolManagerList() {
			public ISymbolManager[] getSymbolManagerList() {
				return new ISymbolManager[0];
			}
		});
		assertEquals(0, SymbolManager.getSM().getSymbolManagerList().length);
		assertNull(SymbolManager.get());
	}

	@Test
	public void resolvePathNameTakesAnAbsoluteFileElseEveryMatchInSubfolders() throws IOException {
		String sTop = MapFiles.write(m_folder.getRoot(), "app.map", MapFiles.APP);
		String sDeep = MapFiles.write(m_folder.newFolder("a", "b"), "app.map", MapFiles.APP);
		String[] asSearch = { m_folder.getRoot().getPath() };
		ArrayList<String> fullPaths = new ArrayList<String>();
		// An absolute file path gives just that file, in canonical form, without searching.
		SymbolManager.resolvePathName(sDeep, fullPaths, asSearch);
		assertEquals(Arrays.asList(new File(sDeep).getCanonicalPath()), fullPaths);

		fullPaths.clear();
		// A bare name gives every match under the search folder, the top one before the deeper
		// one.
		SymbolManager.resolvePathName("app.map", fullPaths, asSearch);
		assertEquals(Arrays.asList(new File(sTop).getCanonicalPath(), new File(sDeep).getCanonicalPath()), fullPaths);
	}

	@Test
	public void resolvePathNameSkipsRelativeAndMissingFoldersAndAsksTheIDEForProjects() throws IOException {
		File deep = m_folder.newFolder("a", "b");
		String sDeep = MapFiles.write(deep, "app.map", MapFiles.APP);
		// A relative folder, a missing folder and a project asked for with no current IDE all give
		// nothing.
		String[] asSearch = { "a", new File(m_folder.getRoot(), "missing").getPath(), SymbolManager.PROJECT_PATH + "demo" };
		ArrayList<String> fullPaths = new ArrayList<String>();
		SymbolManager.resolvePathName("app.map", fullPaths, asSearch);
		assertTrue(fullPaths.isEmpty());

		StandInIDE ide = new StandInIDE();
		ide.setProject("demo", deep);
		IDEAdapterManager.setCurrentIDE(ide);
		// Once the IDE maps project demo to a/b, the project entry finds the file there; the list
		// was empty, so it holds only that path.
		SymbolManager.resolvePathName("app.map", fullPaths, asSearch);
		assertEquals(Arrays.asList(new File(sDeep).getCanonicalPath()), fullPaths);
	}
}
