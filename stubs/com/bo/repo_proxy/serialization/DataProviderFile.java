// Stand-in for the repository proxy's DataProviderFile: describes a file stored in the
// repository.
package com.bo.repo_proxy.serialization;

public class DataProviderFile
{
	private final String cuid;
	private final String name;
	private final String extension;
	private final String path;
	private final int parentId;
	private final long updateTimestamp;

	public DataProviderFile(String cuid, String name, String extension, String path, int parentId,
			long updateTimestamp)
	{
		this.cuid = cuid;
		this.name = name;
		this.extension = extension;
		this.path = path;
		this.parentId = parentId;
		this.updateTimestamp = updateTimestamp;
	}

	public String getCuid()
	{
		return cuid;
	}

	public String getName()
	{
		return name;
	}

	public String getExtension()
	{
		return extension;
	}

	/** The repository folder that holds the file. */
	public String getPath()
	{
		return path;
	}

	public int getParentId()
	{
		return parentId;
	}

	public long getUpdateTimestamp()
	{
		return updateTimestamp;
	}
}
