/*
 * Describes one entry of a Snowball lookup table: the candidate string as a char array with its
 * length, an index into the same table (substring_i), the value returned on a match (result), and
 * an optional no-argument method on the stemmer object. An empty method name stores a null method.
 * A name that the stemmer's own class does not declare raises a RuntimeException from the
 * constructor, because getDeclaredMethod ignores inherited methods.
 */
package it.gear.mobilereplica.utils.nlp;

import java.lang.reflect.Method;

public class Among {

    public Among(String s, int substring_i, int result,
                 String methodname, SnowballProgram methodobject) {
        this.s_size = s.length();
        this.s = s.toCharArray();
        this.substring_i = substring_i;
        this.result = result;
        this.methodobject = methodobject;
        if (methodname.length() == 0) {
            this.method = null;
        } else {
            try {
                this.method = methodobject.getClass().
                        getDeclaredMethod(methodname);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public final int s_size;
    public final char[] s;
	public final int substring_i;
    public final int result;
    public final SnowballProgram methodobject;
    public final Method method;
}
