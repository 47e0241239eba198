/*
 * Keeps a map of symbol packages keyed either by an IDE CPU's string form or by a joined list of
 * "file:codeOffset:dataOffset" entries, and refreshes the CPU-keyed entries against the connected
 * IDE's CPU list before package lookups. Packages are built by the subclass through
 * createSymbolPackage and registered with this manager as their listener. They are disposed when
 * their CPU leaves the IDE's list or reports a disconnection. Package change events are passed on
 * to manager listeners as SYMBOLS_CHANGED, and listener removal requested while firing is deferred
 * until the loop ends.
 */
package com.ti.dvt.symbolmanager;

import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class AbstractSymbolManager implements ISymbolManager
{
	/**
	 * Insertion-ordered map holding both kinds of package; only entries whose package has a CPU
	 * are ever pruned by getPackages, so file-based packages stay for the manager's lifetime.
	 */
	protected LinkedHashMap<String,ISymbolPackage> m_mapSymbolPackage = new LinkedHashMap<String,ISymbolPackage>();
	
	/**
	 * Result is true when every CPU-bound package syncs; file-only packages (null CPU) are
	 * ignored, so with no CPU packages the result is true; the call also refreshes the map through
	 * getSymbolPackages.
	 */
	public boolean getSyncWithIDE() {
		boolean bSyncWithIDE = true;
		for(ISymbolPackage symbolPackage : getSymbolPackages()){
			if(symbolPackage.getIDECPU() != null && !symbolPackage.getSyncWithIDE()){
				bSyncWithIDE = false;
				break;
			}
		}
		return bSyncWithIDE;
	}
	public void setSyncWithIDE(boolean bSyncWithIDE) {
		for(ISymbolPackage symbolPackage : getSymbolPackages()){
			if(symbolPackage.getIDECPU() != null)
				symbolPackage.setSyncWithIDE(bSyncWithIDE);
		}
	}
	
	/**
	 * Called from getPackages with null file names and a CPU, and from getSymbolPackage with the
	 * keyed file names and a null CPU.
	 */
	protected abstract ISymbolPackage createSymbolPackage(String[] aFileNames, IDECPU cpu);

	protected void getPackages(){
		IDE ide = IDEAdapterManager.getCurrentIDE();
		// With no connected IDE the map is left untouched, including packages for CPUs that may no
		// longer exist.
		if(ide == null || !ide.isConnected())
			return;
    	IDECPU[] aIDECPU = ide.getCPUList();
    	if(aIDECPU == null)
    		return;
    	ArrayList<String> ideCPUList = new ArrayList<String>();
    	for(int i=0; i<aIDECPU.length; i++){
    		ideCPUList.add(aIDECPU[i].toString());
			ISymbolPackage symbolPackage = m_mapSymbolPackage.get(aIDECPU[i].toString());
    		if(symbolPackage == null){
    			symbolPackage = createSymbolPackage(null, aIDECPU[i]);
    			symbolPackage.addEventListener(this);
    			m_mapSymbolPackage.put(aIDECPU[i].toString(), symbolPackage);
    		}
    		else if(symbolPackage instanceof AbstractSymbolPackage){
    			((AbstractSymbolPackage)symbolPackage).setIDECPU(aIDECPU[i]);
    		}
    	}    	
    	// The pruning pass runs only when the map size differs from the IDE's CPU count.
    	if(m_mapSymbolPackage.keySet().size() != aIDECPU.length){
    		Iterator<String> iterator = m_mapSymbolPackage.keySet().iterator();
    		while(iterator.hasNext()){
    			String sCPU = iterator.next();
    			// Removal goes through the iterator to avoid a ConcurrentModificationException;
    			// packages with a null CPU are file-based and are kept.
    			if(sCPU != null && !ideCPUList.contains(sCPU)){
    				ISymbolPackage symbolPackage = m_mapSymbolPackage.get(sCPU);
    				if(symbolPackage.getIDECPU() != null){
    					symbolPackage.removeEventListener(this);
    					iterator.remove();
    					if(symbolPackage instanceof AbstractSymbolPackage)
    						((AbstractSymbolPackage)symbolPackage).dispose();
    				}
    			}
    		}
    	}
    }

	public ISymbolPackage[] getSymbolPackages() {
		getPackages();
		return m_mapSymbolPackage.values().toArray(new ISymbolPackage[0]);
	}
	public ISymbolPackage getSymbolPackage(String[] aFileNames, IDECPU cpu) {
		return getSymbolPackage(aFileNames,new long[0],new long[0],cpu);
	}
	/**
	 * Example: files {"a.out","b.out"}, code offsets {256}, data offsets null gives the key
	 * "a.out:256:0, b.out:0:0"; an empty file name gets no suffix, so a single "" with no CPU
	 * yields an empty key and a null result.
	 */
	public ISymbolPackage getSymbolPackage(String[] aFileNames, long[] nCodeOffset, long[] nDataOffset, IDECPU cpu) {
		getPackages();
		String sSymbolPackageName = null;
		String[] aFilePackageNames = null;
		// package key: each file name with its code and data offsets, or the CPU name
		if(aFileNames != null && aFileNames.length > 0){
			aFilePackageNames = new String[aFileNames.length];
			aFilePackageNames[0] = aFileNames[0];
			if(nCodeOffset != null && nCodeOffset.length > 0)
				aFilePackageNames[0] +=  ":" + nCodeOffset[0];
			else if(aFilePackageNames[0].length() > 0)
				aFilePackageNames[0] +=  ":0";
			if(nDataOffset != null && nDataOffset.length > 0)
				aFilePackageNames[0] +=  ":" + nDataOffset[0];
			else if(aFilePackageNames[0].length() > 0)
				aFilePackageNames[0] +=  ":0";
			sSymbolPackageName = aFilePackageNames[0];
			for(int i=1; i<aFileNames.length; i++){
				aFilePackageNames[i] = aFileNames[i];
				if(nCodeOffset != null && nCodeOffset.length > i)
					aFilePackageNames[i] +=  ":" + nCodeOffset[i];
				else if(aFilePackageNames[i].length() > 0)
					aFilePackageNames[i] +=  ":0";
				if(nDataOffset != null && nDataOffset.length > i)
					aFilePackageNames[i] +=  ":" + nDataOffset[i];
				else if(aFilePackageNames[i].length() > 0)
					aFilePackageNames[i] +=  ":0";
				sSymbolPackageName += ", " + aFilePackageNames[i];
			}
		}
		// A CPU overrides the file-based key, so the file names and offsets are then ignored.
		if(cpu != null)
			sSymbolPackageName = cpu.toString();
		if(sSymbolPackageName == null || sSymbolPackageName.length() == 0)
			return null;
		ISymbolPackage symbolPackage = m_mapSymbolPackage.get(sSymbolPackageName);
		// New packages are created here only for file lookups without a CPU; a CPU not already in
		// the map yields null.
		if(aFileNames != null && cpu == null && symbolPackage == null){
			symbolPackage = createSymbolPackage(aFilePackageNames, cpu);
			symbolPackage.addEventListener(this);
			m_mapSymbolPackage.put(sSymbolPackageName, symbolPackage);
			int i = 0;
			for(String sFileName : aFileNames){
				// The file is loaded under its trimmed name while the map key keeps the untrimmed
				// one.
				sFileName = sFileName.trim();
				symbolPackage.loadSymbols(sFileName, nCodeOffset != null && nCodeOffset.length > i ? nCodeOffset[i] : 0,
						nDataOffset != null && nDataOffset.length > i ? nDataOffset[i] : 0);
				i = i+1;
			}
		}
		else if(symbolPackage != null){
			// Existing CPU packages first reconcile with the IDE; then each file is passed back to
			// loadSymbols, which in the base class keeps it if unchanged on disk and drops it
			// otherwise.
			if(symbolPackage instanceof AbstractSymbolPackage){
				((AbstractSymbolPackage)symbolPackage).synchronizeWithIDE();
			}
			// A snapshot array is taken so that files removed by loadSymbols do not disturb the
			// loop.
			ISymbolFile[] aSymbolFile = symbolPackage.getSymbolFiles();
			for(ISymbolFile symbolFile : aSymbolFile){
				symbolPackage.loadSymbols(symbolFile);
			}			
		}
		return symbolPackage;
	}
	public ISymbolFile[] getSymbolFiles() {
    	ISymbolPackage[] symbolPackages = getSymbolPackages();
    	ArrayList<ISymbolFile> symbolFileList = new ArrayList<ISymbolFile>();
        for(int i=0; i<symbolPackages.length; i++)
        	symbolFileList.addAll(Arrays.asList(symbolPackages[i].getSymbolFiles()));
		return symbolFileList.toArray(new ISymbolFile[0]);
	}
	public ISymbolFile[] getSymbolFiles(String[] aFileNames, IDECPU cpu) {
		ISymbolPackage symbolPackage = getSymbolPackage(aFileNames,cpu);
		if(symbolPackage != null)
			return symbolPackage.getSymbolFiles();
		return new ISymbolFile[0];
	}
	
	/**
	 * On disconnection the package is found by its CPU's string form, unregistered and disposed,
	 * and manager listeners are told the symbols changed.
	 */
	public void onSymbolPackageEvent(int event, ISymbolPackage symbolPkg) {
		if(event == SYMBOLS_CHANGED)
			fireEvent(ISymbolManagerEventListener.SYMBOLS_CHANGED);
		else if(event == IDE_CPU_DISCONNECTED && symbolPkg.getIDECPU() != null){
			ISymbolPackage symbolPackage = m_mapSymbolPackage.remove(symbolPkg.getIDECPU().toString());
			symbolPackage.removeEventListener(this);
			if(symbolPackage instanceof AbstractSymbolPackage)
				((AbstractSymbolPackage)symbolPackage).dispose();
			fireEvent(ISymbolManagerEventListener.SYMBOLS_CHANGED);
		}
	}
	
	private ArrayList<ISymbolManagerEventListener> eventListeners = new ArrayList<ISymbolManagerEventListener>();
	/**
	 * Set for the duration of fireEvent so removeEventListener queues instead of editing the list
	 * being walked.
	 */
	private boolean eventFiring = false;
	private ArrayList<ISymbolManagerEventListener> eventListenersToRemove = new ArrayList<ISymbolManagerEventListener>();

	public void addEventListener(ISymbolManagerEventListener listener) {
		if (listener == null)
			return;
		this.eventListeners.add(listener);
	}

	public void removeEventListener(ISymbolManagerEventListener listener) {
		if (!eventFiring)
			this.eventListeners.remove(listener);
		else
			eventListenersToRemove.add(listener);
	}
	
	/**
	 * The size is re-read on each pass, so listeners added during firing are also notified; queued
	 * removals are applied only after every listener has run.
	 */
	protected void fireEvent(int event) {
		this.eventFiring = true;
		for (int i = 0; i < this.eventListeners.size(); i++) {
			this.eventListeners.get(i).onSymbolManagerEvent(event);
		}
		this.eventFiring = false;
		while (eventListenersToRemove.size() > 0) {
			ISymbolManagerEventListener listener = eventListenersToRemove.remove(0);
			this.eventListeners.remove(listener);
		}
	}
}
