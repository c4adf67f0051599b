/*
 * Singleton service that maps repository session tokens to local DataSourceSession objects and
 * downloads Excel data provider files into a shared cache folder under the temp directory. It
 * hands each session an IDataSourceInfo that describes the local copy. Each cached path has an
 * ExcelFileAccess whose reference count rises when a session's info is associated with it and
 * falls on dissociation or session release. At zero the entry leaves the map, and only then can
 * the cache clean-up, which runs before each download and keeps about MAX_CACHEDFILES files
 * oldest-first, delete that file. Callers get an id from getSession, pass it to
 * getExcelDataSourceInfo, then release it.
 */
package com.torvevia.ds.excel.repoaccess.impl;

import com.bo.RepositoryProxyInterface.RepositoryProxyFactory;
import com.bo.RepositoryProxyInterface.RepositoryProxyInterface;
import com.bo.repo_proxy.RepoAccessException;
import com.bo.repo_proxy.serialization.DataProviderFile;
import com.bo.repo_proxy.serialization.ObjectIdentifier;
import com.bo.repo_proxy.serialization.SessionInfo;
import com.bo.repo_proxy.serialization.SessionSpec;
import com.torvevia.ds.excel.ErrorCodes;
import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.IDataSourceInfo;
import com.torvevia.ds.excel.internal.DataSourceInfoImpl;
import com.torvevia.ds.excel.internal.DataSourceSession;
import com.torvevia.ds.excel.repoaccess.IExcelFileAccessService;
import com.sap.tracelog.TraceLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExcelFileAccessServiceImpl 
implements IExcelFileAccessService 
{
	
	/**
	 * Obtained once when the class loads and shared by all calls.
	 */
	private static RepositoryProxyInterface repoProxyInterface = RepositoryProxyFactory.getFactory().getRepoProxyInterface();
	/**
	 * Appended to each generated session id and only changed inside the class-locked
	 * generateNewSessionId.
	 */
	private static int _baseSessionId = 1;
	private static String ROOTPATH = "";
	/**
	 * Limit on regular files under the root before clean-up. With 33 files, up to 3 of the oldest
	 * are removed.
	 */
	private static int MAX_CACHEDFILES = 30;
	private static FileComparator filecomparator = new FileComparator(); 

	// 1 RepoSessionCache shared for all excel file access
	private final RepoSessionsCache cache = new RepoSessionsCache();
	/**
	 * One lock object per local pathname, so downloads of different files do not block each other.
	 */
	private final Map<String,Object> downloadMutex = new ConcurrentHashMap<String,Object>();
	// The following Map stores the ExcelFileAccess for each DataProviderFile
	private final Map<String, ExcelFileAccess> xlsAccessByPathname = new HashMap<String, ExcelFileAccess>();
	private static IExcelFileAccessService instance;

	/**
	 * Pairs the repository file metadata with its local path and counts how many sessions
	 * currently hold info pointing at that path.
	 */
	private final class ExcelFileAccess
	{
		ExcelFileAccess(DataProviderFile dp)
		{
			this.dpfile = dp;
		}
		
		// for ref access
		synchronized int incRef()
		{
			++refcount;
			return refcount;
		}
		
		synchronized int decRef()
		{
			--refcount;
			return refcount;
		}
		
		/**
		 * Read without the object's lock; the shown callers read it while holding the
		 * xlsAccessByPathname lock.
		 */
		int refCount()
		{
			return refcount;
		}
		
		DataProviderFile getDPFile()
		{
			return this.dpfile;
		}
		
		String getPhysicalPath() {
			return physicalPath;
		}
		
		void setPhysicalPath(String physicalPath) {
			this.physicalPath = physicalPath;
		}
		
		private final DataProviderFile dpfile;
		private String physicalPath;
		private int refcount;
		{refcount = 0;}
	}
	
	/**
	 * Ids look like "ExcelDataSource_<millis>_<counter>", and the counter keeps two ids made in
	 * the same millisecond distinct.
	 */
	private static synchronized String generateNewSessionId()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ExcelDataSource_");
		
		long time = System.currentTimeMillis();
		sb.append(time)
		  .append("_")
		  .append(_baseSessionId++);
		return sb.toString();
	}
	
	private static RepositoryProxyInterface getRepoProxy() {
		return repoProxyInterface;
	}
	
	private static String getFileRootDir() {
		// Built on first call, then reused; absolute and normalised, as the cache clean-up compares
		// the cached files' absolute paths with the paths built from it.
		if(ROOTPATH == "") {
			String tmppath = System.getProperty("java.io.tmpdir");
			ROOTPATH = new File(tmppath, "excelds").getAbsolutePath();
		}
	    return ROOTPATH;
	}
	
	/**
	 * Walks the tree depth-first and collects only regular files into one flat list, which
	 * clean-up then counts and sorts.
	 */
	private static void fillFilesList(File[] files, List<File> filesList){
		for(File file : files){
			if(file.isDirectory()) {
				fillFilesList(file.listFiles(), filesList);
			} else if (file.isFile()) {
				filesList.add(file);
			}
		}
	}
	
	private ExcelFileAccessServiceImpl() 
	{
	}
	
	public static synchronized IExcelFileAccessService getInstance() 
	{
		if(instance == null)
			instance = new ExcelFileAccessServiceImpl();
		
		return instance;
	}
	
	/**
	 * A token already in the cache returns its existing id without opening a new repository
	 * session; a null token returns null.
	 */
	public String getSession(String serializedToken,int sessionMode)
	throws RepoAccessException 
	{
		if (serializedToken == null)
			return null;

		DataSourceSession dss = cache.getBySessionToken(serializedToken);
		
		if (dss == null) 
		{
			SessionSpec sessiondesc = new SessionSpec();
			sessiondesc.serializedSessionToken(serializedToken);
			sessiondesc.sessionMode(sessionMode);
			SessionInfo sessioninfo = getRepoProxy().openSession(sessiondesc);

			String sessionid = generateNewSessionId();
			String folder = getFileRootDir();
			// Every session gets the same root folder, so sessions asking for the same file
			// version share one downloaded copy.
			dss = new DataSourceSession(sessionid, sessioninfo, folder);
			
			synchronized (cache) 
			{
				cache.addSession(dss);
			}
			TraceLog.M("getSession: ID " + dss.getId());
			return dss.getId();
		}
		else
		{
			TraceLog.M("getSession: ID " + dss.getId());
			return dss.getId();
		}
	}

	public void releaseSession(String sessionId) 
		throws RepoAccessException 
	{
		DataSourceSession dss = cache.getByID(sessionId);

		if (dss != null) 
		{
			// Dissociating first drops the session's reference on its cached file, so the file can
			// become eligible for clean-up.
			dissociateDSInfoFromSession(dss);
			getRepoProxy().closeSession(dss.getSessionToken());

			synchronized (cache) 
			{
				cache.removeSession(dss);
			}
			TraceLog.M("releaseSession: ID " + sessionId);
		}
		else 
		{
			// An unknown id is only logged, and nothing is thrown.
			TraceLog.Error("releaseSession: ID " + sessionId + "not available");
		}
	}
	
	public DataSourceSession retrieveSession(String sessionId) 
	{
		DataSourceSession dss = cache.getByID(sessionId);
	    return dss;
  	}
	
	public IDataSourceInfo getExcelDataSourceInfo(String sessionId, String objectId)
		throws ExcelDataSourceException 
	{
		IDataSourceInfo info = null;
		DataSourceSession dss = retrieveSession(sessionId);
		if(dss == null) {
			TraceLog.Error("getExcelDataSourceInfo: ID " + sessionId + "Invalid session id");
			throw new ExcelDataSourceException("Invalid session id",
					ErrorCodes.MAJOR_SESSION_ERROR, ErrorCodes.MINOR_SESSIONID_INVALID);
		}
		try {
			ExcelFileAccess excelAccess = getLastUpdatedFile(dss.getSessionToken(), objectId, dss.getFolder()); 
			if (excelAccess == null) {
				TraceLog.Error("getExcelDataSourceInfo: ID " + sessionId + " excel file not available");
				throw new ExcelDataSourceException("Can't access excel data source info",
						ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_INVALID_DATA_SOURCE_INFO);
			}

			// Reuses the session's info while it still points at the same local path, without
			// adding a reference. A newer repository version builds a different path (for example
			// R/AbC/1700 becoming R/AbC/1800), so the old reference is dropped and a new one
			// taken.
			if (dss.getDataSourceInfo() != null) {
				if (!dss.getDataSourceInfo().getFilePath().equals(excelAccess.getPhysicalPath())) {
					dissociateDSInfoFromSession(dss);
					info = associateDSInfo2Session(excelAccess,dss);
				}
				else {
					info = dss.getDataSourceInfo();
				}
			}
			else {
				info = associateDSInfo2Session(excelAccess,dss);
			}

		} catch (RepoAccessException e) {
			TraceLog.Error("getExcelDataSourceInfo: ID " + sessionId + e.getMessage());
			throw new ExcelDataSourceException("Can't access excel data source info", ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_INVALID_DATA_SOURCE_INFO);
		} catch (IOException e) {
			TraceLog.Error("getExcelDataSourceInfo: ID " + sessionId + e.getMessage());
			throw new ExcelDataSourceException("Can't access excel data source info", ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_INVALID_DATA_SOURCE_INFO);
		}

	 	return info;
	}
	
	
	// ASSERT Dissociate = Decrement Ref by One on the ExcelFileAccess
	
	private IDataSourceInfo associateDSInfo2Session(ExcelFileAccess excelAccess, 
			DataSourceSession dss) {
    	// Each call adds exactly one reference, which the session's later dissociation removes.
    	IDataSourceInfo info = new DataSourceInfoImpl(excelAccess.getDPFile().getCuid());
		fillDSInfo(excelAccess, (DataSourceInfoImpl)info);
		dss.setDataSourceInfo(info);
		excelAccess.incRef();
		
		return info;
	}
	
	private void dissociateDSInfoFromSession(DataSourceSession dss) {
		// The path stored in the info is the key into xlsAccessByPathname, since the session keeps
		// no direct link to the ExcelFileAccess.
		if (dss.getDataSourceInfo() != null) {
			String filePath = dss.getDataSourceInfo().getFilePath();
			dss.setDataSourceInfo(null);
			
			// down the refcount
			synchronized (xlsAccessByPathname) {
				if (xlsAccessByPathname.containsKey(filePath)) {
					ExcelFileAccess excelAccess = xlsAccessByPathname.get(filePath);
					// Guards the count from going below zero and logs a count error instead.
					if (excelAccess.refCount() > 0) {
						excelAccess.decRef();
						if (excelAccess.refCount() == 0) {
							// Removing the entry lets clean-up delete the file, because clean-up
							// skips only paths still in this map.
							xlsAccessByPathname.remove(filePath);
							TraceLog.M("dissociateDSInfoFromSession " + filePath + "is removed from Map");
						}
					}
					else {
						TraceLog.Error("dissociateDSInfoFromSession: Count error on " + filePath);
					}
				}
			}
		}
	}
	
	private void fillDSInfo(ExcelFileAccess excelAccess, DataSourceInfoImpl dsinfo) {
		DataProviderFile dpFile = excelAccess.getDPFile();
		dsinfo.addParam("ds.custom.params.file_path", excelAccess.getPhysicalPath());
		dsinfo.addParam("ds.custom.params.cuid", dpFile.getCuid());
		// Numeric repository fields are stored as decimal strings, like every other parameter.
		dsinfo.addParam("ds.custom.params.domainid", Integer.toString(dpFile.getParentId()));
		dsinfo.addParam("ds.custom.params.domainname", dpFile.getPath());
		dsinfo.addParam("ds.custom.params.name", dpFile.getName());
		dsinfo.addParam("ds.custom.params.updatedtime", Integer.toString(dpFile.getLastUpdateTime()));
	}
	
	private ExcelFileAccess getLastUpdatedFile(String sessionToken,
			String objectId, String folder) 
	throws RepoAccessException, IOException {
		// the last updated file will be sent into FileAccess
		ObjectIdentifier oi = new ObjectIdentifier(objectId);
			                                                                              
		// The local path depends on the returned metadata, so it is fetched before any download
		// decision.
		DataProviderFile resdpf = getRepoProxy().getDataProviderFile(sessionToken, oi, "", false, false);
		String excelFolder = getFileFolder(folder, resdpf);
		// Builds root/cuid/lastUpdateTime/name. For example, root R, cuid "AbC", time 1700 and
		// name "sales.xlsx" give R/AbC/1700/sales.xlsx.
		String excelFilePathname = getFilePathname(excelFolder, resdpf);

		// check if already download to cache
		boolean bExist = false;
		File xlsfile = new File(excelFilePathname);
		if(xlsfile.exists() && xlsfile.isFile()){
			bExist = true;
		}
		// This check runs without a lock as a fast path; downloadExcelFile checks again under the
		// per-path lock.
		if(bExist == false){
			downloadExcelFile(sessionToken, objectId, excelFolder, excelFilePathname);
		}

		ExcelFileAccess excelAccess = null;
		// The entry is created with a zero count on first request, and while it stays in the map
		// clean-up will not delete its file.
		synchronized (xlsAccessByPathname) {
			excelAccess = xlsAccessByPathname.get(excelFilePathname);
			if (excelAccess == null) {
				excelAccess = new ExcelFileAccess(resdpf);
				excelAccess.setPhysicalPath(excelFilePathname);
				// put the excelAccess into xlsAccessByPathname
				xlsAccessByPathname.put(excelFilePathname, excelAccess);
			}
		}

		return excelAccess;
	}
	
	
	private static String getFileFolder(String folder, DataProviderFile dpfile){
		return (folder + File.separator + dpfile.getCuid() + File.separator + Integer.toString(dpfile.getLastUpdateTime()));
	}
	
	private static String getFilePathname(String folder, DataProviderFile dpfile){
		return (folder + File.separator + dpfile.getName());
	}
	
	private void downloadExcelFile(String sessionToken,
							String objectId, String excelFolder, String excelFilePathname) 
	throws IOException, RepoAccessException {
		
	        // Trimming counts files before the new one arrives, so the cache can hold one file
	        // more than the limit afterwards.
	        cleanCacheIfNecessary();
	    
	        Object lock = null;

	        // Allocate a lock to prevent multiple threads to download the same file
	        if (!downloadMutex.containsKey(excelFilePathname))
	        {
	        	// Two threads can both reach here; putIfAbsent keeps the first lock, and both then
	        	// read that same object below.
	        	lock = new Object();
	        	// putIfAbsent keeps the first lock when two threads get here at once
	        	downloadMutex.putIfAbsent(excelFilePathname, lock);
	        }

	        // A second thread for the same path waits here and then finds the file already
	        // present, so it does not download again.
	        synchronized (downloadMutex.get(excelFilePathname))
	        {
	          // Download the excel file (perform lazy download)
		      File xlsfile = new File(excelFilePathname);
		      if(xlsfile.exists() && xlsfile.isFile()) {
		    	  // do nothing
		      } else {
				  ObjectIdentifier oi = new ObjectIdentifier(objectId);
				  // Unlike the metadata call, this one passes the target folder and true; the code
				  // then expects the file at excelFilePathname.
				  getRepoProxy().getDataProviderFile(sessionToken, oi, excelFolder, true, false);
		      }
	        }

		    TraceLog.M("downloadExcelFile " + excelFilePathname + "is downloaded");
	}
	
	private void cleanCacheIfNecessary() throws IOException
	{
		// monitor the cached excel file and search for the files to be cleaned
		String rootDir = getFileRootDir();
		
		File mRoot = new File(rootDir);
		if(mRoot.isDirectory()){
			File[] files = mRoot.listFiles();
			
			List<File> fileList = new ArrayList<File>();
			fillFilesList(files, fileList);
			// Negative or zero means the cache is within the limit and nothing is deleted.
			int deletedFileNum = fileList.size() - MAX_CACHEDFILES;
			
			if (deletedFileNum > 0) 
			{
				List<File> deletedFiles = new ArrayList<File>();
				// Sorted oldest first by last-modified time, so the oldest unreferenced files are
				// chosen.
				Collections.sort(fileList, filecomparator);
				
				synchronized (xlsAccessByPathname) {
					for(File file : fileList) {
						String excelFilePathname = file.getAbsolutePath();
						// Files still in the map are skipped, so fewer than deletedFileNum files
						// may be deleted.
						if(deletedFiles.size() < deletedFileNum && !xlsAccessByPathname.containsKey(excelFilePathname)) {
							deletedFiles.add(file);
						}
					}
				}
				
				checkAndDeleteParents(deletedFiles);
			}
		}
	}

	/**
	 * Orders files by ascending last-modified time. It returns the sign of the long difference
	 * instead of casting it to int, because the cast could overflow and flip the order.
	 */
	static class FileComparator implements Comparator<File>
	{
		public int compare(File f1, File f2)
		{
			long diff = f1.lastModified() - f2.lastModified();
			if (diff > 0)
				return 1;
			else if (diff == 0)
				return 0;
			else
				//f1 is older
				return -1;
		}
	}

	/**
	 * Deletes the given files and collects each parent that holds only that file, stopping at the
	 * root. The next call deletes those folders left empty, so R/AbC/1700/sales.xlsx removes 1700
	 * and then AbC if each was its parent's only entry.
	 */
	private synchronized void checkAndDeleteParents(List<File> cleanFiles) 
	{
		// use recursive calls to delete parent folders left empty
		List<File> parentFiles = new ArrayList<File>();
		for(File fileToDelete : cleanFiles) {
			File parent = fileToDelete.getParentFile();
			// The parent is checked before the delete, so a count of one means it will be empty
			// afterwards.
			if(parent.listFiles().length == 1 && !parent.getAbsolutePath().equals(getFileRootDir())) {
				parentFiles.add(parent);
			}
			TraceLog.M("downloadExcelFile " + fileToDelete.getAbsolutePath() + "will be deleted");
			fileToDelete.delete();
		}

		if(!parentFiles.isEmpty()) {
			checkAndDeleteParents(parentFiles);
		}
	}


}
