// Stand-in for the host's CORBA type DataChunk (no ORB): rows of cell values.
package com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel;

public final class DataChunk
{
	public byte[][][] data;
	public boolean isLastChunk;
}
