// Stand-in for the host extension framework's IExtensionCorbaEntryPoint: what the host asks of an
// extension's CORBA servant.
package com.torvevia.cdz_ext;

import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.WICDZExtensions.ExtensionDescriptor;

public interface IExtensionCorbaEntryPoint
{
	ExtensionDescriptor getDescriptor();

	AbstractExtension getExtensionPojo();

	void remove();
}
