package com.torvevia.ds.excel;

/**
 * Data iterator interface for dataflows.
 *
 */
public interface IDataIterator {

	
	/**
	 * Frees resources associated with this iterator.
	 *
	 */
	public void close() throws ExcelDataSourceException;
	
	/**
	 * Tells whether this iterator is still open.
	 *
	 */
	public boolean isOpen() throws ExcelDataSourceException;

	/**
	 * Allows to adjust the max number of records returned by the next call to <code>getNextChunk</code>.
	 * @param chunkSize The max number of records returned by the next call to <code>getNextChunk</code>.
	 * 
	 */
	public void setChunkSize(int chunkSize) throws ExcelDataSourceException;

	/**
	 * Returns the chunk size in number of records.
	 *
	 */
	public int getChunkSize() throws ExcelDataSourceException;
	
	/**
	 * Return the next chunk of records.
	 *
	 */
	public Chunk getNextChunk() throws ExcelDataSourceException;
	
	/**
	 * Indicates if there are records to retrieve.
	 *
	 */
	public boolean hasNextChunk() throws ExcelDataSourceException;
}
