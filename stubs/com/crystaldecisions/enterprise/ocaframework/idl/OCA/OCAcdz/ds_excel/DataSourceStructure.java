// Stand-in for the host's CORBA type DataSourceStructure (no ORB): a data source's objects.
package com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel;

public final class DataSourceStructure
{
	public DataSourceInfo dsInfo;
	public DSObjectInfo[] objects;
}
