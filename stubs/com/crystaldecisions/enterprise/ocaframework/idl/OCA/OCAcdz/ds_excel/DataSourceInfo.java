// Stand-in for the host's CORBA type DataSourceInfo (no ORB): a data source's parameters.
package com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel;

public final class DataSourceInfo
{
	public byte[] id;
	public byte[] type;
	public DSParam[] params;
}
