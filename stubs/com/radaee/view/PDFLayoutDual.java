// Stand-in for the Radaee PDF library, written from the app's callers; the document work is
// handed to PDFBox.
package com.radaee.view;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages side by side in cells of one or two pages, one cell per screen; a fling moves by one cell
 * unless the layout is zoomed.
 */
public class PDFLayoutDual extends PDFLayout {

	/** A cell: its horizontal extent in layout pixels and its pages (page_right -1 for one page). */
	protected static class PDFCell {
		public int left, right;
		int page_left, page_right;
	}

	protected PDFCell[] m_cells;
	private boolean[] m_verts, m_horzs;
	private boolean m_rtol, m_align_top;

	public PDFLayoutDual(Context context) {
		super(context);
	}

	/**
	 * @param verts for a portrait view, whether cell i holds two pages; null: one page per cell
	 * @param horzs for a landscape view, whether cell i holds two pages; null: the first page alone,
	 *              then two pages per cell
	 * @param rtol cells from right to left
	 * @param pages_align_top pages at the top of the cell instead of in the middle
	 */
	public void vSetLayoutPara(boolean[] verts, boolean[] horzs, boolean rtol, boolean pages_align_top) {
		m_verts = verts;
		m_horzs = horzs;
		m_rtol = rtol;
		m_align_top = pages_align_top;
		vLayout();
	}

	@Override
	protected void vLayout() {
		if (m_pages == null || m_pages.length == 0 || m_w <= 0 || m_h <= 0) return;
		boolean landscape = m_w > m_h;
		boolean[] duals = landscape ? m_horzs : m_verts;
		List<PDFCell> cells = new ArrayList<>();
		float max_w = 0, max_h = 0;
		for (int pg = 0; pg < m_pages.length; ) {
			int c = cells.size();
			boolean dual = duals == null ? landscape && pg > 0 : c < duals.length && duals[c];
			PDFCell cell = new PDFCell();
			cell.page_left = pg;
			cell.page_right = dual && pg + 1 < m_pages.length ? pg + 1 : -1;
			pg += cell.page_right < 0 ? 1 : 2;
			max_w = Math.max(max_w, width(cell));
			cells.add(cell);
		}
		for (VPage p : m_pages) max_h = Math.max(max_h, p.m_ph);
		m_cells = cells.toArray(new PDFCell[0]);
		m_scale_min = Math.min(m_w / max_w, m_h / max_h);
		m_scale = m_scale_min * m_zoom;
		m_th = Math.max(m_h, (int) (max_h * m_scale));
		int x = 0;
		for (PDFCell cell : m_cells) {
			int w = (int) (width(cell) * m_scale);
			cell.left = x;
			cell.right = x + Math.max(m_w, w);
			int px = place(cell.page_left, x + (cell.right - cell.left - w) / 2);
			if (cell.page_right >= 0) place(cell.page_right, px);
			x = cell.right;
		}
		m_tw = x;
		if (m_rtol) {
			for (PDFCell cell : m_cells) {
				int left = m_tw - cell.right;
				cell.right = m_tw - cell.left;
				cell.left = left;
			}
			for (VPage p : m_pages) p.m_x = m_tw - p.m_x - p.GetWidth();
		}
		m_x = Math.max(0, Math.min(m_x, m_tw - m_w));
		m_y = Math.max(0, Math.min(m_y, m_th - m_h));
	}

	private float width(PDFCell cell) {
		return m_pages[cell.page_left].m_pw + (cell.page_right < 0 ? 0 : m_pages[cell.page_right].m_pw);
	}

	/** Places a page at x; returns its right edge. */
	private int place(int pageno, int x) {
		VPage p = m_pages[pageno];
		p.m_scale = m_scale;
		p.m_x = x;
		p.m_y = m_align_top ? 0 : (m_th - p.GetHeight()) / 2;
		return x + p.GetWidth();
	}

	/** The cell at layout x, or the nearest one. */
	private PDFCell cellAt(int x) {
		PDFCell best = m_cells[0];
		for (PDFCell cell : m_cells) {
			if (x >= cell.left && x < cell.right) return cell;
			if (Math.abs(x - cell.left) < Math.abs(x - best.left)) best = cell;
		}
		return best;
	}

	@Override
	protected int vPageAtCenter() {
		return cellAt(m_x + m_w / 2).page_left;
	}

	@Override
	public void vGotoPage(int pageno) {
		m_pageno = pageno;
		if (m_cells == null) return;
		for (PDFCell cell : m_cells) {
			if (cell.page_left == pageno || cell.page_right == pageno) {
				m_scroller.forceFinished(true);
				m_x = Math.max(0, Math.min(cell.left + (cell.right - cell.left - m_w) / 2, m_tw - m_w));
				m_y = Math.max(0, (m_th - m_h) / 2);
				vMoveEnd();
				return;
			}
		}
	}

	/** Aligns the view on the cell at its middle when not zoomed, and makes that cell's page current. */
	@Override
	public void vMoveEnd() {
		if (m_cells == null) return;
		PDFCell cell = cellAt(m_x + m_w / 2);
		if (m_scale <= m_scale_min && cell.left != m_x) do_scroll(m_x, m_y, cell.left - m_x, -m_y);
		vSetCurPage(cell.page_left);
	}

	@Override
	public boolean vFling(int holdx, int holdy, float dx, float dy, float vx, float vy) {
		if (m_cells == null) return false;
		if (m_scale > m_scale_min) {
			m_scroller.fling(m_x, m_y, (int) -vx, (int) -vy, 0, m_tw - m_w, 0, m_th - m_h);
			if (m_listener != null) m_listener.OnRedraw();
			return true;
		}
		PDFCell cell = cellAt(Math.max(0, m_x + m_w / 2 - (int) Math.signum(dx) * m_w));
		do_scroll(m_x, m_y, cell.left - m_x, -m_y);
		return true;
	}
}
