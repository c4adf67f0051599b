// Stand-in for the host's CORBA type DSObjectInfo (no ORB): one object (column) of a data source.
package com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel;

public final class DSObjectInfo
{
	public byte[] name;
	public int orderIndex;
	public int qualification;
	public int type;
	public byte[][] dataItems;
}
