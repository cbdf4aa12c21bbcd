// Stand-in for the Radaee PDF library, written from the app's callers; the document work is
// handed to PDFBox.
package com.radaee.view;

import android.content.Context;
import android.widget.Scroller;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

/**
 * Places the pages of a document for a view of size {@link #m_w} x {@link #m_h}: scale, zoom, scroll
 * position, current page and in-document search. It draws nothing; the view does.
 */
public abstract class PDFLayout {

	/** What the layout tells its view. */
	public interface LayoutListener {
		void OnPageChanged(int pageno);

		void OnFound(boolean found);

		/** The layout started an animation: the view must redraw. */
		void OnRedraw();
	}

	/** A point of a page in PDF points. */
	public static class PDFPos {
		public float x, y;
		public int pageno;
	}

	protected Document m_doc;
	protected LayoutListener m_listener;
	protected Scroller m_scroller;
	protected VPage[] m_pages;
	/** View size, layout size and scroll position, in pixels. */
	protected int m_w, m_h, m_tw, m_th, m_x, m_y;
	/** The current page. */
	protected int m_pageno;
	protected float m_scale, m_scale_min, m_zoom = 1;
	private int m_changed = -1;
	private String m_find_str;
	private boolean m_find_case, m_find_whole;
	protected int m_find_page = -1, m_find_index;

	protected PDFLayout(Context context) {
		m_scroller = new Scroller(context);
	}

	public void vOpen(Document doc, LayoutListener listener) {
		m_doc = doc;
		m_listener = listener;
		m_pages = new VPage[doc.GetPageCount()];
		for (int i = 0; i < m_pages.length; i++) {
			m_pages[i] = new VPage(i, doc.GetPageWidth(i), doc.GetPageHeight(i));
		}
		vLayout();
	}

	public void vResize(int w, int h) {
		m_w = w;
		m_h = h;
		vLayout();
		vGotoPage(m_pageno);
	}

	/** Computes the scales, the layout size and the page positions. */
	protected abstract void vLayout();

	/** The page at the middle of the view. */
	protected abstract int vPageAtCenter();

	public abstract void vGotoPage(int pageno);

	/** The user stopped moving the pages. */
	public abstract void vMoveEnd();

	/**
	 * A fling of (dx, dy) pixels at (vx, vy) pixels per second, held at (holdx, holdy).
	 * @return true when the layout moves
	 */
	public abstract boolean vFling(int holdx, int holdy, float dx, float dy, float vx, float vy);

	/** The page point under a view point (the nearest page), or null before the layout has a size. */
	public PDFPos vGetPos(int vx, int vy) {
		if (m_pages == null || m_pages.length == 0 || m_w <= 0) return null;
		int x = vx + m_x;
		int y = vy + m_y;
		VPage page = m_pages[0];
		int best = Integer.MAX_VALUE;
		for (VPage p : m_pages) {
			int d = Math.max(p.m_x - x, Math.max(x - p.m_x - p.GetWidth(), 0));
			if (d < best) {
				best = d;
				page = p;
			}
		}
		PDFPos pos = new PDFPos();
		pos.pageno = page.m_pageno;
		pos.x = (x - page.m_x) / m_scale;
		pos.y = page.m_ph - (y - page.m_y) / m_scale;
		return pos;
	}

	/** Scrolls so that the page point is at the view point. */
	public void vSetPos(int vx, int vy, PDFPos pos) {
		VPage page = m_pages[pos.pageno];
		vSetX(page.GetVX(pos.x) - vx);
		vSetY(page.GetVY(pos.y) - vy);
	}

	public void vSetX(int x) {
		m_x = Math.max(0, Math.min(x, m_tw - m_w));
	}

	public void vSetY(int y) {
		m_y = Math.max(0, Math.min(y, m_th - m_h));
	}

	public int vGetX() {
		return m_x;
	}

	public int vGetY() {
		return m_y;
	}

	public int vGetWidth() {
		return m_w;
	}

	public int vGetHeight() {
		return m_h;
	}

	public float vGetScale() {
		return m_scale;
	}

	public float vGetMinScale() {
		return m_scale_min;
	}

	/** The zoom: the scale over the minimum scale. */
	public float vGetZoom() {
		return m_zoom;
	}

	public VPage vGetPage(int pageno) {
		return m_pages == null || pageno < 0 || pageno >= m_pages.length ? null : m_pages[pageno];
	}

	/** A zoom gesture starts. */
	public void vZoomStart() {
	}

	/** Zooms (between 1 and {@link Global#layoutZoomLevel}) keeping the page point at the view point. */
	public void vZoomSet(int vx, int vy, PDFPos pos, float zoom) {
		m_zoom = Math.max(1, Math.min(zoom, Global.layoutZoomLevel));
		vLayout();
		if (pos != null) vSetPos(vx, vy, pos);
	}

	/** A zoom gesture ends. @return true */
	public boolean vZoomEnd() {
		vMoveEnd();
		return true;
	}

	/** Animates the scroll position from (x, y) by (dx, dy). */
	protected void do_scroll(int x, int y, int dx, int dy) {
		m_scroller.startScroll(x, y, dx, dy);
		if (m_listener != null) m_listener.OnRedraw();
	}

	/** Moves one step of the running animation. @return true while it runs */
	public boolean vRunAnim() {
		if (m_scroller.isFinished()) return false;
		m_scroller.computeScrollOffset();
		vSetX(m_scroller.getCurrX());
		vSetY(m_scroller.getCurrY());
		if (m_scroller.isFinished()) vSetCurPage(vPageAtCenter());
		return true;
	}

	/** Makes the page current and tells the listener when it changed. */
	protected void vSetCurPage(int pageno) {
		m_pageno = pageno;
		if (pageno != m_changed && m_listener != null) {
			m_changed = pageno;
			m_listener.OnPageChanged(pageno);
		}
	}

	public void vFindStart(String str, boolean match_case, boolean whole_word) {
		m_find_str = str;
		m_find_case = match_case;
		m_find_whole = whole_word;
		m_find_page = -1;
	}

	/**
	 * Finds the next (dir &gt; 0) or previous match from the current one, or from the current page.
	 * @return 1 when found, 0 when not
	 */
	public int vFind(int dir) {
		if (m_find_str == null) return 0;
		for (int pg = m_find_page < 0 ? m_pageno : m_find_page; pg >= 0 && pg < m_pages.length; pg += dir) {
			Page page = m_doc.GetPage(pg);
			int count = page.FindOpen(m_find_str, m_find_case, m_find_whole).GetCount();
			int index = pg != m_find_page ? (dir > 0 ? 0 : count - 1) : m_find_index + dir;
			if (index >= 0 && index < count) {
				m_find_page = pg;
				m_find_index = index;
				vFindGoto();
				if (m_listener != null) m_listener.OnFound(true);
				return 1;
			}
		}
		if (m_listener != null) m_listener.OnFound(false);
		return 0;
	}

	public void vFindEnd() {
		m_find_str = null;
		m_find_page = -1;
	}

	/** Shows the page of the match found. */
	protected void vFindGoto() {
		vGotoPage(m_find_page);
	}
}
