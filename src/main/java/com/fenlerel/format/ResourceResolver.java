package com.fenlerel.format;

/** Loads an article's image by the name its img element gives (the About page's provider is one). */
public interface ResourceResolver
{
	/**
	 * Any failure to load the image comes out as an Exception.
	 */
	SpanInfo loadImage(String name) throws Exception;
}
