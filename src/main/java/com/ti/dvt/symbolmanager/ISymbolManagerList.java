package com.ti.dvt.symbolmanager;

/**
 * Interface individual clients can implement to provide their symbol managers.
 */
public interface ISymbolManagerList 
{
	/**
	 * Get a list of symbol managers
	 */	
	public ISymbolManager[] getSymbolManagerList();
}
