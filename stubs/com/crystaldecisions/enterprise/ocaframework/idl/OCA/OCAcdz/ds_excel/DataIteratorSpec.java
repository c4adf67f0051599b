// Stand-in for the host's CORBA type DataIteratorSpec (no ORB): the data a client asks an iterator for.
package com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel;

public final class DataIteratorSpec
{
	public DataSourceInfo info;
	public int chunkSize;
	public ColumnInfo[] colInfoList;
}
