package com.torvevia.ds.excel.repoaccess.impl;

import com.bo.RepositoryProxyInterface.RepositoryProxyFactory;
import com.bo.RepositoryProxyInterface.RepositoryProxyInterface;
import com.bo.repo_proxy.RepoAccessException;
import com.bo.repo_proxy.serialization.DataProviderFile;
import com.bo.repo_proxy.serialization.ObjectIdentifier;
import com.bo.repo_proxy.serialization.SessionInfo;
import com.bo.repo_proxy.serialization.SessionSpec;
import com.torvevia.ds.excel.DataSourceParamIds;
import com.torvevia.ds.excel.ErrorCodes;
import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.IDataSourceInfo;
import com.torvevia.ds.excel.internal.DataSourceInfoImpl;
import com.torvevia.ds.excel.internal.DataSourceSession;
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

/**
 * ExcelFileAccessManager abstracts all direct interactions with CMS repository, including session management,
 * and XLS file caching and purge.
 * 
 */
public final class ExcelFileAccessManager {
	private static RepositoryProxyInterface repoProxyInterface = RepositoryProxyFactory.getFactory()
			.getRepoProxyInterface();
	/**
	 * Incremented only inside the synchronized generateNewSessionId, so two calls in the same
	 * millisecond still get distinct ids.
	 */
	private static int _baseSessionId = 1;
	private static String ROOTPATH = "";
	/**
	 * Cache limit checked before each download: with more files than this under the root, the
	 * oldest files no longer in use are deleted.
	 */
	private static int MAX_CACHEDFILES = 30;
	private static FileComparator filecomparator = new FileComparator();

	/**
	 * Container of DataSourceSession holding existing sessions (from token and ID)
	 * 
	 */
	private final RepoSessionsCache cache = new RepoSessionsCache();

	private final Map<String, Object> downloadMutex = new ConcurrentHashMap<String, Object>();

	/**
	 * Container for all xls files in localdisk
	 * 
	 */
	private final Map<String, ExcelFileAccess> xlsAccessByPathname = new HashMap<String, ExcelFileAccess>();

	/**
	 * Singleton
	 */
	private static ExcelFileAccessManager instance;

	/**
	 * generate next session ID <br/>
	 * Thread-safe call
	 * 
	 * @return String
	 */
	private static synchronized String generateNewSessionId() {
		long timeStamp = System.currentTimeMillis();
		String timeStampStr = Long.toString(timeStamp);
		String baseSessionStr = "";

		// Post-increment: the first call uses 1, the next 2, and so on.
		int intbaseSessionId = _baseSessionId++;
		baseSessionStr += intbaseSessionId;

		// Example: "ExcelDataSource_<millis>_3" for the third session opened.
		return "ExcelDataSource" + '_' + timeStampStr + '_' + baseSessionStr;
	}

	private static RepositoryProxyInterface getRepoProxy() {
		return repoProxyInterface;
	}

	private static String getFileRootDir() {
		// The root is <java.io.tmpdir>/excelds, computed on first use and reused afterwards. It is
		// kept absolute and normalised, as cleanCacheIfNecessary compares the cached files'
		// absolute paths with the paths built from it.
		if (ROOTPATH == "") {
			String basepath = System.getProperty("java.io.tmpdir");
			ROOTPATH = new File(basepath, "excelds").getAbsolutePath();
		}
		return ROOTPATH;
	}

	/**
	 * Walks the tree recursively and collects regular files only; directories are descended into
	 * but never added.
	 */
	private static void fillFilesList(File[] listFiles, List<File> allFiles) {
		for (File file : listFiles) {
			if (file.isDirectory()) {
				fillFilesList(file.listFiles(), allFiles);
			} else if (file.isFile()) {
				allFiles.add(file);
			}
		}
	}

	private ExcelFileAccessManager() {
		// do nothing
	}

	/**
	 * Get unique internal instance
	 * 
	 * @return ExcelFileAccessManager
	 */
	public static synchronized ExcelFileAccessManager getInstance() {

		if (instance == null) {
			instance = new ExcelFileAccessManager();
		}

		return instance;
	}

	/**
	 * Open a {@link DataSourceSession} with the repository, keeping track internally of session token. <br/>
	 * Wrapper for RepositoryProxyInterface#openSession(SessionSpec)
	 * 
	 * @param sessionToken
	 * @param sessionMode
	 *            mode of the session
	 * @return String session identifier
	 * @throws RepoAccessException
	 */
	public String openDataSession(String sessionToken, int sessionMode) throws RepoAccessException {
		// A null token opens nothing and returns a null id.
		if (sessionToken == null) {
			return null;
		}

		// One DataSourceSession per token: repeated calls with the same token return the existing
		// id, and the new sessionMode is not applied.
		DataSourceSession session = cache.getBySessionToken(sessionToken);
		if (session == null) {
			SessionSpec sessionSpec = new SessionSpec();
			sessionSpec.serializedSessionToken(sessionToken);
			sessionSpec.sessionMode(sessionMode);

			// connection to CMS session ids
			SessionInfo sessionInfo = getRepoProxy().openSession(sessionSpec);

			// build up the DataSourceSession object associated with the open session
			String identifier = generateNewSessionId();
			session = new DataSourceSession(identifier, sessionInfo);

			// register the new session
			synchronized (cache) {
				// Same monitor as the synchronized methods of RepoSessionsCache.
				cache.addSession(session);
			}
			TraceLog.M("getSession: ID " + session.getId());
			return session.getId();
		}
		TraceLog.M("getSession: ID " + session.getId());
		return session.getId();
	}

	public void releaseSession(String sessionId) throws RepoAccessException {
		DataSourceSession session = cache.getByID(sessionId);

		// Order: give back the file reference, close the CMS session, then drop the session from
		// the cache. An unknown id is only logged.
		if (session != null) {

			// at release time , no longer hold info about session
			dissociateDSInfoFromSession(session);

			// disconnect the underlying session from CMS
			getRepoProxy().closeSession(session.getSessionToken());
			synchronized (cache) {
				cache.removeSession(session);
			}
			TraceLog.M("releaseSession: ID " + sessionId);
		} else {
			TraceLog.Error("releaseSession: ID " + sessionId + "not available");
		}

	}

	public DataSourceSession retrieveSession(String sessionId) {
		return cache.getByID(sessionId);
	}

	/**
	 * Get the {@link IDataSourceInfo} of the XLS file identified by the given CUID, downloading the file to the local
	 * disk cache if needed
	 * 
	 * @param sessionId
	 * @param connectionProperties
	 *            CUID of the excel file
	 * @return the data source info associated with the session
	 * @throws ExcelDataSourceException
	 */
	public IDataSourceInfo getExcelDataSourceInfo(String sessionId, String connectionProperties)
			throws ExcelDataSourceException {
		DataSourceSession dsSession = this.retrieveSession(sessionId);
		if (dsSession == null) {
			TraceLog.Error("getExcelDataSourceInfo: ID " + sessionId + "Invalid session id");
			throw new ExcelDataSourceException("Invalid session id", ErrorCodes.MAJOR_SESSION_ERROR, ErrorCodes.MINOR_SESSIONID_INVALID);
		}

		IDataSourceInfo res = null;
		// get the excel file from repository, in cache or to be downloaded
		try {
			ExcelFileAccess excelFileAccess = getLastUpdatedFile(dsSession.getSessionToken(), connectionProperties,
					getFileRootDir());
			if (excelFileAccess != null) {
				// at getExcelDataSourcInfo, the requested excel file may not be the same as referenced in the current
				// session.
				if (dsSession.getDataSourceInfo() != null) {
					// update info on the new session
					if (!dsSession.getDataSourceInfo().getFilePath().equals(excelFileAccess.getPhysicalPath())) {
						// Switching files: the old file's reference is released before the new one
						// is taken, so the old entry can leave the map.
						dissociateDSInfoFromSession(dsSession);
						res = associateDSInfo2Session(excelFileAccess, dsSession);
					} else {
						// Same file as before: no extra incRef, so each session holds at most one
						// reference.
						res = dsSession.getDataSourceInfo();
					}
				} else {
					// create a new dataSourceinfo
					res = associateDSInfo2Session(excelFileAccess, dsSession);
				}
			} else {
				TraceLog.Error("getExcelDataSourceInfo: ID " + sessionId + " excel file not available");
				throw new ExcelDataSourceException("Can't access excel data source info", ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_FILE_MISSING);
			}

		} catch (RepoAccessException e) {
			// error on session
			TraceLog.Error("getExcelDataSourceInfo: ID " + sessionId + e.getMessage());
			// Repository and disk failures both surface as the same exception with codes 1, 1.
			throw new ExcelDataSourceException("Can't access excel data source info", ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_FILE_MISSING);

		} catch (IOException e) {
			// error disk access
			TraceLog.Error("getExcelDataSourceInfo: ID " + sessionId + e.getMessage());
			throw new ExcelDataSourceException("Can't access excel data source info", ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_FILE_MISSING);
		}
		return res;
	}

	private IDataSourceInfo associateDSInfo2Session(ExcelFileAccess excelFileAccess, DataSourceSession dsSession) {
		DataSourceInfoImpl infoImpl = new DataSourceInfoImpl(excelFileAccess.getDPFile().getCuid());
		fillDSInfo(excelFileAccess, infoImpl);
		dsSession.setDataSourceInfo(infoImpl);
		// the excel file is now associated to the session
		excelFileAccess.incRef();
		// The caller owns a reference now; dissociateDSInfoFromSession releases it.
		return infoImpl;
	}

	private void dissociateDSInfoFromSession(DataSourceSession session) {
		if (session.getDataSourceInfo() != null) {
			String path = session.getDataSourceInfo().getFilePath();
			session.setDataSourceInfo(null);
			synchronized (xlsAccessByPathname) {
				if (xlsAccessByPathname.containsKey(path)) {
					ExcelFileAccess exfile = xlsAccessByPathname.get(path);

					// A count already at zero or below is logged and left as is, so this path
					// never makes it negative.
					if (exfile.refCount() <= 0) {
						TraceLog.Error("dissociateDSInfoFromSession: Count error on " + path);
					} else {
						exfile.decRef();
						// At zero the entry leaves the map, which lets cleanCacheIfNecessary pick
						// the file for deletion.
						if (exfile.refCount() == 0) {
							xlsAccessByPathname.remove(path);
							TraceLog.M("dissociateDSInfoFromSession " + path + "is removed from Map");
						}
					}
				}
			}
		}
	}

	private void fillDSInfo(ExcelFileAccess excelFileAccess, DataSourceInfoImpl infoImpl) {
		DataProviderFile dppinfo = excelFileAccess.getDPFile();
		infoImpl.addParam(DataSourceParamIds.DS_FILE_PATH, excelFileAccess.getPhysicalPath());
		infoImpl.addParam(DataSourceParamIds.DS_CUID, dppinfo.getCuid());
		infoImpl.addParam(DataSourceParamIds.DS_DOMAINID, Integer.toString(dppinfo.getParentId()));
		infoImpl.addParam(DataSourceParamIds.DS_DOMAINNAME, dppinfo.getPath());
		infoImpl.addParam(DataSourceParamIds.DS_NAME, dppinfo.getName());
		infoImpl.addParam(DataSourceParamIds.DS_UPDATEDTIME, Long.toString(dppinfo.getUpdateTimestamp()));
		
		// Both domainname and cmspath carry getPath().
		infoImpl.addParam(DataSourceParamIds.DS_CMSPATH, dppinfo.getPath());
	}

	private ExcelFileAccess getLastUpdatedFile(String sessionToken, String cuid, String rootDir)
			throws RepoAccessException, IOException {
		// Metadata only: empty folder and download flag false.
		ObjectIdentifier objectIdentifier = new ObjectIdentifier(cuid);

		// DataProviderFile info, without download
		DataProviderFile dataProviderFilesInfo = getRepoProxy().getDataProviderFile(sessionToken, objectIdentifier, "",
				false, false);

		// build the property for file Info
		ExcelFileAccess fileAccess = null;
		String localFilePath;
		if (dataProviderFilesInfo != null) {
			// Layout root/cuid/updateTimestamp/name.ext, e.g. root/AbC/1234/Sales.xlsx. A newer
			// repository version gets a new folder, so an outdated copy is not reused.
			String localFileFolder = getFileFolder(rootDir, dataProviderFilesInfo);
			localFilePath = getFilePathname(localFileFolder, dataProviderFilesInfo);

			File file = new File(localFilePath);
			if (!(file.exists() && file.isFile())) {
				downloadExcelFile(sessionToken, cuid, localFileFolder, localFilePath);
			}
			// One shared ExcelFileAccess per local path. Its refcount is raised by
			// associateDSInfo2Session, not here.
			synchronized (xlsAccessByPathname) {
				fileAccess = xlsAccessByPathname.get(localFilePath);
				if (fileAccess == null) {
					fileAccess = new ExcelFileAccess(dataProviderFilesInfo);
					fileAccess.setPhysicalPath(localFilePath);
					xlsAccessByPathname.put(localFilePath, fileAccess);
				}
			}
		}
		// Null when the repository returns no file info.
		return fileAccess;
	}

	private static String getFileFolder(String rootDir, DataProviderFile dataProviderFileInfo) {
		return rootDir + File.separator + dataProviderFileInfo.getCuid() + File.separator
				+ Long.toString(dataProviderFileInfo.getUpdateTimestamp());
	}

	private static String getFilePathname(String localFileFolder, DataProviderFile dataProviderFileInfo) {
		return localFileFolder + File.separator + dataProviderFileInfo.getName() + '.'
				+ dataProviderFileInfo.getExtension();
	}

	private void downloadExcelFile(String sessionToken, String cuid, String localFileFolder, String localFilePath)
			throws IOException, RepoAccessException {
		// The cache is trimmed before the new file is added.
		cleanCacheIfNecessary();
		Object lock = null;
		// One lock object per local path: downloads of different files run in parallel, while
		// downloads of the same file are serialized. putIfAbsent keeps the first lock when two
		// threads get here at once.
		if (!downloadMutex.containsKey(localFilePath)) {
			lock = new Object();
			downloadMutex.putIfAbsent(localFilePath, lock);
		} 

		synchronized (downloadMutex.get(localFilePath)) {
			File file = new File(localFilePath);
			// another thread may already have downloaded the file
			if (!(file.exists() && file.isFile())) {
				ObjectIdentifier objectIdentifier = new ObjectIdentifier(cuid);
				// Download flag true writes the file into localFileFolder.
				getRepoProxy().getDataProviderFile(sessionToken, objectIdentifier, localFileFolder, true, false);
			}
		}
		TraceLog.M("downloadExcelFile " + localFilePath + "is downloaded");
	}

	private void cleanCacheIfNecessary() throws IOException {
		String root = getFileRootDir();
		File rootDir = new File(root);
		if (rootDir.isDirectory()) {
			File[] listFiles = rootDir.listFiles();
			List<File> allFiles = new ArrayList<File>();
			fillFilesList(listFiles, allFiles);

			// collect candidates for elimination from cache
			List<File> candidates = new ArrayList<File>();
			// Example: 34 files with a limit of 30 gives 4 deletion candidates.
			int excessFiles = allFiles.size() - MAX_CACHEDFILES;
			if (excessFiles > 0) {
				// Oldest lastModified first, so the oldest files are removed first.
				Collections.sort(allFiles, filecomparator);
				synchronized (xlsAccessByPathname) {
					for (File f : allFiles) {
						String path = f.getAbsolutePath();
						// Files still referenced by a session are skipped, so fewer than excessFiles
						// may be deleted.
						if ((candidates.size() < excessFiles) && (xlsAccessByPathname.containsKey(path) == false)) {
							candidates.add(f);
						}
					}
				}
				
				checkAndDeleteParents(candidates);
			}
		}
	}

	/**
	 * Deletes each candidate, then walks upward deleting every folder the deletion left empty. It
	 * stops at the cache root.
	 */
	private synchronized void checkAndDeleteParents(List<File> candidates) {
		List<File> parentFiles = new ArrayList<File>();
		for (File f : candidates) {
			File parent = f.getParentFile();
			// Counted before f.delete(), so a length of 1 means the folder becomes empty.
			if (parent.listFiles().length == 1 && !parent.getAbsolutePath().equals(getFileRootDir())) {
				parentFiles.add(parent);
			}
			TraceLog.M("downloadExcelFile " + f.getAbsolutePath() + "will be deleted");
			// anyway, discard the file
			f.delete();
		}

		// recursive call for parents
		if (!parentFiles.isEmpty()) {
			checkAndDeleteParents(parentFiles);
		}
	}

	/**
	 * Local copy of one repository file. refcount is the number of sessions whose DataSourceInfo
	 * points to physicalPath.
	 */
	private final class ExcelFileAccess {
		private final DataProviderFile dpfile;
		private int refcount = 0;

		private String physicalPath;

		ExcelFileAccess(DataProviderFile dpfile) {
			super();
			this.dpfile = dpfile;
		}

		synchronized int incRef() {
			refcount++;
			return refcount;
		}

		synchronized int decRef() {
			refcount--;
			return refcount;
		}

		int refCount() {
			return refcount;
		}

		DataProviderFile getDPFile() {
			return dpfile;
		}

		String getPhysicalPath() {
			return physicalPath;
		}

		void setPhysicalPath(String path) {
			physicalPath = path;
		}
	}

	static class FileComparator implements Comparator<File> {
		public int compare(File f1, File f2) {
			// The long difference is mapped to -1, 0 or 1, so gaps beyond the int range are not
			// truncated.
			long diff = f1.lastModified() - f2.lastModified();
			return diff > 0 ? 1 : (diff == 0 ? 0 : -1);
		}
	}
}
