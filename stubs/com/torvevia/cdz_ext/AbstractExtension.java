// Stand-in for the host extension framework's AbstractExtension: the base class of an extension
// that the host loads, holding the properties that the host gives it.
package com.torvevia.cdz_ext;

public abstract class AbstractExtension
{
	private final ExtensionProperties extensionProperties = new ExtensionProperties();

	public ExtensionProperties getExtensionProperties()
	{
		return extensionProperties;
	}

	/**
	 * Called by the host when it unloads the extension; the extension holds nothing of the
	 * host's to release.
	 */
	public void remove()
	{
	}
}
