// Stand-in for the host extension framework's CorbaExtensionHelpers: turns an extension's
// properties into the CORBA descriptor the host hands its clients.
package com.torvevia.cdz_ext;

import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.WICDZExtensions.ExtensionDescriptor;

import java.nio.charset.StandardCharsets;
import java.util.Set;

public final class CorbaExtensionHelpers
{
	private CorbaExtensionHelpers()
	{
	}

	public static ExtensionDescriptor convert(ExtensionProperties properties)
	{
		ExtensionDescriptor descriptor = new ExtensionDescriptor();
		Set<String> names = properties.stringPropertyNames();
		descriptor.propertyNames = new byte[names.size()][];
		descriptor.propertyValues = new byte[names.size()][];
		int i = 0;
		for (String name : names)
		{
			descriptor.propertyNames[i] = name.getBytes(StandardCharsets.UTF_8);
			descriptor.propertyValues[i] = properties.getProperty(name).getBytes(StandardCharsets.UTF_8);
			i++;
		}
		return descriptor;
	}
}
