package com.torvevia.ds.excel.internal;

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
	/**
	 * The one-argument constructor also uses this type.
	 */
	private String _dsType = "EXCEL";
	private HashMap<String,String> _dsParams = null;
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	
	
	/*-------------------------------------------------------------------------------
	 * Constructor
	 *-------------------------------------------------------------------------------*/
	public DataSourceInfoImpl(String dsId) {
		this(dsId, "EXCEL");
	}
	
	public DataSourceInfoImpl(String dsId, String dsType) {
		super();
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

	public String getParam(String paramName) {
		return _dsParams.get(paramName);
	}


	/**
	 * Returns the values, not the names, of matching parameters, in HashMap order, which is
	 * unspecified.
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
		_dsParams.put(name, value);
	}

	public void clearParams() {
		_dsParams.clear();
	}

	/**
	 * Returns the live map, so changes to it change this object's parameters.
	 */
	public Map<String,String> getParams() {
		return _dsParams;
	}
	
	/**
	 * builds the range selection from the data source parameters
	 */
	public RangeSelection getRangeSelection(){
		// Missing or unknown text maps to 0, "all" to 1, "named_range" to 2 and "freehand_range"
		// to 3. Only modes 2 and 3 carry selected_range, which may be null.
		int mode = 0;
		String tmpStr = getParam("ds.custom.params.range_mode_selection");
		if(tmpStr == null || tmpStr.length() == 0)
			mode = 0;
		else if(tmpStr.equals("all"))
			mode = 1;
		else if(tmpStr.equals("named_range"))
			mode = 2;
		else if (tmpStr.equals("freehand_range"))
			mode = 3;
		else 
			mode = 0;

		// case of unknown mode or SELECTION ALL
		if(mode == 0 || mode == 1)
			return new RangeSelection(mode,"");
		else
			return new RangeSelection(mode,getParam("ds.custom.params.selected_range"));
	}

	
	/*-------------------------------------------------------------------------------
	 * the selected worksheet name
	 *-------------------------------------------------------------------------------*/
	public String getSelectedSheetName() {
		return getParam("ds.custom.params.selected_worksheet_name");
	}
	
	public boolean isFirstRawAsObjectNames(){
		// Boolean.valueOf gives true only for "true", in any case; any other text gives false.
		String tmpStr = getParam("ds.first_raw_as_object_names");
		if(tmpStr == null || tmpStr.length() == 0)
			return false;
		else
			return (Boolean.valueOf(tmpStr)).booleanValue();
	}

	/*-------------------------------------------------------------------------------
	 * Get the file path, the temporary one first.
	 *-------------------------------------------------------------------------------*/
	public String getFilePath() {
		// A non-empty temporary path takes precedence over the configured file path.
		String ret = getParam("tmp.ds.file_path");
		if (ret == null || ret.length() == 0) {
			ret = getParam("ds.custom.params.file_path");
		}
		return ret;
	}

	public String getCuid(){
		return getParam("ds.custom.params.cuid");
	}
	
	public String getLastUpdateTime(){
		return getParam("ds.custom.params.updatedtime");
	}
}
