package com.torvevia.ds.excel;

import java.util.Collection;

public interface IDataSourceStructure {
	// Expose general data source information.
	public IDataSourceInfo getDataSourceInfo();
	
	// Retrieve an object that identifies the object in the data source.
	public IObjectInfo getObject(String objectPath);
	
	// Exposes all objects bound to this data source.
	public IObjectInfo[] getObjects();
	
	/**
	 * Each column spec pairs a column index with an ObjectTypes type.
	 */
	public Collection<ColumnSpec> getColumnSpecs();
}
