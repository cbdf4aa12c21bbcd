/*
 * Adds the abstract stem() step that language stemmers implement on top of SnowballProgram.
 */
package it.gear.mobilereplica.utils.nlp;

public abstract class SnowballStemmer extends SnowballProgram {

    public abstract boolean stem();

}
