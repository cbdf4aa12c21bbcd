package it.gear.mobilereplica.utils.nlp;

/**
 * Base of the stemmers: holds the word being stemmed.
 */
public class SnowballProgram {

	/**
	 * Starts empty, not null, until setCurrent is called.
	 */
	private String current = "";

	public void setCurrent(String value) {
		current = value;
	}

	public String getCurrent() {
		return current;
	}
}
