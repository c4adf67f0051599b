// Stand-in for the host's CORBA type SampledDataItem (no ORB): one sampled value.
package com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel;

public final class SampledDataItem
{
	public byte[] value;
	public int type;
	public byte[] format;
}
