// Stand-in for the host's CORBA type DSParam (no ORB): one data source parameter.
package com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel;

public final class DSParam
{
	public byte[] name;
	public byte[] value;
}
