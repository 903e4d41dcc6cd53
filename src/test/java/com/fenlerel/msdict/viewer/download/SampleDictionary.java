package com.fenlerel.msdict.viewer.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Test helper: a fresh DictionaryManager whose cache holds the sample dictionaries' whole files, as after their download. */
public class SampleDictionary
{
	public static DictionaryManager open(Context context, File cache) throws IOException
	{
		// Files are named by id without an extension, the way a finished download leaves them in
		// the cache.
		for (String name : new String[] { "sample", "sample-de" })
			Files.copy(new File("stubs/data/" + name + ".dic").toPath(), new File(cache, name).toPath());
		// Clearing the singleton makes getInstance build a new manager.
		DictionaryManager.sInstance = null;
		DictionaryManager manager = DictionaryManager.getInstance(context);
		// The cache is set on the new manager's engine, so lookups read these files instead of
		// fetching.
		manager.engine.setCacheDir(cache.getPath());
		return manager;
	}
}
