package com.torvevia.ds.excel;

/**
 * Keys for DataSourceSpec and IDataSourceInfo parameters. A non-empty DS_TMP_FILE_PATH takes
 * precedence over DS_FILE_PATH in DataSourceSpec.getFilePath.
 */
public interface DataSourceParamIds {
	// Custom parameter identifier for the path to Ms Excel file.
	String DS_FILE_PATH = "ds.custom.params.file_path";

	// Custom parameter identifier for the CUID of the datasource.
	String DS_CUID = "ds.custom.params.cuid";

	// Custom parameter identifier for the folder identifier of the CMS datasource object.
	String DS_DOMAINID = "ds.custom.params.domainid";

	// Custom parameter identifier for the folder name of the CMS datasource object.
	String DS_DOMAINNAME = "ds.custom.params.domainname";

	// Custom parameter identifier for the datasource object name of the CMS datasource object.
	String DS_NAME = "ds.custom.params.name";

	// Custom parameter identifier for the last updated time of the CMS datasource object.
	String DS_UPDATEDTIME = "ds.custom.params.updatedtime";

	// Custom parameter identifier for the CMS path to Ms Excel file.
	String DS_CMSPATH = "ds.custom.cmspath";

	// Custom parameter identifier for the temporary file path to Ms Excel file.
	String DS_TMP_FILE_PATH = "tmp.ds.file_path";

	// Flag indicating whether the datasource is refreshable (CMS).
	String IS_DS_REFRESHABLE = "ds.custom.params.is_refreshable";

	// Custom parameter identifier that specifies the list of worksheet names.
	String WORKSHEETS = "ds.custom.params.worksheets";

	// Custom parameter identifier that specifies the name of the selected worksheet.
	String SELECTED_WORKSHEET_NAME = "ds.custom.params.selected_worksheet_name";

	// Custom parameter identifier that specifies the list of named ranges.
	String NAMED_RANGES = "ds.custom.params.named_ranges";

	// Custom parameter identifier that specifies the range selection mode.
	String RANGE_MODE_SELECTION = "ds.custom.params.range_mode_selection";

	// Possible value for the range selection mode: all cells.
	String ALL_CELLS_SELECTION_MODE = "all";

	// Possible value for the range selection mode: a named range.
	String NAMED_RANGE_SELECTION_MODE = "named_range";

	// Possible value for the range selection mode: a freehand range.
	String FREEHAND_RANGE_SELECTION_MODE = "freehand_range";

	// Custom parameter identifier that specifies the selected range.
	String SELECTED_RANGE = "ds.custom.params.selected_range";

	// Parameter identifier that specifies if the first row should be used as objects names.
	String FIRST_RAW_AS_OBJECT_NAMES = "ds.first_raw_as_object_names";

	String SELECT_HIDDEN_ROWS="ds.custom.params.select_hidden_rows";

	String SELECT_HIDDEN_COLUMNS="ds.custom.params.select_hidden_columns";

	/**
	 * Integer counterparts of the string selection modes above, as held by RangeSelection.
	 * RangeSelection reports an empty range for 0 and 1, so only named and freehand modes carry
	 * range text.
	 */
	int UNDEFINED_SELECTION_MODE_FLAG=0;
	int ALL_CELLS_SELECTION_MODE_FLAG=1;
	int NAMED_RANGE_SELECTION_MODE_FLAG=2;
	/**
	 * 3 pairs with FREEHAND_RANGE_SELECTION_MODE; values outside 0 to 3 are not checked by
	 * RangeSelection.
	 */
	int FREEHAND_RANGE_SELECTION_MODE_FLAG=3;	
}
