package com.fenlerel.msdict.download;

import com.fenlerel.msdict.index.BlockFile;

/** Told when a record download of a BlockFile ends; error is null on success. */
public interface DownloadListener
{
	/**
	 * source names the BlockFile whose download ended, so one listener can serve several sources.
	 */
	void onResult(BlockFile source, Throwable error);
}
