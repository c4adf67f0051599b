// Stand-in for the host's CORBA type DSSpec (no ORB): the data source a client asks for.
package com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel;

public final class DSSpec
{
	public byte[] id;
	public byte[] type;
	public DSParam[] params;
}
