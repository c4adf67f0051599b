/*
 * Describes a created iterator: its id, the number of rows it yields and the number excluded.
 */
package com.torvevia.ds.excel;

public class IteratorInfo {
	private int _iteratorId=0;
	private int _rowCount=0;
	private int _excludedRowCount=0;
	
	public int getIteratorId() {
		return _iteratorId;
	}

	public void setIteratorId(int _iteratorId) {
		this._iteratorId = _iteratorId;
	}

	public int getRowCount() {
		return _rowCount;
	}

	public void setRowCount(int rowCount) {
		_rowCount=rowCount;
	}

	public int getExcludedRowCount() {
		return _excludedRowCount;
	}

	public void setExcludedRowCount(int excludedRowCount) {
		_excludedRowCount=excludedRowCount;
	}

	/**
	 * Equality and hash use only the iterator id, so infos with equal ids but different row counts
	 * are equal.
	 */
	@Override
	public int hashCode() {
		final int prime=31;
		int result=1;
		// Example: id 5 gives 31*1+5 = 36.
		result=prime*result+_iteratorId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this==obj)
			return true;
		if (obj==null)
			return false;
		if (getClass()!=obj.getClass())
			return false;
		final IteratorInfo other=(IteratorInfo)obj;
		if (_iteratorId!=other._iteratorId)
			return false;
		return true;
	}
}
