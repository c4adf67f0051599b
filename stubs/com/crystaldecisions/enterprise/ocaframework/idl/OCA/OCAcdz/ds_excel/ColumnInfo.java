// Stand-in for the host's CORBA type ColumnInfo (no ORB): one column asked of an iterator.
package com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel;

public final class ColumnInfo
{
	public int colIndex;
	public int type;
}
