// Stand-in for the Radaee PDF library, written from the app's callers; the document work is
// handed to PDFBox.
package com.radaee.view;

/**
 * A page as a layout places it: maps PDF points (origin bottom left) to layout pixels (origin top
 * left of the whole layout; callers subtract {@link PDFLayout#vGetX()}/{@link PDFLayout#vGetY()}).
 */
public class VPage {

	final int m_pageno;
	/** Page size in PDF points. */
	final float m_pw, m_ph;
	/** Top left corner in layout pixels. */
	int m_x, m_y;
	float m_scale;

	VPage(int pageno, float pw, float ph) {
		m_pageno = pageno;
		m_pw = pw;
		m_ph = ph;
	}

	public int GetPageNo() {
		return m_pageno;
	}

	public int GetVX(float pdfx) {
		return m_x + (int) (pdfx * m_scale);
	}

	public int GetVY(float pdfy) {
		return m_y + (int) ((m_ph - pdfy) * m_scale);
	}

	int GetWidth() {
		return (int) (m_pw * m_scale);
	}

	int GetHeight() {
		return (int) (m_ph * m_scale);
	}
}
