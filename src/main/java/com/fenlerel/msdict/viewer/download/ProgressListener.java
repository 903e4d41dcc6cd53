package com.fenlerel.msdict.viewer.download;

/** Told how many entries a lookup will write: main-index matches and alternative-index matches. */
public interface ProgressListener
{
	/**
	 * The two counts together are all the entries the lookup writes.
	 */
	void setCounts(long mainCount, long altCount);
}
