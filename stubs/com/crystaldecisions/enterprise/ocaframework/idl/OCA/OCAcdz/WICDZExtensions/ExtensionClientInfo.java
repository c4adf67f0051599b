// Stand-in for the host's CORBA type ExtensionClientInfo (no ORB): the client a call comes from.
package com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.WICDZExtensions;

public final class ExtensionClientInfo
{
	public byte[] clientId;
	public byte[] sessionId;
}
