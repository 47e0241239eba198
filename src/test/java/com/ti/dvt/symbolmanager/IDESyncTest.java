package com.ti.dvt.symbolmanager;

import static org.junit.Assert.*;

import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDESymbolFile;
import com.ti.dvt.ideadapter.standin.StandInCPU;
import com.ti.dvt.ideadapter.standin.StandInIDE;
import com.ti.dvt.symbolmanager.ISymbolManager.ISymbolManagerEventListener;
import com.ti.dvt.symbolmanager.example.MapSymbolManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IDESyncTest {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private StandInIDE m_ide = new StandInIDE();
	private MapSymbolManager m_manager = new MapSymbolManager();
	/**
	 * Event ids in the order the manager fired them.
	 */
	private ArrayList<Integer> m_aEvent = new ArrayList<Integer>();
	private IDESymbolFile m_app;
	private IDESymbolFile m_lib;
	private StandInCPU m_cpu0;

	@Before
	public void connect() throws IOException {
		m_app = new IDESymbolFile(MapFiles.write(m_folder.getRoot(), "app.map", MapFiles.APP), 0, 0);
		m_lib = new IDESymbolFile(MapFiles.write(m_folder.getRoot(), "lib.map", MapFiles.LIB), 0, 0);
		m_ide.setConnected(true);
		// Registers the IDE as current so that CPU packages can be made; disconnect clears it so
		// that other test classes start with no IDE.
		IDEAdapterManager.setCurrentIDE(m_ide);
		m_cpu0 = m_ide.addCPU("cpu0");
		m_cpu0.setSymbolFileList(m_app);
		m_manager.addEventListener(new ISymbolManagerEventListener() {
			public void onSymbolManagerEvent(int eventId) {
				m_aEvent.add(eventId);
			}
		});
	}

	@After
	public void disconnect() {
		IDEAdapterManager.setCurrentIDE(null);
	}

	private String fileNames(ISymbolPackage symbolPackage) {
		return Arrays.toString(symbolPackage.getSymbolFiles());
	}

	@Test
	public void cpuPackagesFollowTheIDE() {
		StandInCPU cpu1 = m_ide.addCPU("cpu1");
		cpu1.setSymbolFileList(m_lib);
		ISymbolPackage symbolPackage = m_manager.getSymbolPackage(null, m_cpu0);
		assertEquals("cpu0", symbolPackage.toString());
		assertEquals("[" + m_app.getFileName() + "]", fileNames(symbolPackage));
		// Index 1 is main, because app.map lists _c_int00 first.
		assertEquals("main", symbolPackage.getSymbolByIndex(1).getSymbolName());
		m_manager.getSymbolPackage(null, cpu1);
		assertEquals(2, m_manager.getSymbolPackages().length);
		// Two files in all: app.map from cpu0's package and lib.map from cpu1's.
		assertEquals(2, m_manager.getSymbolFiles().length);

		m_ide.removeCPU("cpu1");
		// Removing cpu1 drops only its package.
		assertArrayEquals(new ISymbolPackage[] { symbolPackage }, m_manager.getSymbolPackages());
		assertTrue(m_manager.getSyncWithIDE());
		// Turning sync off on the manager also turns it off for the package already made.
		m_manager.setSyncWithIDE(false);
		assertFalse(symbolPackage.getSyncWithIDE());
		assertFalse(m_manager.getSyncWithIDE());
	}

	@Test
	public void noCPUPackagesWhileTheIDEIsNotConnected() {
		m_ide.setConnected(false);
		assertEquals(0, m_manager.getSymbolPackages().length);
		// While disconnected, no packages are listed and none is made, even for a CPU the IDE
		// still has.
		assertNull(m_manager.getSymbolPackage(null, m_cpu0));
	}

	@Test
	public void cpuEventsReloadThePackageAndTellTheListeners() {
		ISymbolPackage symbolPackage = m_manager.getSymbolPackage(null, m_cpu0);
		m_cpu0.setSymbolFileList(m_lib);
		// CPU event 0 rereads the CPU's list: lib.map replaces app.map in the same package, and
		// one SYMBOLS_CHANGED is fired.
		m_cpu0.raiseEvent(0);
		assertEquals("[" + m_lib.getFileName() + "]", fileNames(symbolPackage));
		assertEquals(Arrays.asList(ISymbolManagerEventListener.SYMBOLS_CHANGED), m_aEvent);

		ISymbolFile loaded = symbolPackage.getSymbolFiles()[0];
		// CPU event 1 clears and reloads: the same file comes back as a new object, and a second
		// event is fired.
		m_cpu0.raiseEvent(1);
		assertNotSame(loaded, symbolPackage.getSymbolFiles()[0]);
		assertEquals(2, m_aEvent.size());
	}

	/**
	 * A second manager's package of cpu0 listens right after the first one, which removes itself
	 * from the IDE on event 1: it must not be skipped.
	 */
	@Test
	public void ideEventsResyncOrDropThePackagesOfTheCPUTheyName() {
		ISymbolPackage package0 = m_manager.getSymbolPackage(null, m_cpu0);
		ISymbolPackage otherPackage0 = new MapSymbolManager().getSymbolPackage(null, m_cpu0);
		StandInCPU cpu1 = m_ide.addCPU("cpu1");
		cpu1.setSymbolFileList(m_lib);
		ISymbolPackage package1 = m_manager.getSymbolPackage(null, cpu1);
		m_cpu0.setSymbolFileList(m_app, m_lib);
		// IDE event 0 with null data resyncs cpu0's package to both files, and one SYMBOLS_CHANGED
		// is recorded.
		m_ide.raiseEvent(0, null);
		assertEquals(2, package0.getSymbolFiles().length);
		assertEquals(Arrays.asList(ISymbolManagerEventListener.SYMBOLS_CHANGED), m_aEvent);

		// Naming cpu0 detaches the packages of both managers and empties this one, while cpu1's
		// package keeps its CPU and file. Asking again for cpu0 makes a new package.
		m_ide.raiseEvent(1, "cpu0");
		assertNull(package0.getIDECPU());
		assertNull(otherPackage0.getIDECPU());
		assertEquals(0, package0.getSymbolFiles().length);
		assertSame(cpu1, package1.getIDECPU());
		assertEquals(1, package1.getSymbolFiles().length);
		assertEquals(2, m_aEvent.size());
		assertNotSame(package0, m_manager.getSymbolPackage(null, m_cpu0));
	}

	@Test
	public void nothingReloadsWithSyncOff() {
		ISymbolPackage symbolPackage = m_manager.getSymbolPackage(null, m_cpu0);
		m_manager.setSyncWithIDE(false);
		m_cpu0.setSymbolFileList(m_lib);
		// With sync off, neither the CPU event nor the IDE event changes the files or fires a
		// manager event.
		m_cpu0.raiseEvent(0);
		m_ide.raiseEvent(0, null);
		assertEquals("[" + m_app.getFileName() + "]", fileNames(symbolPackage));
		assertTrue(m_aEvent.isEmpty());
	}
}
