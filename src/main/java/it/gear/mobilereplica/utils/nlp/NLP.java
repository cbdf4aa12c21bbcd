/*
 * Stems one word with a new stemmer on each call, so no state is shared between calls.
 * Locale.ENGLISH is matched by reference, any locale whose language is Italian gets the Italian
 * stemmer, and every other locale, including null, gets the English one.
 */
package it.gear.mobilereplica.utils.nlp;

import java.util.Locale;

public class NLP {

    public static String stemWord(String word, Locale locale) {
        SnowballStemmer snowballStemmer;
        if (locale == Locale.ENGLISH) {
            snowballStemmer = new englishStemmer();
        } else if (locale != null && Locale.ITALIAN.getLanguage().equals(locale.getLanguage())) {
            snowballStemmer = new italianStemmer();
        } else {
            snowballStemmer = new englishStemmer();
        }
        // The word must be set before stem() and read back after it; the boolean returned by
        // stem() is ignored.
        snowballStemmer.setCurrent(word);
        snowballStemmer.stem();
        return snowballStemmer.getCurrent();
    }
}
