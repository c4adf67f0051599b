package com.torvevia.ds.excel;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains data source information used to open a data source.
 *
 */
public class DataSourceSpec {
	private String _name="";
	private String _type="";
	/**
	 * A missing key yields null, and adding an existing key replaces its value.
	 */
	private final Map<String,String> _params=new HashMap<String,String>();

	public String getName() {
		return _name;
	}
	
	public void setName(String name) {
		_name=name;
	}
	
	public String getType() {
		return _type;
	}
	
	public void setType(String type) {
		_type=type;
	}
	
	public void addParam(String key, String value) {
		_params.put(key,value);
	}
	
	public void removeParam(String key) {
		_params.remove(key);
	}
	
	public String getParam(String key) {
		return _params.get(key);
	}
	
	/**
	 * Retrieves the temporary workbook file path if one is set, otherwise the file path parameter.
	 *
	 */
	public String getFilePath() {
		String tmpfilePath=getParam(DataSourceParamIds.DS_TMP_FILE_PATH);
		// A null or empty temporary path falls back to DS_FILE_PATH, which may itself be null.
		if ((tmpfilePath==null) || (tmpfilePath.length()==0)) 
			return getParam(DataSourceParamIds.DS_FILE_PATH);
		
		return tmpfilePath;
	}
	
	public String getCuid() {
		return getParam(DataSourceParamIds.DS_CUID);
	}
}
