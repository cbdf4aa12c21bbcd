package it.gear.mobilereplica.utils.nlp;

import org.tartarus.snowball.ext.EnglishStemmer;

/**
 * English stemmer: hands the current word to the Snowball English stemmer served by Lucene.
 */
public class englishStemmer extends SnowballStemmer {

	@Override
	public boolean stem() {
		// A new stemmer for each call keeps no state between words. Its result replaces the
		// current word.
		EnglishStemmer stemmer = new EnglishStemmer();
		stemmer.setCurrent(getCurrent());
		boolean result = stemmer.stem();
		setCurrent(stemmer.getCurrent());
		return result;
	}
}
