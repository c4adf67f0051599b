package com.torvevia.ds.excel;

import java.util.Collection;
import java.util.Vector;

/**
 * For Excel, the IteratorSpec contains:
 *  - the IDataSourceInfo
 *  - the chunksize, which is the expected number of rows in the chunk returned by the chunk iterator.
 *  - the list of ColumnSpec.
 */
public class IteratorSpec {
	private IDataSourceInfo _info=null;
	/**
	 * Defaults to 1000 rows per chunk. setChunkSize does no range check, so zero or negative
	 * values pass through.
	 */
	private int _chunkSize=1000;
	private Collection<ColumnSpec> _colSpecList=new Vector<ColumnSpec>();
	
	public IDataSourceInfo getInfo() {
		return _info;
	}
	
	public void setInfo(IDataSourceInfo info) {
		_info=info;
	}
	
	public int getChunkSize() {
		return _chunkSize;
	}
	
	public void setChunkSize(int chunkSize) {
		_chunkSize=chunkSize;
	}
	
	/**
	 * Returns the live collection, so changes by callers alter this spec.
	 */
	public Collection<ColumnSpec> getColumnSpecList() {
		return _colSpecList;
	}
	
	public void addColumnSpec(ColumnSpec colSpec) {
		_colSpecList.add(colSpec);
	}
}
