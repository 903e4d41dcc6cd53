/*
 * Loads a word list from an app asset into memory and answers whether a word is in it, with two
 * shared, lazily created instances for the excluded and included word files. load lower-cases each
 * line and records in letterIndex where the words for each first letter begin, which assumes the
 * file is grouped by first letter. contains then scans only from that letter's start. Any
 * exception while loading is swallowed and leaves loaded false.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class RandomWordFilter {
	
	/**
	 * Start position in words for each letter a to z, or -1 when no word starts with that letter.
	 */
	short[] letterIndex = new short[RandomWordFilter.letterCount];	
	ArrayList<String> words = new ArrayList<String>();
	String fileName = "ExcludedRandomWords.txt";
	boolean loaded = false;
	
	Context context;
	static RandomWordFilter excludedInstance;
	static RandomWordFilter includedInstance;
	
	static int letterCount = 26;
	
	public RandomWordFilter(Context context, String fileName) {
		super();
		
		this.context = context;
		this.fileName = fileName;
		
		load(this.context);
	}
	
	public void load(Context context) {
		
		try {
			int i;
	
			// Reset first so that letters missing from the file read as -1.
			for (i=0; i<letterCount; i += 1) {
				letterIndex[i] = -1;
			}
			
			InputStream fr;
			char currentChar;
			
			fr = context.getAssets().open(this.fileName);
			if (fr == null) return;
			
			BufferedReader br = new BufferedReader(new InputStreamReader(fr));
			
			// The file's first line is read and thrown away before the loop.
			String line = br.readLine();
			
			currentChar = 0;
			
			while ((line = br.readLine()) != null) {
				
				String s = line.toLowerCase(Locale.UK);
				
				if (s.length() > 0) {
					char c = s.charAt(0);
					
					if (c != currentChar) {
						currentChar = c;
						// Letters map by c - 97, so 'a' is slot 0. A first character outside a to
						// z throws, which ends the load through the catch below and keeps the
						// words read so far.
						letterIndex[currentChar - 97] = (short) this.words.size();
					}
					
					words.add(s);
				}
			}
			
			br.close();
			
			loaded = true;
		} catch (Exception e) {
		}
	}
	
	public boolean contains(String s) {
		
		// An empty list or an empty query is never a match.
		if ((words.size() <= 0) || (s.length() <= 0)) {
			return false;
		}
		
		char c = s.toLowerCase(Locale.UK).charAt(0);
		
		int index = c - 97;
		int i;
		short a, b;
		
		// Queries whose first character is outside a to z return false.
		if ((index < 0) || (index >= letterIndex.length))
			return false;
		
		a = letterIndex[index];
		if (a < 0) return false;
		
		b = (short) this.words.size();
		if (index < (letterCount - 2)) {
			for (int j=index+1; j<letterCount; j += 1) {
				if (letterIndex[j] > a) {
					b = letterIndex[j];
				}
			}
		}
		
		// Exact string comparison over positions a up to but not including b.
		for (i=a; i<b; i++) {
			if (s.compareTo(words.get(i)) == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	public static RandomWordFilter getExcluded(Context context) {
		// The context given on the first call stays in the instance for its lifetime.
		if (excludedInstance == null) {
			excludedInstance = new RandomWordFilter(context, "ExcludedRandomWords.txt");
		}
		return excludedInstance;
	}
	
	public static RandomWordFilter getIncluded(Context context){
		if (includedInstance == null) {
			includedInstance = new RandomWordFilter(context, "IncludedRandomWords.txt");
		}
		return includedInstance;
	}
	
	public boolean isLoaded() {
		return this.loaded;
	}

	public int size() {
		return words.size();
	}

	public String get(int index) {
		return words.get(index);
	}
}
