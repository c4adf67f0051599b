// Stand-in for the host extension framework's ExtensionProperties: the properties that the host
// gives an extension it loads.
package com.torvevia.cdz_ext;

import java.util.Properties;

public class ExtensionProperties extends Properties
{
	private static final long serialVersionUID = 1L;
}
