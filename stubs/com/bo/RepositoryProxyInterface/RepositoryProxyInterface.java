// Stand-in for the repository proxy's RepositoryProxyInterface: sessions on the document
// repository and access to the files it stores.
package com.bo.RepositoryProxyInterface;

import com.bo.repo_proxy.RepoAccessException;
import com.bo.repo_proxy.serialization.DataProviderFile;
import com.bo.repo_proxy.serialization.ObjectIdentifier;
import com.bo.repo_proxy.serialization.SessionInfo;
import com.bo.repo_proxy.serialization.SessionSpec;

import java.io.IOException;

public interface RepositoryProxyInterface
{
	SessionInfo openSession(SessionSpec spec) throws RepoAccessException;

	void closeSession(String token) throws RepoAccessException;

	/**
	 * Describes the object's file and, when download is true, copies it into folder as
	 * name.extension.
	 */
	DataProviderFile getDataProviderFile(String token, ObjectIdentifier id, String folder, boolean download,
			boolean refresh) throws RepoAccessException, IOException;
}
