package com.torvevia.ds.excel;

import com.torvevia.ds.excel.internal.DataIteratorImpl;

/**
 * Interface to an Excel data source.
 * <br/><br/>
 * All functions throw ExcelDataSourceException.
 * 
 */
public interface IExcelDataSource {
	/**
	 * Opens a new context of usage.
	 *
	 */
	public byte[] openSession(byte[] encodedData, int timeout) throws ExcelDataSourceException;
	
	/**
	 * Closes a session.
	 *
	 */
	public void closeSession(byte[] sessionId) throws ExcelDataSourceException;
	
	/**
	 * Given a data source specification this method exposes an instance of IDataSourceInfo interface.
	 *
	 */
	public IDataSourceInfo getInfo(byte[] sessionId, DataSourceSpec spec) throws ExcelDataSourceException;

	/**
	 * Exposes the schema of the data source.
	 *
	 */
	public IDataSourceStructure getStructure(byte[] sessionId, IDataSourceInfo dsInfo, boolean detailed)
		throws ExcelDataSourceException;

	/**
	 * Create a new data iterator on the data source as described by the iteratorSpec.
	 *
	 */
	public IteratorInfo createIterator(byte[] sessionId, IteratorSpec iteratorSpec) throws ExcelDataSourceException;
	
	/**
	 * The calls below mirror IDataIterator. Each addresses an iterator by the session id from
	 * openSession and the id from IteratorInfo.
	 */
	public void close(byte[] sessionId, int iteratorId) throws ExcelDataSourceException;
	
	public boolean isOpen(byte[] sessionId, int iteratorId) throws ExcelDataSourceException;

	public void setChunkSize(byte[] sessionId, int iteratorId, int chunkSize) throws ExcelDataSourceException;

	public int getChunkSize(byte[] sessionId, int iteratorId) throws ExcelDataSourceException;

	public Chunk getNextChunk(byte[] sessionId, int iteratorId) throws ExcelDataSourceException;

	public boolean hasNextChunk(byte[] sessionId, int iteratorId) throws ExcelDataSourceException;

	/**
	 * Unlike the other calls, this takes the session id as a string and returns the implementation
	 * class directly.
	 */
	public DataIteratorImpl getIteratorById(String id, int iteratorId)
			throws ExcelDataSourceException;
}
