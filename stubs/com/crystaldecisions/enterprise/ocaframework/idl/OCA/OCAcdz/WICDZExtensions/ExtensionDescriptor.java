// Stand-in for the host's CORBA type ExtensionDescriptor (no ORB): what the host tells its clients of an extension.
package com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.WICDZExtensions;

public final class ExtensionDescriptor
{
	public byte[][] propertyNames;
	public byte[][] propertyValues;
}
