// Stand-in for the Radaee PDF library, written from the app's callers; the document work is
// handed to PDFBox.
package com.radaee.pdf;

/**
 * The mapping from PDF coordinates to bitmap pixels ({@code x' = sx * x + x0}, {@code y' = sy * y + y0})
 * that {@link Page#RenderToBmp} takes. The stand-in draws blank pages, so it keeps nothing.
 */
public class Matrix {

	public Matrix(float sx, float sy, float x0, float y0) {
	}
}
