package com.torvevia.ds.excel;

import java.util.Map;

/**
 * Contains data source general information.
 *<br/><br/>
 * Data source free parameters are retrieved by invoking the <code>getParam</code> and <code>getParams</code>.
 * Specific parameters are also available using reserved data source parameters identifiers.
 * See {@link DataSourceParamIds} for further details.
 *
 */
public interface IDataSourceInfo {
	/*
	 * Data source type for Excel data source.
	 *
	 */
	public static final String DS_EXCEL_TYPE="EXCEL";
	
	
	/*
	 * The id of the data source.
	 *
	 */
	public String getId();
	
	/*
	 * Returns the type of this data source.
	 *
	 */
	public String getType();

	/**
	 * Keys are DataSourceParamIds identifiers or free parameter names.
	 */
	public void addParam(String key, String value);
	
	public String getParam(String key);
	
	public String[] getParams(String key);

	public Map<String,String> getParams();

	/**
	 * The mode is a DataSourceParamIds flag, and the range is empty for undefined and all-cells
	 * modes.
	 */
	public RangeSelection getRangeSelection();
	
	public String getSelectedSheetName();
	
	public String getFilePath();

	/**
	 * Tells if the first row of data is used as object names.
	 *
	 */
	public boolean isFirstRawAsObjectNames();
	
	public String getCuid();
	
	public String getLastUpdateTime();
}
