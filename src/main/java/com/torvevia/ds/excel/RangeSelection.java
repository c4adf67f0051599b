/*
 * Holds a range selection mode flag and its range text.
 */
package com.torvevia.ds.excel;

public class RangeSelection {

	private int _selMode=0;
	
	private String _selRange="";
	
	public RangeSelection(int selMode, String selRange) {
		_selMode=selMode;
		_selRange=selRange;
	}
	
	public int getSelectionMode() {
		return _selMode;
	}
	
	public String getSelectedRange() {
		// Undefined and all-cells modes return an empty range whatever text is stored, so only
		// named and freehand modes expose it.
		if ((_selMode==DataSourceParamIds.UNDEFINED_SELECTION_MODE_FLAG) || (_selMode==DataSourceParamIds.ALL_CELLS_SELECTION_MODE_FLAG)) {
			return "";
		}
		
		return _selRange;
	}
}
