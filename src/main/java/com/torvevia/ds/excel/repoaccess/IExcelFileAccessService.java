/*
 * Declares how callers open, look up and release data source sessions keyed by generated id
 * strings, and how they get the data source info for one repository object within a session.
 */
package com.torvevia.ds.excel.repoaccess;

import com.bo.repo_proxy.RepoAccessException;
import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.IDataSourceInfo;
import com.torvevia.ds.excel.internal.DataSourceSession;

public interface IExcelFileAccessService 
{
	public abstract String getSession(String serializedToken,int sessionMode)
	throws RepoAccessException;
	
	public abstract void releaseSession(String sessionId)
	throws RepoAccessException;
	
	public abstract DataSourceSession retrieveSession(String sessionId);
	public abstract IDataSourceInfo getExcelDataSourceInfo(String sessionId, String objectId)
	throws ExcelDataSourceException;
}
