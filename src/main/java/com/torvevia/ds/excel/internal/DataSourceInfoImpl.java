/*
 * Holds a data source's id, type and a map of named string parameters, and derives its typed
 * settings from that map each time they are asked for. Nothing is cached: the range selection,
 * sheet name, header-row flag, file path and the two repository values are each read through
 * getParam at call time, so a later addParam or clearParams changes their next result. Because
 * getParams() hands out the map itself, a caller that writes to it changes those results as well.
 */
package com.torvevia.ds.excel.internal;

import com.torvevia.ds.excel.DataSourceParamIds;
import com.torvevia.ds.excel.IDataSourceInfo;
import com.torvevia.ds.excel.RangeSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * The data source info holds the workbook connection parameters
 */
public class DataSourceInfoImpl implements IDataSourceInfo {

	private String _dsId = "";
	private String _dsType = DS_EXCEL_TYPE;
	private HashMap<String,String> _dsParams = null;
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	
	
	/*-------------------------------------------------------------------------------
	 * Constructor
	 *-------------------------------------------------------------------------------*/
	public DataSourceInfoImpl(String dsId) {
		this(dsId, DS_EXCEL_TYPE);
	}
	
	public DataSourceInfoImpl(String dsId, String dsType) {
		super();
		// Both constructors end here, so _dsParams is never null for the accessors below.
		_dsParams = new HashMap<String, String>();
		_dsId = dsId;
		_dsType = dsType;
	}

	public String getId() {
		return _dsId;
	}

	public String getType() {
		return _dsType;
	}

	/**
	 * Returns null both for a name never added and for one added with a null value, since HashMap
	 * accepts null values.
	 */
	public String getParam(String paramName) {
		return _dsParams.get(paramName);
	}


	/**
	 * Matches on keys by case-sensitive prefix and returns the values in HashMap iteration order,
	 * which has no defined order; no match gives an empty array.
	 */
	public String[] getParams(String paramNamePrefix) {
		List<String> list = new ArrayList<String>();
		for (Map.Entry<String, String> e: _dsParams.entrySet()) {
			if (e.getKey().startsWith(paramNamePrefix)) {
				list.add(e.getValue());
			}
		}
		return list.toArray(EMPTY_STRING_ARRAY);
	}
	
	public void addParam(String name,String value){
		// A second add with the same name replaces the earlier value.
		_dsParams.put(name, value);
	}

	public void clearParams() {
		_dsParams.clear();
	}

	/**
	 * Returns the backing map rather than a copy.
	 */
	public Map<String,String> getParams() {
		return _dsParams;
	}
	
	/**
	 * builds the range selection from the data source parameters
	 */
	public RangeSelection getRangeSelection(){
		// Matching is exact and case-sensitive, so unknown text, null or empty all end as the
		// undefined flag; all-cells and undefined modes get an empty range text, while named and
		// freehand modes carry the SELECTED_RANGE parameter, which may be null.
		int mode = DataSourceParamIds.UNDEFINED_SELECTION_MODE_FLAG;
		String tmpStr = getParam(DataSourceParamIds.RANGE_MODE_SELECTION);
		if(tmpStr == null || tmpStr.length() == 0)
			mode = DataSourceParamIds.UNDEFINED_SELECTION_MODE_FLAG;
		else if(tmpStr.equals(DataSourceParamIds.ALL_CELLS_SELECTION_MODE))
			mode = DataSourceParamIds.ALL_CELLS_SELECTION_MODE_FLAG;
		else if(tmpStr.equals(DataSourceParamIds.NAMED_RANGE_SELECTION_MODE))
			mode = DataSourceParamIds.NAMED_RANGE_SELECTION_MODE_FLAG;
		else if (tmpStr.equals(DataSourceParamIds.FREEHAND_RANGE_SELECTION_MODE))
			mode = DataSourceParamIds.FREEHAND_RANGE_SELECTION_MODE_FLAG;
		else 
			mode = DataSourceParamIds.UNDEFINED_SELECTION_MODE_FLAG;

		// case of unknown mode or SELECTION ALL
		if(mode == DataSourceParamIds.UNDEFINED_SELECTION_MODE_FLAG || mode == DataSourceParamIds.ALL_CELLS_SELECTION_MODE_FLAG)
			return new RangeSelection(mode,"");
		else
			return new RangeSelection(mode,getParam(DataSourceParamIds.SELECTED_RANGE));
	}

	
	/*-------------------------------------------------------------------------------
	 * the selected worksheet name
	 *-------------------------------------------------------------------------------*/
	public String getSelectedSheetName() {
		return getParam(DataSourceParamIds.SELECTED_WORKSHEET_NAME);
	}
	
	public boolean isFirstRawAsObjectNames(){
		// Boolean.parseBoolean gives true only for "true", in any case; any other text gives false.
		String tmpStr = getParam(DataSourceParamIds.FIRST_RAW_AS_OBJECT_NAMES);
		// A missing or empty parameter counts as false.
		if(tmpStr == null || tmpStr.length() == 0)
			return false;
		else
			return Boolean.parseBoolean(tmpStr);
	}

	/*-------------------------------------------------------------------------------
	 * Get the file path, the temporary one first.
	 *-------------------------------------------------------------------------------*/
	public String getFilePath() {
		// A temporary path that is null or empty falls back to DS_FILE_PATH; if neither is set the
		// result is null.
		String ret = getParam(DataSourceParamIds.DS_TMP_FILE_PATH);
		if (ret == null || ret.length() == 0) {
			ret = getParam(DataSourceParamIds.DS_FILE_PATH);
		}
		return ret;
	}

	public String getCuid(){
		// Raw parameter text, null when absent, as is the update time below.
		return getParam(DataSourceParamIds.DS_CUID);
	}
	
	public String getLastUpdateTime(){
		return getParam(DataSourceParamIds.DS_UPDATEDTIME);
	}
}
