/*
 * Pairs a column position with an ObjectTypes code; the type stays UNDEFINED until set.
 */
package com.torvevia.ds.excel;

public class ColumnSpec {
	private int _index=0;
	private int _type=ObjectTypes.UNDEFINED;
	
	public void setIndex(int index) {
		_index=index;
	}
	
	public int getIndex() {
		return _index;
	}
	
	public void setType(int type) {
		_type=type;
	}
	
	public int getType() {
		return _type;
	}
}
