package com.fenlerel.msdict.viewer;

/**
 * One dictionary of the catalog (a &lt;dictionary&gt; of res/xml/dictionary.xml). Its name is the
 * key of the dictionary in the app: the path of its in-app locations ("name?query"), the name of its
 * downloaded file and of its record cache folder.
 */
public class DictionaryInfo
{
	/** Where the catalog's localhost record server really listens ("host:port"), for test runs. */
	public static final String SERVER_PROPERTY = "msdict.record.server";
	/** Where the catalog's localhost audio server really listens ("host:port"), for test runs. */
	public static final String AUDIO_PROPERTY = "msdict.audio.server";

	public final String key;
	private final String url, lang, audioUrl, downloadUrl, sourceUrl, sourceDownloadUrl;
	private final boolean premiumDb;

	/** productId and siteId are the catalog's; nothing reads them from an entry. */
	public DictionaryInfo(String name, String lang, int productId, int siteId, String url,
			String audioUrl, String downloadUrl, String sourceUrl, String sourceDownloadUrl,
			boolean premiumDb)
	{
		this.key = name;
		this.lang = lang;
		this.url = local(url);
		// Audio has a setting of its own, so it can point at a different host than the record
		// server.
		this.audioUrl = local(audioUrl, AUDIO_PROPERTY);
		this.downloadUrl = local(downloadUrl);
		this.sourceUrl = local(sourceUrl);
		this.sourceDownloadUrl = local(sourceDownloadUrl);
		this.premiumDb = premiumDb;
	}

	/** Points a catalog address on localhost at the port the setting names, when it is set. */
	static String local(String url)
	{
		return local(url, SERVER_PROPERTY);
	}

	static String local(String url, String property)
	{
		// The setting is read when each entry is built; a later change affects only entries built
		// afterwards.
		String server = System.getProperty(property);
		if (url == null || server == null)
			return url;
		return url.replaceFirst("^(\\w+://)localhost(:\\d+)?/", "$1" + server + "/");
	}

	public String getName()
	{
		return key;
	}

	/**
	 * The display name and the path key are both just the name.
	 */
	public String getDisplayName()
	{
		return key;
	}

	public String getPathKey()
	{
		return key;
	}

	public String getLanguage()
	{
		return lang;
	}

	/** The record server of the dictionary: "url&amp;header" and "url&amp;record=n". */
	public String getUrl()
	{
		return url;
	}

	/** The audio-server-uri: the server of the headwords' sounds; null when the dictionary has none. */
	public String getAudioUrl()
	{
		return audioUrl;
	}

	/** The whole dictionary file, for offline use. */
	public String getDownloadUrl()
	{
		return downloadUrl;
	}

	/** The premium-url: the record server premium and subscribed users read from. */
	public String getSourceUrl()
	{
		return sourceUrl;
	}

	/** The premium-download-url. */
	public String getSourceDownloadUrl()
	{
		return sourceDownloadUrl;
	}

	/** premium-db="yes": the dictionary opens for premium or subscribed users only. */
	public boolean isCompressed()
	{
		return premiumDb;
	}
}
