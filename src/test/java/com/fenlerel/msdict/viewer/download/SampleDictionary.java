package com.fenlerel.msdict.viewer.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Test helper: a fresh DictionaryManager whose cache holds the sample dictionary's whole file, as after its download. */
public class SampleDictionary
{
	public static DictionaryManager open(Context context, File cache) throws IOException
	{
		Files.copy(new File("src/main/assets/sample/sample.dic").toPath(), new File(cache, "sample").toPath());
		DictionaryManager.sInstance = null;
		DictionaryManager manager = DictionaryManager.getInstance(context);
		manager.engine.setCacheDir(cache.getPath());
		return manager;
	}
}
