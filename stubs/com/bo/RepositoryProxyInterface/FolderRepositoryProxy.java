// Stand-in for the document repository behind the repository proxy: a working replacement backed
// by the local folder named by the system property excelds.repository. Each file in it is one
// object whose cuid is its file name without extension.
package com.bo.RepositoryProxyInterface;

import com.bo.repo_proxy.RepoAccessException;
import com.bo.repo_proxy.serialization.DataProviderFile;
import com.bo.repo_proxy.serialization.ObjectIdentifier;
import com.bo.repo_proxy.serialization.SessionInfo;
import com.bo.repo_proxy.serialization.SessionSpec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

class FolderRepositoryProxy implements RepositoryProxyInterface
{
	static final String REPOSITORY_PROPERTY = "excelds.repository";

	/** The repository has one folder, the root, and this is its id. */
	private static final int ROOT_FOLDER_ID = 0;

	private final Set<String> tokens = new HashSet<String>();

	public synchronized SessionInfo openSession(SessionSpec spec) throws RepoAccessException
	{
		String token = spec.serializedSessionToken();
		if (token == null)
			throw new RepoAccessException("no logon token");
		tokens.add(token);
		return new SessionInfo(token);
	}

	public synchronized void closeSession(String token) throws RepoAccessException
	{
		if (!tokens.remove(token))
			throw new RepoAccessException("unknown session '" + token + "'");
	}

	public DataProviderFile getDataProviderFile(String token, ObjectIdentifier id, String folder, boolean download,
			boolean refresh) throws RepoAccessException, IOException
	{
		synchronized (this)
		{
			if (!tokens.contains(token))
				throw new RepoAccessException("unknown session '" + token + "'");
		}
		String root = System.getProperty(REPOSITORY_PROPERTY);
		File rootDir = root == null ? null : new File(root);
		if (rootDir == null || !rootDir.isDirectory())
			throw new RepoAccessException("no repository folder: set " + REPOSITORY_PROPERTY);

		File[] files = rootDir.listFiles();
		for (File file : files)
		{
			String fileName = file.getName();
			int dot = fileName.lastIndexOf('.');
			String name = dot < 0 ? fileName : fileName.substring(0, dot);
			if (file.isFile() && name.equals(id.getCuid()))
			{
				String extension = dot < 0 ? "" : fileName.substring(dot + 1);
				if (download)
				{
					File target = new File(folder, name + '.' + extension);
					target.getParentFile().mkdirs();
					Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				return new DataProviderFile(name, name, extension, rootDir.getAbsolutePath(), ROOT_FOLDER_ID,
						file.lastModified());
			}
		}
		throw new RepoAccessException("no object with cuid '" + id.getCuid() + "'");
	}
}
