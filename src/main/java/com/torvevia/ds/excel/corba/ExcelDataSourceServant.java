/*
 * Exposes an Excel data source over CORBA by forwarding each IDL operation to the injected
 * extension, cast to IExcelDataSource, with CORBA types converted by TypesConverter on the way in
 * and out. Each operation runs inside a ProfilingScope and turns any failure into an
 * ExtensionMgmtException. Sessions opened through openSessionEx are tied to their client in two
 * maps guarded by _mapLock and registered as dependencies with the LifeCycleManager. When that
 * manager calls onCleanup for a client, the client's recorded sessions are closed.
 * setExtensionPojo has to be called before any operation, because each one dereferences the
 * delegate.
 */
package com.torvevia.ds.excel.corba;

import com.torvevia.cdz_ext.AbstractExtension;
import com.torvevia.cdz_ext.CorbaExtensionHelpers;
import com.torvevia.cdz_ext.ExtensionManagementException;
import com.torvevia.cdz_ext.ExtensionProperties;
import com.torvevia.cdz_ext.IExtensionCorbaEntryPoint;
import com.torvevia.cdz_ext.lifecycle.ICleanableResource;
import com.torvevia.cdz_ext.lifecycle.ISwapableResource;
import com.torvevia.cdz_ext.lifecycle.LifeCycleManager;
import com.torvevia.cdz_ext.lifecycle.ResourceContext;
import com.torvevia.cdz_ext.lifecycle.ResourceDependency;
import com.torvevia.cdz_ext.lifecycle.profiling.ProfilingScope;
import com.torvevia.ds.excel.DataSourceSpec;
import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.IDataSourceInfo;
import com.torvevia.ds.excel.IExcelDataSource;
import com.torvevia.ds.excel.IteratorInfo;
import com.torvevia.ds.excel.IteratorSpec;
import com.torvevia.ds.excel.internal.StringHelper;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.WICDZExtensions.ExtensionClientInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.WICDZExtensions.ExtensionDescriptor;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.WICDZExtensions.ExtensionMgmtException;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DSSpec;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataChunk;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataIteratorInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataIteratorSpec;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataSourceInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataSourceStructure;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.ExcelDataSourcePOA;
import com.sap.tracelog.TraceLog;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the CORBA entry point and also as a lifecycle resource, so the LifeCycleManager can call
 * back into it for cleanup and swap.
 */
public class ExcelDataSourceServant extends ExcelDataSourcePOA implements IExtensionCorbaEntryPoint, ICleanableResource, ISwapableResource
{
	
	/**
	 * Returned by getResourceName, which names this resource to the lifecycle manager and names
	 * the scope in every profiling call.
	 */
	private static final String PJS_SERVICE_NAME = "ExcelDataAccessService"; 
	/**
	 * Charset used for every conversion between Java strings and the byte arrays that CORBA
	 * carries.
	 */
	private static final String UTF8= "UTF-8";
	/**
	 * Null until setExtensionPojo runs; each data operation casts it to IExcelDataSource, so the
	 * injected extension has to implement that interface.
	 */
	private AbstractExtension _delegate = null;
	/**
	 * Maps each client (client id plus client session id) to the session contexts it opened; kept
	 * in step with clientPerCtxtInfo_ and changed only while holding _mapLock.
	 */
	private final HashMap<ResourceContext, Set<ExcelContext>> ctxtInfoPerClients_ = new HashMap<ResourceContext, Set<ExcelContext>>();
	/**
	 * Reverse index from each session context to its owning client, used by unregisterContextInfo
	 * to find which client set to update.
	 */
	private final HashMap<ExcelContext, ResourceContext> clientPerCtxtInfo_ = new HashMap<ExcelContext, ResourceContext>();
	/**
	 * Single lock guarding both maps so that a registration, unregistration or cleanup sees them
	 * consistent with each other.
	 */
	private Object _mapLock = new Object();
	/**
	 * Only stored by its setter; no operation in this class reads it.
	 */
	private ExcelDataSourceAdminBean _adminBean = null;
	
	/**
	 * Filled lazily by getEmptyString and then reused for every openSession call.
	 */
	private static byte[] EMPTYSTRING = null;
	
	/**
	 * @return byte array of an empty string in UTF8 format
	 */
	private static byte[] getEmptyString() 
	{
		// Encoding happens on the first call only; if it throws, a new zero-length array is cached
		// instead, so callers always receive a non-null array.
		if(EMPTYSTRING == null) 
		{
			try{
				EMPTYSTRING = "".getBytes(UTF8);
			}
			catch(Throwable e){
				EMPTYSTRING = new byte[0];
			}
		}
		return EMPTYSTRING;
	}	

	/**
	 * Converts an ExtensionManagementException into a corba ExtensionMgmtException.
	 * @param ex
	 * @return ExtensionMgmtException
	 */
	public ExtensionMgmtException convertException(ExtensionManagementException ex)
	{
		// Major and minor codes are copied as-is; the message and stack trace are encoded in
		// separate try blocks so that a failure in one, such as a null message raising
		// NullPointerException, empties only that field.
		ExtensionMgmtException result = new ExtensionMgmtException();
		result.errorCode = ex.getMajorCode();
		result.minorCode = ex.getMinorCode();
		
		try{
			result.errorMessage = ex.getMessage().getBytes(UTF8);
		}
		catch(Throwable e){
			TraceLog.Error(e, "Error converting exception on errorMessage");
			result.errorMessage = new byte[0];
		}
		
		try{
			result.stackTrace = ex.getStackTraceAsString().getBytes(UTF8);
		}
		catch(Throwable e)
		{
			TraceLog.Error(e, "Error converting exception on stackTrace");
			result.stackTrace = new byte[0];
		}
		
		return result;
	}
	
	/**
	 * Creates ExtensionMgmtException with the given message or exception
	 * @return ExtensionMgmtException
	 */
	public ExtensionMgmtException createException(Throwable ex, String message, int majorErrorCode, int minorErrorCode)
	{
		// Codes come from the caller. A null message or failed encoding leaves errorMessage as a
		// zero-length array instead of aborting, so a usable exception is still returned.
		ExtensionMgmtException result = new ExtensionMgmtException();
		result.errorCode = majorErrorCode;
		result.minorCode = minorErrorCode;
		
		try{
			result.errorMessage = message.getBytes(UTF8);
		}
		catch(Throwable e){
			TraceLog.Error(ex, "Error creating exception on errorMessage");
			result.errorMessage = new byte[0];
		}
		
		try{
			result.stackTrace = ExtensionManagementException.getStackTraceAsString(ex).getBytes(UTF8);
		}
		catch(Throwable e){
			TraceLog.Error(ex, "Error creating exception on stackTrace");
			result.stackTrace = new byte[0];
		}
		
		return result;
	}
	
	
	/**
	 * Sets the injected extension.
	 * @param anExtension
	 */
	public void setExtensionPojo(AbstractExtension anExtension)
	{
		// Must be called before any other operation; the descriptor, properties and all data calls
		// read this field.
		_delegate = anExtension;
	}
	
	/**
	 * Sets the ExcelDatasourceAdminBean instance.
	 * @param adminBean the ExcelDatasourceAdminBean instance.
	 */
	public void setExcelDataSourceAdminBean(ExcelDataSourceAdminBean adminBean)
	{
		_adminBean = adminBean;
	}
	
	
	/**
	 * Gets the extension properties
	 * @return the ExtensionProperties instance
	 */
	public ExtensionProperties getExtensionProperties()
	{
		// Delegates straight to the extension, so it fails with NullPointerException if
		// setExtensionPojo has not run.
		return _delegate.getExtensionProperties();
	}	
	
	//--------------------------
	// IExtensionCorbaEntryPoint
	//--------------------------	
	
	/**
	 * @see com.torvevia.cdz_ext.IExtensionCorbaEntryPoint#getDescriptor()
	 */	
	public ExtensionDescriptor getDescriptor() 
	{
		// Builds the CORBA descriptor from the same properties that getExtensionProperties
		// returns.
		return CorbaExtensionHelpers.convert(_delegate.getExtensionProperties());
	}
	
	/**
	 * @see com.torvevia.cdz_ext.IExtensionCorbaEntryPoint#getExtensionPojo()
	 */
	public AbstractExtension getExtensionPojo()
	{
		return _delegate;
	}
  	
	/**
	 * @see com.torvevia.cdz_ext.IExtensionCorbaEntryPoint#remove()
	 */
	public void remove() 
	{
		//Call the delegate remove method 
		try
		{
			// Throwable is caught so a failing delegate removal is only traced and printed and
			// never propagates to the caller.
			_delegate.remove();
		}
		catch (Throwable e) 
		{
			TraceLog.Error(e, "Error removing servant");
			e.printStackTrace();
		}
	}	
  	  	
  	  	
	//------------
	// ExcelDataSourceOperations interface implementation
	//------------	
	
	/**
	 * @see IExcelDataSource#openSession(byte[], int)
	 */
	public byte[] openSession() throws ExtensionMgmtException
	{
		// The scope is opened before any work and closed in the finally block, so profiling is
		// closed on success and on every failure path.
		ProfilingScope profilingScope = new ProfilingScope(getResourceName(), "ExcelDataSourceServant", "openSession");
		
		TraceLog.M("opening a new session for IExcelDataSource");
		byte[] sessionId = null;
		try
		{
			// Opens with an empty session id and flags 0 and registers no client, so a session
			// opened here is not closed by onCleanup.
			sessionId = ((IExcelDataSource)_delegate).openSession(getEmptyString(), 0);
		}
		catch (ExcelDataSourceException e)
		{
			TraceLog.Error("unable to open a new session: "+e);
			// ExcelDataSourceException is caught before Throwable so its own major and minor codes
			// reach the client; any other error is reported with codes 0 and 0.
			throw convertException(e);
		}
		catch (Throwable e)
		{
			TraceLog.Error(e, "unable to open a new session");
			throw createException(e, "unable to open a new session", 0, 0);
		}
		finally
		{
			profilingScope.closeScope();
		}
			
		return sessionId;
	}
	
	/**
	 * Opens a session and registers it for the given client.
	 * @see IExcelDataSource#openSession(byte[], int)
	 */
	public byte[] openSessionEx(ExtensionClientInfo clientInfo, byte[] sessionId, int sessionFlags) 
	throws ExtensionMgmtException
	{
		ProfilingScope profilingScope = new ProfilingScope(getResourceName(), "ExcelDataSourceServant", "openSessionEx");
		
		TraceLog.M("opening a new session for IExcelDataSource");
		byte[] newSessionId = null;
		try
		{
			newSessionId = ((IExcelDataSource)_delegate).openSession(sessionId, sessionFlags);
			// Registration runs only after the delegate opened the session; iterator id -1 marks a
			// session-level context. If registration throws, the caller gets an error even though
			// the delegate already opened the session.
			registerContextInfo(clientInfo, new ExcelContext(newSessionId, -1));
		}
		catch (ExcelDataSourceException e)
		{
			TraceLog.Error("unable to open a new session: "+e);
			throw convertException(e);
		}
		catch (Throwable e)
		{
			TraceLog.Error(e, "unable to open a new session");
			throw createException(e, "unable to open a new session", 0, 0);
		}
		finally
		{
			profilingScope.closeScope();
		}
			
		return newSessionId;
	}	

	/**
	 * @see IExcelDataSource#closeSession(byte[])
	 */
	public void closeSession(ExtensionClientInfo clientInfo, byte[] sessionId) throws ExtensionMgmtException
	{
		ProfilingScope profilingScope = new ProfilingScope(getResourceName(), "ExcelDataSourceServant", "closeSession");
		
		TraceLog.M("closing the session '"+sessionId+"'");
		try
		{
			((IExcelDataSource)_delegate).closeSession(sessionId);
			// Unregistration follows a successful delegate close; if the delegate throws, the
			// mapping stays and can still be closed later by onCleanup.
			unregisterContextInfo(new ExcelContext(sessionId, -1));
		}
		catch (ExcelDataSourceException e)
		{
			TraceLog.Error("unable to close the session '"+sessionId+"'");
			throw convertException(e);
		}
		catch (Throwable e)
		{
			TraceLog.Error(e, "unable to close the session '"+sessionId+"'");
			throw createException(e, "unable to close the session '"+sessionId+"'", 0, 0);
		}
		finally
		{
			profilingScope.closeScope();
		}
	}
	
	public DataSourceInfo getInfo(byte[] sessionId, DSSpec dsSpec) throws ExtensionMgmtException
	{
		ProfilingScope profilingScope = new ProfilingScope(getResourceName(), "ExcelDataSourceServant", "getInfo");
		
		TraceLog.M("getInfo : retrieving the xls file DataSourceInfo");
		DataSourceInfo result = null;
		try
		{
			// Converts the CORBA spec to the internal type, asks the delegate, then converts the
			// internal info back for the reply.
			DataSourceSpec spec = TypesConverter.convert(dsSpec);
			IDataSourceInfo dataSourceInfo = ((IExcelDataSource)_delegate).getInfo(sessionId, spec);
			result = TypesConverter.convert(dataSourceInfo);
			TraceLog.M("DataSourceInfo retrieved");
		}
		catch (ExcelDataSourceException e)
		{
			TraceLog.Error("unable to retrieve the DataSourceInfo from the DataSourceSpec: "+e);
			throw convertException(e);
		}
		catch (Throwable e)
		{
			TraceLog.Error(e, "unable to retrieve the DataSourceInfo from the DataSourceSpec");
			throw createException(e, "ExcelDataSourceServant.getInfo has failed",0,0);
		}
		finally
		{
			profilingScope.closeScope();
		}
		
		return result;
	}	

	public DataSourceStructure getStructure(byte[] sessionId, DataSourceInfo dsInfo, boolean detailed) throws ExtensionMgmtException
	{
		ProfilingScope profilingScope = new ProfilingScope(getResourceName(), "ExcelDataSourceServant", "getStructure");
		
		TraceLog.M("getStructure : retrieving the xls structure/model");
		DataSourceStructure result = null;
		try
		{
			// Same round trip as getInfo; detailed is passed through unchanged to the delegate.
			IDataSourceInfo dataSourceInfo = TypesConverter.convert(dsInfo);
			result = TypesConverter.convert(((IExcelDataSource)_delegate).getStructure(sessionId, dataSourceInfo, detailed));
			TraceLog.M("getStructure : DataSourceStructure retrieved");
		}
		catch (ExcelDataSourceException e)
		{
			TraceLog.Error("unable to retrieve the DataSourceStructure: "+e);
			throw convertException(e);
		}
		catch (Throwable e)
		{
			TraceLog.Error(e, "unable to retrieve the DataSourceStructure");
			throw createException(e, "ExcelDataSourceServant.getStructure has failed",0,0);
		}
		finally
		{
			profilingScope.closeScope();
		}
		
		return result;
	}	

	public DataIteratorInfo createIterator(ExtensionClientInfo clientInfo, byte[] sessionId, DataIteratorSpec dataIteratorSpec) throws ExtensionMgmtException
	{
		ProfilingScope profilingScope = new ProfilingScope(getResourceName(), "ExcelDataSourceServant", "createIterator");
		
		TraceLog.M("createIterator : creating a new iterator to fetch the xls file content");
		DataIteratorInfo result = null;
		try
		{
			// The delegate creates the iterator first; the dependency below is recorded only after
			// creation succeeds.
			IteratorSpec iteratorSpec = TypesConverter.convert(dataIteratorSpec);
			IteratorInfo iteratorInfo = ((IExcelDataSource)_delegate).createIterator(sessionId, iteratorSpec);
			result = TypesConverter.convert(iteratorInfo);
			
			// The session id is decoded only to check that it is non-empty; a null or empty id
			// means no dependency is recorded.
			String sessionIdStr = StringHelper.fromCorbaByteArray(sessionId);
			if(iteratorInfo != null)
			{
				int iteratorId = iteratorInfo.getIteratorId();
				if(sessionIdStr != null && sessionIdStr.length() > 0)
				{
					// The client key is built from the client id and client session bytes, decoded
					// as UTF-8, the same way registerContextInfo and close build it.
					ResourceContext resContext = new ResourceContext(new String(clientInfo.clientId, UTF8),
							new String(clientInfo.sessionId, UTF8));
					ExcelContext excelContext = new ExcelContext(sessionId, iteratorId);
					// The dependency key is excelContext.toString(); close builds an ExcelContext
					// from the same session id and iterator id, so it removes the entry under the
					// same key. Iterators are not placed in the maps, so cleanContextInfoList
					// never closes them.
					LifeCycleManager.getInstance().addResourceDependency(this, 
						resContext, new ResourceDependency(excelContext.toString(), "ExcelDataSource"));
				}
			}
			
			TraceLog.M("iterator created with id " + iteratorInfo.getIteratorId() + 
					" (row count = " + iteratorInfo.getRowCount() + ")");
		}
		catch (ExcelDataSourceException e)
		{
			TraceLog.Error("unable to create a new iterator: "+e);
			throw convertException(e);
		}
		catch (Throwable e)
		{
			TraceLog.Error(e, "unable to create a new iterator");
			throw createException(e, "ExcelDataSourceServant.createIterator has failed",0,0);
		}
		finally
		{
			profilingScope.closeScope();
		}
		
		return result;
	}	
	
	public void close(ExtensionClientInfo clientInfo, byte[] sessionId, int iteratorId) throws ExtensionMgmtException
	{
		ProfilingScope profilingScope = new ProfilingScope(getResourceName(), "ExcelDataSourceServant", "close");
		
		TraceLog.M("close : closing the iterator with id = " + iteratorId);
		try
		{
			// Built from the same session id and iterator id that createIterator used, so its
			// string form matches the key stored there.
			ExcelContext excelContext = new ExcelContext(sessionId, iteratorId);
			((IExcelDataSource)_delegate).close(sessionId, iteratorId);
			ResourceContext resContext = new ResourceContext(new String(clientInfo.clientId, UTF8),
					new String(clientInfo.sessionId, UTF8));
			LifeCycleManager.getInstance().removeResourceDependency(this, 
					resContext, excelContext.toString());

			TraceLog.M("iterator "+iteratorId+" closed");
		}
		catch (ExcelDataSourceException e)
		{
			TraceLog.Error("unable to close the iterator "+iteratorId+": "+e);
			throw convertException(e);
		}
		catch (Throwable e)
		{
			TraceLog.Error(e, "unable to close the iterator "+iteratorId);
			throw createException(e, "ExcelDataSourceServant.close has failed",0,0);
		}
		finally
		{
			profilingScope.closeScope();
		}
	}	

	public boolean isOpen(byte[] sessionId, int iteratorId) throws ExtensionMgmtException
	{
		ProfilingScope profilingScope = new ProfilingScope(getResourceName(), "ExcelDataSourceServant", "isOpen");
		
		TraceLog.M("isOpen : checking if the iterator " + iteratorId + " is opened");
		boolean result = false;
		try
		{
			// Pure pass-through; the delegate decides what an unknown session or iterator id
			// returns.
			result =  ((IExcelDataSource)_delegate).isOpen(sessionId, iteratorId);
			TraceLog.M("iterator " + iteratorId + " " + (result ? "is opened" : "is closed"));
		}
		catch (ExcelDataSourceException e)
		{
			TraceLog.Error("unable to check the opening state of the iterator "+iteratorId+": "+e);
			throw convertException(e);
		}
		catch (Throwable e)
		{
			TraceLog.Error(e, "unable to check the opening state of the iterator "+iteratorId);
			throw createException(e, "ExcelDataSourceServant.isOpen has failed",0,0);
		}
		finally
		{
			profilingScope.closeScope();
		}
		
		return result;
	}	

	public void setChunkSize(byte[] sessionId, int iteratorId, int chunkSize) throws ExtensionMgmtException
	{
		ProfilingScope profilingScope = new ProfilingScope(getResourceName(), "ExcelDataSourceServant", "setChunkSize");
		
		TraceLog.M("setChunkSize : setting chunkSize " + chunkSize + " bytes" + "for iterator " + iteratorId);
		try
		{
			((IExcelDataSource)_delegate).setChunkSize(sessionId, iteratorId, chunkSize);
			TraceLog.M("chunkSize updated for iterator " + iteratorId);
		}
		catch (ExcelDataSourceException e)
		{
			TraceLog.Error("unable to update the chunkSize for iterator "+iteratorId+": "+e);
			throw convertException(e);
		}
		catch (Throwable e)
		{
			TraceLog.Error(e, "unable to update the chunkSize for iterator "+iteratorId);
			throw createException(e, "ExcelDataSourceServant.setChunkSize has failed",0,0);
		}
		finally
		{
			profilingScope.closeScope();
		}
	}	

	public int getChunkSize(byte[] sessionId, int iteratorId) throws ExtensionMgmtException
	{
		ProfilingScope profilingScope = new ProfilingScope(getResourceName(), "ExcelDataSourceServant", "getChunkSize");
		
		TraceLog.M("getChunkSize : retrieving the chunkSize for iterator " + iteratorId);
		int result = 0;
		try
		{
			// The value is returned unchanged from the delegate; the trace labels it in bytes.
			result = ((IExcelDataSource)_delegate).getChunkSize(sessionId, iteratorId);
			TraceLog.M("iterator " + iteratorId + " chunkSize = " + result + " bytes");
		}
		catch (ExcelDataSourceException e)
		{
			TraceLog.Error("unable to retrieve the chunkSize for iterator "+iteratorId+": "+e);
			throw convertException(e);
		}
		catch (Throwable e)
		{
			TraceLog.Error(e, "unable to retrieve the chunkSize for iterator "+iteratorId);
			throw createException(e, "ExcelDataSourceServant.getChunkSize has failed",0,0);
		}
		finally
		{
			profilingScope.closeScope();
		}
		
		return result;
	}	

	public DataChunk getNextChunk(byte[] sessionId, int iteratorId) throws ExtensionMgmtException
	{
		ProfilingScope profilingScope = new ProfilingScope(getResourceName(), "ExcelDataSourceServant", "getNextChunk");
		
		TraceLog.M("getNextChunk : retrieving the next chunk of iterator " + iteratorId);
		DataChunk result = null;
		try
		{
			// The internal chunk is converted to the CORBA DataChunk before it is returned.
			result = TypesConverter.convert(((IExcelDataSource)_delegate).getNextChunk(sessionId, iteratorId));
			TraceLog.M("next chunk retrieved");
		}
		catch (ExcelDataSourceException e)
		{
			TraceLog.Error("unable to retrieve the next xhunk on iterator "+iteratorId+": "+e);
			throw convertException(e);
		}
		catch (Throwable e)
		{
			TraceLog.Error(e, "unable to retrieve the next xhunk on iterator "+iteratorId);
			throw createException(e, "ExcelDataSourceServant.getNextChunk has failed",0,0);
		}
		finally
		{
			profilingScope.closeScope();
		}
		
		return result;
	}
	
	public boolean hasNextChunk(byte[] sessionId, int iteratorId) throws ExtensionMgmtException
	{
		ProfilingScope profilingScope = new ProfilingScope(getResourceName(), "ExcelDataSourceServant", "hasNextChunk");
		
		TraceLog.M("hasNextChunk : check if it remains chunks on iterator " + iteratorId);
		boolean result = false; 
		try
		{
			// Pure pass-through; callers typically pair this with getNextChunk.
			result = ((IExcelDataSource)_delegate).hasNextChunk(sessionId, iteratorId);
			TraceLog.M("iterator " + iteratorId + (result ? "has got more chunks" : "has not next chunk"));
		}
		catch (ExcelDataSourceException e)
		{
			TraceLog.Error("unable to define if iterator "+iteratorId+" has next chunk or not: "+e);
			throw convertException(e);
		}
		catch (Throwable e)
		{
			TraceLog.Error(e, "unable to define if iterator "+iteratorId+" has next chunk or not");
			throw createException(e, "ExcelDataSourceServant.hasNextChunk has failed",0,0);
		}
		finally
		{
			profilingScope.closeScope();
		}
		
		return result;
	}
	
	
	//--------------------------------------------
	// ICleanableResource interface implementation
	//--------------------------------------------	
	
	private void registerContextInfo(ExtensionClientInfo clientInfo, ExcelContext ctxtInfo) throws Exception
	{
		// Monitoring is started on every registration; the manager's own handling of repeated
		// start calls decides what a later call does.
		LifeCycleManager.getInstance().startMonitoring();
		ResourceContext resContext = new ResourceContext(new String(clientInfo.clientId, UTF8), 
				new String(clientInfo.sessionId, UTF8));
		
			TraceLog.XS("registerContextInfo : binding " + resContext.toString()
				+ " to " + ctxtInfo.toString());

			// The client context is registered with the manager before the maps are touched,
			// outside the lock.
			LifeCycleManager.getInstance().registerResourceContext(this, resContext);
			
			// Enter synchronized block
			synchronized(_mapLock)
			{
				TraceLog.XS("registerContextInfo : Entering synchronized block");
				// Get list of ExcelContexts for this client
				Set contextSet = ctxtInfoPerClients_.get(resContext);
				// If this client is not in map, add it
				if (contextSet == null) 
				{
					contextSet = new HashSet();
					ctxtInfoPerClients_.put(resContext, contextSet);
					TraceLog.XS("registerContextInfo : Adding to ctxtInfoPerClients");
				}
				// Add the ExcelContext to the set of contexts for this client
				contextSet.add(ctxtInfo);
				// Save the client for this ExcelContext
				clientPerCtxtInfo_.put(ctxtInfo, resContext);
				TraceLog.XS("registerContextInfo : Adding to clientPerCtxtInfo");
				// Set a dependency to receive notification if client dies
				LifeCycleManager.getInstance().addResourceDependency(this,
						resContext, new ResourceDependency(ctxtInfo.toString(), "ExcelDataSource"));
				TraceLog.XS("registerContextInfo : Exiting synchronized block");
			}
	}
	
	/**
	 * Unregisters an ExcelContext and the dependency with its client.
	 * 
	 * @param ctxtInfo The ExcelContext to unregister
	 * 
	 * @throws Exception This method can throw an exception for any reason.
	 */
	private void unregisterContextInfo(ExcelContext ctxtInfo) throws Exception
	{
		TraceLog.XS("unregisterContextInfo : unbinding ExcelContext" + ctxtInfo);
		// Enter synchronized block
		synchronized(_mapLock) {
			TraceLog.XS("unregisterContextInfo : Entering synchronized block, ExcelContext " + ctxtInfo.toString());
			ResourceContext resContext = null;
			//We can't call directly get(ctxtInfo) on our map 
			//because ctxtInfo sessionIds are different object instances 
			//than clientPerCtxtInfo_ keys
			byte[] sessionId = ctxtInfo.sessionId();
			Set<Map.Entry<ExcelContext, ResourceContext>> clients = clientPerCtxtInfo_.entrySet();
			for(Map.Entry<ExcelContext, ResourceContext> client : clients)
			{
				if(Arrays.equals(client.getKey().sessionId(), sessionId))
					resContext = client.getValue();
			}
			// A session with no recorded owner, such as one opened by openSession() or one already
			// removed by onCleanup, leaves both maps unchanged.
			if(null == resContext) return;

			// Obtain set of ctxt's registered for this client
			Set contextSet = ctxtInfoPerClients_.get(resContext);
			
			// If this client is not in map, there is nothing to do here
			if (contextSet == null) return;
			
			// Remove ctxt from ctxtInfoPerClients_ and clientPerCtxtInfo_
			contextSet.remove(ctxtInfo);
			clientPerCtxtInfo_.remove(ctxtInfo);
			TraceLog.XS("unregisterContextInfo : Removing ExcelContext " + ctxtInfo.toString());
			// Remove the client from map if this is its last ctxt info         
			if (contextSet.size() == 0) 
			{
				ctxtInfoPerClients_.remove(resContext);
				TraceLog.XS("unregisterContextInfo : Removing ExcelContext " + ctxtInfo.toString());
			}
			
			// Removal uses the same string key that registerContextInfo added, still inside the
			// lock.
			LifeCycleManager.getInstance().removeResourceDependency(this, resContext, ctxtInfo.toString());
				
			TraceLog.XS("unregisterContextInfo : Exiting synchronized block, ExcelContext " + ctxtInfo.toString());
		}	
	}
	
	/**
	 * Method called by lifecycle manager when the resource a dependency on
	 * has be cleaned up
	 * 
	 * @param clientContext the resource being cleaned
	 * @throws Exception
	 */
	public void onCleanup(ResourceContext clientContext) throws Exception
	{
		// Called by the lifecycle manager with the client key that registerContextInfo registered.
		TraceLog.XS("onCleanup : cleaning client context " + clientContext.getSessionId());
		Set contextSet = null;
		synchronized(_mapLock) 
		{
			// Get list of ExcelContexts for this client
			contextSet = ctxtInfoPerClients_.get(clientContext);
			// If this client is not in map, then there is nothing to do
			if (contextSet == null) return;
			// There is something to do, remove client information
			ctxtInfoPerClients_.remove(clientContext);
			// Both maps are emptied under the lock before any closeSession() call. A second cleanup for
			// the same client then finds no set and returns early, so the contexts are not closed
			// twice.
			for(Iterator contexts = contextSet.iterator(); contexts.hasNext();)
			{
				ExcelContext context = (ExcelContext)contexts.next();
				clientPerCtxtInfo_.remove(context);
			}
				
		}
		// Call close for each ExcelContext for this client         
		cleanContextInfoList(clientContext, contextSet);
	}
	
	
	/**
	 * Closes all ExcelContexts specified in contexts.
	 * @param clientContext Client info (clientId, sessionId) associated with all ExcelContexts
	 *                  in <code>contexts</code>.
	 * @param contexts The collection of contexts to be closed.
	 */
	private void cleanContextInfoList(ResourceContext clientContext, Collection contexts) throws Exception 
	{
		// closeSession() takes the CORBA client info, so it is rebuilt from the ResourceContext. A null
		// client or session id becomes a zero-length array.
		ExtensionClientInfo cInfo = new ExtensionClientInfo();
		// For example, a context with a client id and a null session id yields the encoded client
		// id and an empty sessionId array.
		if(clientContext.getClientId() != null)
			cInfo.clientId = clientContext.getClientId().getBytes(UTF8);
		else
			cInfo.clientId = new byte[0];
		if(clientContext.getSessionId() != null)
			cInfo.sessionId = clientContext.getSessionId().getBytes(UTF8);
		else
			cInfo.sessionId = new byte[0];
		// The maps hold session contexts only (iterator id -1), so each one's session is closed.
		// An exception from closeSession() is traced, and the later contexts are still closed.
		for (Iterator i = contexts.iterator(); i.hasNext();) 
		{
			ExcelContext context = (ExcelContext) i.next();
			// Close the ExcelContext
			try
			{
				// closeSession also calls unregisterContextInfo, which finds no owner here because
				// onCleanup emptied both maps, and so returns early.
				closeSession(cInfo, context.sessionId());
			}
			catch (ExtensionMgmtException e)
			{
				// Only ExtensionMgmtException is caught, and closeSession converts all of its
				// failures to that type, so each context gets its close attempt.
				TraceLog.Error(e, "unable to clean the ExcelContext " + context);
			}
		}
		// Get ready for next round
		contexts.clear();
	}
	
	
	//-------------------------------------------
	// ICleanableResource interface implementation
	//-------------------------------------------		

	/* (non-Javadoc)
	 * @see com.torvevia.cdz_ext.lifecycle.ICleanableResource#getResourceName()
	 */
	public String getResourceName() 
	{
		// Constant; the same name also labels every ProfilingScope in this class.
		return PJS_SERVICE_NAME;
	}
	
	/* (non-Javadoc)
	 * @see com.torvevia.cdz_ext.lifecycle.ICleanableResource#getTimeout(int)
	 */
	public int getTimeout(int action) 
	{
		int timeout = 0;
		// Action 1 (cleanup) reads the configured cleanup timeout and action 2 (swap) the swap
		// timeout; for example action 3 matches no case and returns 0.
		switch (action) 
		{
		case 1: // cleanup
		timeout = ExcelDataSourceConfiguration.getInstance().getCleanupTimeout();
		break;
		case 2: // swap
		timeout = ExcelDataSourceConfiguration.getInstance().getSwapTimeout();
		break;
		}
		return timeout;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.cdz_ext.lifecycle.ICleanableResource#isActionSupported(int)
	 */
	public boolean isActionSupported(int action) 
	{
		boolean isActionSupported = false;
		
		// Only actions 1 and 2 report true; every other code falls through to false.
		switch (action) 
		{
		case 1: // cleanup
		case 2: // swap
		
			isActionSupported = true;
			break;
		}			
		return isActionSupported;
	}
	
	//-------------------------------------------
	// ISwapableResource interface implementation
	//-------------------------------------------			
	
	/* (non-Javadoc)
	 * @see com.torvevia.cdz_ext.lifecycle.ISwapableResource#onSwapResource(com.torvevia.cdz_ext.lifecycle.ResourceContext)
	 */ 
	public void onSwapResource(ResourceContext context) throws Exception 
	{
		// Swap is declared supported, but this handler only traces; sessions and maps are left as
		// they are.
		TraceLog.XS("onSwapResource");
	}
	
}
