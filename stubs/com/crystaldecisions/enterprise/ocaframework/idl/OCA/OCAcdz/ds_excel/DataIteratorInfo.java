// Stand-in for the host's CORBA type DataIteratorInfo (no ORB): an iterator's id and row count.
package com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel;

public final class DataIteratorInfo
{
	public int iteratorId;
	public int rowCount;
}
