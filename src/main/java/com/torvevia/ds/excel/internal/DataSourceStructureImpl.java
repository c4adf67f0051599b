/*
 * Collects object infos for a data source in the order they are added and derives column specs
 * from them. getObject scans the list and returns the first object whose name equals the argument,
 * so a later object with the same name is never found by name, and a null argument finds nothing.
 */
package com.torvevia.ds.excel.internal;

import com.torvevia.ds.excel.ColumnSpec;
import com.torvevia.ds.excel.IDataSourceInfo;
import com.torvevia.ds.excel.IDataSourceStructure;
import com.torvevia.ds.excel.IObjectInfo;

import java.util.ArrayList;
import java.util.Collection;

public class DataSourceStructureImpl implements IDataSourceStructure {
	
	private final Collection<IObjectInfo> _objects = new ArrayList<IObjectInfo>();
	
	private final IDataSourceInfo _info;

	private static final IObjectInfo[] EMPTY_IOBJECTINFO_ARRAY = new IObjectInfo[0];
	
	public DataSourceStructureImpl(DataSourceInfoImpl info) {
		_info = info;
	}

	public IDataSourceInfo getDataSourceInfo() {
		return _info;
	}

	public IObjectInfo getObject(String name) {
		for(IObjectInfo o : _objects) {
			if(o.getName().equals(name))
				return o;
		}

		return null;
	}
	
	public void addObject(ObjectInfoImpl obj) {
		_objects.add(obj);
	}

	public IObjectInfo[] getObjects() {
		// Each call builds a new array, so changes to it leave the stored objects untouched.
		return _objects.toArray(EMPTY_IOBJECTINFO_ARRAY);
	}
	
	/**
	 * Each spec copies only the object's order index and type; the list is new on each call.
	 */
	public Collection<ColumnSpec> getColumnSpecs(){
		/* The collection of columns */
		Collection<ColumnSpec> columns = new ArrayList<ColumnSpec>(); 
		ColumnSpec columnSpec = null;
		for(IObjectInfo o : _objects){
			columnSpec = new ColumnSpec();
			columnSpec.setIndex(o.getOrderIndex());
			columnSpec.setType(o.getType());
			columns.add(columnSpec);
		}
		return columns;
	}
}
