/*
 * Plain JUnit check that NLP.stemWord reduces an English and an Italian word to the stems run and
 * parl.
 */
package it.gear.mobilereplica.utils.nlp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class NLPTest {

	@Test
	public void stemsEnglishAndItalianWords() {
		assertEquals("run", NLP.stemWord("running", Locale.ENGLISH));
		assertEquals("parl", NLP.stemWord("parlando", Locale.ITALIAN));
	}
}
