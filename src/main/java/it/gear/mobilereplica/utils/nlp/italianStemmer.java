package it.gear.mobilereplica.utils.nlp;

import org.tartarus.snowball.ext.ItalianStemmer;

/**
 * Italian stemmer: hands the current word to the Snowball Italian stemmer served by Lucene.
 */
public class italianStemmer extends SnowballStemmer {

	@Override
	public boolean stem() {
		// A new stemmer for each call keeps no state between words. Its result replaces the
		// current word.
		ItalianStemmer stemmer = new ItalianStemmer();
		stemmer.setCurrent(getCurrent());
		boolean result = stemmer.stem();
		setCurrent(stemmer.getCurrent());
		return result;
	}
}
