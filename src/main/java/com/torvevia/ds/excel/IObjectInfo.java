package com.torvevia.ds.excel;

import java.util.Collection;

/**
 * Describes and identifies data source objects (such as columns).
 *
 */
public interface IObjectInfo {
	public String getName();
	
	/**
	 * Type and qualification are read with the ObjectTypes and ObjectQualification constants.
	 */
	public int getType();
	
	public int getQualification();
	
	public int getOrderIndex();
	
	public Collection<String> getSampledDataItems();
}
