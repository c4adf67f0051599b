// Stand-in for the host's CORBA type ExtensionMgmtException (no ORB): the error a client receives, with its codes.
package com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.WICDZExtensions;

public final class ExtensionMgmtException extends Exception
{
	private static final long serialVersionUID = 1L;

	public int errorCode;
	public int minorCode;
	public byte[] errorMessage;
	public byte[] stackTrace;
}
