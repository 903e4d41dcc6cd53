package com.fenlerel.msdict.viewer.download;

import android.content.Context;

import com.fenlerel.msdict.viewer.DictionaryInfo;

/** Test helper: the manager's catalog with a second, premium-only dictionary "locked" after the sample. */
public class LockedCatalog
{
	public static void install(Context context)
	{
		// The current manager is kept: the replacement takes its first dictionary and its engine.
		final DictionaryManager open = DictionaryManager.getInstance(context);
		DictionaryManager.sInstance = new DictionaryManager(context)
		{
			@Override
			public DictionaryInfo[] getDictionaries()
			{
				// The sample stays first, so its position in the catalog is unchanged.
				DictionaryInfo sample = open.getDictionaries()[0];
				return new DictionaryInfo[] { sample, new DictionaryInfo("locked", "de", 0, 0,
					"http://localhost/records/locked.dic?dict=locked", null, null, null, null, true) };
			}
		};
		// Assigned after construction, replacing the engine the constructor made, so both managers
		// read the same cache.
		DictionaryManager.sInstance.engine = open.engine;
	}
}
