/*
 * Holds one batch of rows as string collections, flagged when it is the final batch.
 */
package com.torvevia.ds.excel;

import java.util.Collection;

public class Chunk {
	public final Collection<? extends Collection<String>> data;
	public final boolean isLastChunk;
	
	public Chunk( Collection<? extends Collection<String>> data, boolean isLastChunk) {
		this.data=data;
		this.isLastChunk=isLastChunk;
	}
}
