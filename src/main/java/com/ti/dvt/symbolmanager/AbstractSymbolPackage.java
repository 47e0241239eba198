/*
 * Holds the symbol files of one package, optionally bound to an IDE CPU, and answers address, name
 * and section queries by asking each file in list order and returning the first non-null or
 * positive answer. Section indices run across all files, and a running offset maps each one to a
 * file and a local index. When bound to a CPU it listens to both the IDE and the CPU, and
 * reconciles its file list with the CPU's symbol file list. It notifies its listeners, normally
 * the manager, of symbol changes or CPU disconnection. dispose releases the files and the listener
 * registrations, and setIDECPU calls it before rebinding.
 */
package com.ti.dvt.symbolmanager;

import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ideadapter.IDESymbolFile;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Element;

public abstract class AbstractSymbolPackage implements ISymbolPackage 
{	
	/**
	 * List order decides which file answers a query when several could.
	 */
	protected ArrayList<ISymbolFile> m_aSymbolFiles = new ArrayList<ISymbolFile>();
	protected ISymbolManager m_symbolManager;
	/**
	 * Stored as given, possibly as "file:code:data" keys from the manager; here it is read only by
	 * toString.
	 */
	protected String[] m_aFileNames;
	protected boolean m_bSyncWithIDE = true;
	protected IDECPU m_cpu;
	private boolean m_bGenFunctions = false;
	private Element m_userFunctionsNode = null;
	
	/**
	 * With a null CPU, setIDECPU returns at once because m_cpu is already null; otherwise it
	 * registers this package with the CPU and its IDE.
	 */
	public AbstractSymbolPackage(ISymbolManager symbolManager, String[] aFileNames, IDECPU cpu) {
		super();
		m_symbolManager = symbolManager;
		m_aFileNames = aFileNames;
		setIDECPU(cpu);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Releases files and listener registrations if the package is collected without an
		// explicit dispose.
		dispose();
		super.finalize();
	}
	
	/**
	 * Clearing m_cpu makes getIDECPU return null afterwards, so the manager then treats the
	 * package as file-based.
	 */
	public void dispose() {
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			if(symbolFile instanceof AbstractSymbolFile){
				((AbstractSymbolFile)symbolFile).dispose();
			}
		}
		m_aSymbolFiles.clear();
		if(m_cpu != null){
			if(m_cpu.getIDE() != null)
				m_cpu.getIDE().removeEventListener(this);
			m_cpu.removeEventListener(this);
			m_cpu = null;
		}
	}
	
	/**
	 * Returns null when the package has neither file names nor a CPU.
	 */
	public String toString(){
		if(m_aFileNames != null)
			return String.join(", ", m_aFileNames);
		if(m_cpu != null)
			return m_cpu.toString();
		return null;
	}
	public ISymbolManager getSymbolManager() {
		return m_symbolManager;
	}
	public IDECPU getIDECPU() {
		return m_cpu;
	}
	/**
	 * Rebinding discards every loaded file; registration happens only when the CPU has an IDE.
	 */
	protected void setIDECPU(IDECPU cpu) {
		if(m_cpu == cpu)
			return;
		dispose();
		m_cpu = cpu;
		if(m_cpu != null && m_cpu.getIDE() != null){
			m_cpu.getIDE().addEventListener(this);
			m_cpu.addEventListener(this);
		}
	}
	
	public boolean getSyncWithIDE() {
		return m_bSyncWithIDE;
	}
	public void setSyncWithIDE(boolean bSyncWithIDE) {
		m_bSyncWithIDE = bSyncWithIDE;
	}
	
	public boolean isGenFunction(){
		return m_bGenFunctions;
	}
	
	public void setGenFunction(boolean bGenFunctions){
		m_bGenFunctions = bGenFunctions;
	}
	
	public Element getUserFunctionsNode(){
		return m_userFunctionsNode;
	}
	
	public void setFunctionsNode(Element userFunctionsNode){
		m_userFunctionsNode = userFunctionsNode;
	}
	
	public ISymbolFile loadSymbols(ISymbolFile symbolFile) {
		return loadSymbols(symbolFile.getSymbolFileName(), symbolFile.getCodeOffset(), symbolFile.getDataOffset());
	}

	
	/**
	 * The base version only revalidates the cache and never adds a file: a match needs the same
	 * name ignoring case and equal offsets, and is returned only if its modification time is
	 * unchanged, otherwise it is removed and null is returned. File.lastModified gives 0 for a
	 * missing file.
	 */
	public ISymbolFile loadSymbols(String sFileName, long nCodeOffset, long nDataOffset) {
		ISymbolFile[] aSymbolFile = getSymbolFiles();
		// Iterates a snapshot array, so removeSymbolFile inside the loop is allowed.
		for(ISymbolFile symbolFile: aSymbolFile){
			if(symbolFile.getSymbolFileName().equalsIgnoreCase(sFileName) && symbolFile.getCodeOffset() == nCodeOffset && symbolFile.getDataOffset() == nDataOffset){
				File file = new File(sFileName);
				long time = file.lastModified();
				if(time == symbolFile.lastModified())
					return symbolFile;
				removeSymbolFile(symbolFile);
			}
		}
		return null;
	}
	
	public ISymbolFile[] getSymbolFiles() {
		return m_aSymbolFiles.toArray(new ISymbolFile[m_aSymbolFiles.size()]);
	}
	
	public int getNumberSymbols(){
		int nNumberSymbols = 0;
		for(ISymbolFile symbolFile : m_aSymbolFiles) 
			nNumberSymbols += symbolFile.getNumberSymbols();
		return nNumberSymbols;
	}
	
	public void removeAllSymbolFiles(){
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			if(symbolFile instanceof AbstractSymbolFile){
				((AbstractSymbolFile)symbolFile).dispose();
			}
		}
		m_aSymbolFiles.clear();
	}
	
	public void removeSymbolFile(ISymbolFile symbolFile){
		m_aSymbolFiles.remove(symbolFile);
		if(symbolFile instanceof AbstractSymbolFile){
			((AbstractSymbolFile)symbolFile).dispose();
		}
	}
	
	public ISymbol getSymbolByIndex(int index){
		ISymbol symbol = null;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			symbol = symbolFile.getSymbolByIndex(index);
			if(symbol != null)
				break;
		}
		return symbol;
	}
	
	public ISymbol getBestSymbolByAddress(long nAddress, boolean bExactMatch) {
		return getBestSymbolByAddress(nAddress, bExactMatch, false);
	}
	
	public ISymbol getBestSymbolByAddress(long nAddress, boolean bExactMatch, boolean bGlobalPriority) {
		ISymbol symbol = null;
		// Masks the address to 32 bits, for example -4 becomes 0xFFFFFFFC.
		nAddress &= 0xFFFFFFFFL;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			symbol = symbolFile.getBestSymbolByAddress(nAddress,bExactMatch,bGlobalPriority);
			if(symbol != null)
				break;
		}
		return symbol;		
	}
	
	public ISymbol[] getSymbolByAddress(long nAddress, boolean bExactMatch) {
		ISymbol[] symbol = null;
		nAddress &= 0xFFFFFFFFL;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			symbol = symbolFile.getSymbolByAddress(nAddress,bExactMatch);
			if(symbol != null)
				break;
		}
		return symbol;
	}
	
	public ISymbol getSymbolByName(String sName) {
		ISymbol symbol = null;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			symbol = symbolFile.getSymbolByName(sName);
			if(symbol != null)
				break;
		}
		return symbol;
	}
	
	public ISymbol getFunctionSymbolByAddress(long nAddress, long nLoadAddress, boolean bExactMatch) {
		ISymbol symbol = null;
		nAddress &= 0xFFFFFFFFL;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			symbol = symbolFile.getFunctionSymbolByAddress(nAddress, nLoadAddress, bExactMatch);
			if(symbol != null)
				break;
		}
		return symbol;
	}
	
	public ISymbol getFunctionSymbolByName(String sName) {
		ISymbol symbol = null;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			symbol = symbolFile.getFunctionSymbolByName(sName);
			if(symbol != null)
				break;
		}
		return symbol;
	}
	
	public String getSectionNameByAddress(long nAddress, boolean bExactMatch) {
		return getSectionNameByAddress(nAddress,-1, bExactMatch);
	}
	
	/**
	 * nLoadAddress is not passed to the files; the lookup uses only the masked address.
	 */
	public String getSectionNameByAddress(long nAddress, long nLoadAddress, boolean bExactMatch) {
		String sSectionName = null;
		nAddress &= 0xFFFFFFFFL;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			sSectionName = symbolFile.getSectionNameByAddress(nAddress, bExactMatch);
			if(sSectionName != null)
				break;
		}
		return sSectionName;
	}
	
	public long getSectionDataByAddress(long nAddress, byte[] anSectionData) {
		return getSectionDataByAddress(nAddress,-1, anSectionData);
	}
	
	/**
	 * Each file fills anSectionData itself; the first file reporting a positive byte count wins,
	 * and 0 means no file had data there.
	 */
	public long getSectionDataByAddress(long nAddress, long nLoadAddress, byte[] anSectionData) {
		long nDataRead = 0;
		nAddress &= 0xFFFFFFFFL;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			nDataRead = symbolFile.getSectionDataByAddress(nAddress, anSectionData);
			if(nDataRead > 0)
				break;
		}
		return nDataRead;		
	}
	
	public String getSectionStringDataByAddress(long nAddress) {
		return getSectionStringDataByAddress(nAddress,-1);
	}

	public String getSectionStringDataByAddress(long nAddress, long nLoadAddress) {
		String sData = null;
		nAddress &= 0xFFFFFFFFL;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			sData = symbolFile.getSectionStringDataByAddress(nAddress);
			if(sData != null)
				break;
		}
		return sData;		
	}
	
	public int getNumSections() {
		int numSections = 0;
		for(ISymbolFile symbolFile : m_aSymbolFiles)
			numSections += symbolFile.getNumSections();
		return numSections;
	}
	
	/**
	 * Example: with files of 3 and 5 sections, index 4 fails 4 < 3 on the first, moves the offset
	 * to 3, then passes 4 < 8, so the second file is returned; the other section methods pass it
	 * local index 1.
	 */
	public ISymbolFile getSection(int sectionIndex){
		int index = 0;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			int numSections = symbolFile.getNumSections();
			if(sectionIndex < index + numSections){
				return symbolFile;
			}
			index += numSections;
		}
		return null;
	}
	
	public long getSectionAddress(int sectionIndex){
		int index = 0;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			int numSections = symbolFile.getNumSections();
			if(sectionIndex < index + numSections){
				return symbolFile.getSectionAddress(sectionIndex-index);
			}
			index += numSections;
		}
		return 0;
	}

	public long getSectionLoadAddress(int sectionIndex){
		int index = 0;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			int numSections = symbolFile.getNumSections();
			if(sectionIndex < index + numSections){
				return symbolFile.getSectionLoadAddress(sectionIndex-index);
			}
			index += numSections;
		}
		return 0;
	}
	
	public long getSectionLength(int sectionIndex){
		int index = 0;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			int numSections = symbolFile.getNumSections();
			if(sectionIndex < index + numSections){
				return symbolFile.getSectionLength(sectionIndex-index);
			}
			index += numSections;
		}
		return 0;
	}

	public String getSectionName(int sectionIndex){
		int index = 0;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			int numSections = symbolFile.getNumSections();
			if(sectionIndex < index + numSections){
				return symbolFile.getSectionName(sectionIndex-index);
			}
			index += numSections;
		}
		return null;
	}
	
	public boolean isCodeSection(int sectionIndex){
		int index = 0;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			int numSections = symbolFile.getNumSections();
			if(sectionIndex < index + numSections){
				return symbolFile.isCodeSection(sectionIndex-index);
			}
			index += numSections;
		}
		return false;
	}
	
	public boolean isDataSection(int sectionIndex){
		int index = 0;
		for(ISymbolFile symbolFile : m_aSymbolFiles) {
			int numSections = symbolFile.getNumSections();
			if(sectionIndex < index + numSections){
				return symbolFile.isDataSection(sectionIndex-index);
			}
			index += numSections;
		}
		return false;
	}

	
	/**
	 * Two passes compare names exactly and case-sensitively, ignoring offsets: first load IDE
	 * files not yet present, then remove loaded files the IDE no longer lists. The result is true
	 * if either pass acted, even if the load returned null.
	 */
	public boolean synchronizeWithIDE(){
		boolean bSymbolsChanged = false;
		if(getIDECPU() != null && getSymbolManager() != null && getSyncWithIDE()){
	    	IDESymbolFile[] aIDESymbolFile = getIDECPU().getSymbolFileList();
			// The snapshot is taken before loading, so files loaded in the first pass are not
			// checked again in the second.
			ISymbolFile[] aSymbolFile = getSymbolFiles();
			for(int i=0; i<aIDESymbolFile.length; i++){
				boolean bFound = false;
				for(int j=0; j<aSymbolFile.length; j++){
					if(aIDESymbolFile[i].getFileName().equals(aSymbolFile[j].getSymbolFileName())){
						bFound = true;
						break;
					}
				}
				if(!bFound){
					loadSymbols(aIDESymbolFile[i].getFileName(), aIDESymbolFile[i].getCodeOffset(), aIDESymbolFile[i].getDataOffset());
					bSymbolsChanged = true;
				}
			}
			for(int i=0; i<aSymbolFile.length; i++){
				boolean bFound = false;
				for(int j=0; j<aIDESymbolFile.length; j++){
					if(aIDESymbolFile[j].getFileName().equals(aSymbolFile[i].getSymbolFileName())){
						bFound = true;
						break;
					}
				}
				if(!bFound){
					removeSymbolFile(aSymbolFile[i]);
					bSymbolsChanged = true;
				}
			}
		}
		return bSymbolsChanged;
	}
	
	public void onIDEEvent(int event, String data){
		// Events 0 and 2 trigger a reconcile; events 1 and 7 report disconnection only when data
		// names this package's CPU.
		if((event == 0 || event == 2) && synchronizeWithIDE())
			fireEvent(ISymbolPackageEventListener.SYMBOLS_CHANGED);
		if((event == 1 || event == 7) && getIDECPU().toString().equals(data)){
			fireEvent(ISymbolPackageEventListener.IDE_CPU_DISCONNECTED);
		}
	}
	
	public void onIDECPUEvent(int event){
		// Gated on the manager-wide sync flag; event 1 first drops every file, so the reconcile
		// then reloads the CPU's whole list.
		if((event == 0 || event == 1) && getSymbolManager().getSyncWithIDE()){
			if(event == 1)
				removeAllSymbolFiles();
			if(synchronizeWithIDE())
				fireEvent(ISymbolPackageEventListener.SYMBOLS_CHANGED);
		}
	}

	private ArrayList<ISymbolPackageEventListener> eventListeners = new ArrayList<ISymbolPackageEventListener>();
	private boolean eventFiring = false;
	private ArrayList<ISymbolPackageEventListener> eventListenersToRemove = new ArrayList<ISymbolPackageEventListener>();

	public void addEventListener(ISymbolPackageEventListener listener) {
		if (listener == null)
			return;
		this.eventListeners.add(listener);
	}

	public void removeEventListener(ISymbolPackageEventListener listener) {
		if (!eventFiring)
			this.eventListeners.remove(listener);
		else
			eventListenersToRemove.add(listener);
	}

	protected void fireEvent(int event) {
		this.eventFiring = true;
		for (int i = 0; i < this.eventListeners.size(); i++) {
			ISymbolPackageEventListener listener = this.eventListeners.get(i);
			// Listeners queued for removal during this firing are skipped, and the removal itself
			// is applied after the loop.
			if(!eventListenersToRemove.contains(listener))
				listener.onSymbolPackageEvent(event, this);
		}
		this.eventFiring = false;
		while (eventListenersToRemove.size() > 0) {
			ISymbolPackageEventListener listener = eventListenersToRemove.remove(0);
			this.eventListeners.remove(listener);
		}
	}
}
