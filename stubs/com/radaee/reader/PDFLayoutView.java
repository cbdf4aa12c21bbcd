// Stand-in for the Radaee PDF library, written from the app's callers; the document work is
// handed to PDFBox.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.PDFLayoutDual;
import com.radaee.view.VPage;

/**
 * The document view: draws the pages of {@link #m_layout} (blank), scrolls, flings and pinch-zooms
 * them, reports taps, selects text and searches, and tells its {@link PDFLayoutListener}.
 */
public class PDFLayoutView extends View implements PDFLayout.LayoutListener {

	/** What the view tells the app. */
	public interface PDFLayoutListener {
		void OnPDFPageChanged(int pageno);

		void onPDFPageRendered(int pageno);

		void onPDFCacheRendered(int pageno);

		void OnPDFPageModified(int pageno);

		void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot);

		void OnPDFBlankTapped();

		void OnPDFSelectEnd(String text);

		void OnPDFOpenURI(String uri);

		void OnPDFOpenJS(String js);

		void OnPDFOpenAttachment(String path);

		void OnPDFOpenSound(int[] paras, String path);

		void OnPDFOpenMovie(String path);

		void OnPDFOpen3D(String path);

		void OnPDFZoomStart();

		void OnPDFZoomEnd();

		boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y);

		void onPDFSearchFinished(boolean found);
	}

	protected PDFLayout m_layout;
	private Document m_doc;
	private PDFLayoutListener m_listener;
	private int m_pageno;
	private final GestureDetector m_gesture;
	private final ScaleGestureDetector m_zoom;
	private boolean m_moved, m_flung, m_zooming;
	private PDFLayout.PDFPos m_zoom_pos;
	private float m_zoom_start;
	/** Text selection: on while m_select, drawn from (x0, y0) to (x1, y1); chars from to to of page m_sel_page. */
	private boolean m_select;
	private float m_sel_x0, m_sel_y0, m_sel_x1, m_sel_y1;
	private int m_sel_page = -1, m_sel_from, m_sel_to;

	public PDFLayoutView(Context context) {
		this(context, null);
	}

	public PDFLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (m_zooming) return false;
				m_moved = true;
				m_layout.vSetX(m_layout.vGetX() + (int) dx);
				m_layout.vSetY(m_layout.vGetY() + (int) dy);
				invalidate();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (m_zooming || e1 == null) return false;
				m_flung = m_layout.vFling((int) e2.getX(), (int) e2.getY(), e2.getX() - e1.getX(), e2.getY() - e1.getY(), vx, vy);
				invalidate();
				return m_flung;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				PDFLayout.PDFPos pos = m_layout.vGetPos((int) e.getX(), (int) e.getY());
				Page.Annotation annot = pos == null ? null : m_doc.GetPage(pos.pageno).GetAnnotFromPoint(pos.x, pos.y);
				if (m_listener == null) return true;
				if (annot != null) {
					m_listener.OnPDFAnnotTapped(m_layout.vGetPage(pos.pageno), annot);
				} else {
					m_listener.OnPDFBlankTapped();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return m_listener != null && m_listener.OnPDFDoubleTapped(m_layout, e.getX(), e.getY());
			}
		});
		m_zoom = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				m_zooming = true;
				m_zoom_start = m_layout.vGetZoom();
				m_zoom_pos = m_layout.vGetPos((int) detector.getFocusX(), (int) detector.getFocusY());
				m_layout.vZoomStart();
				if (m_listener != null) m_listener.OnPDFZoomStart();
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				m_zoom_start *= detector.getScaleFactor();
				m_layout.vZoomSet((int) detector.getFocusX(), (int) detector.getFocusY(), m_zoom_pos, m_zoom_start);
				invalidate();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				m_zooming = false;
				m_layout.vZoomEnd();
				if (m_listener != null) m_listener.OnPDFZoomEnd();
				invalidate();
			}
		});
	}

	/** Shows the document in the {@link Global#def_view} mode. */
	public void PDFOpen(Document doc, PDFLayoutListener listener) {
		m_doc = doc;
		m_listener = listener;
		PDFSetView(Global.def_view);
	}

	/** Installs a new layout for the view mode, keeping the position. */
	public void PDFSetView(int view) {
		PDFLayout.PDFPos pos = m_layout != null ? m_layout.vGetPos(0, 0) : null;
		// The view argument is ignored here, so every mode gets the same dual-page layout, while
		// Radaee's view builds a different layout for each view mode it is given.
		m_layout = new PDFLayoutDual(getContext());
		m_layout.vOpen(m_doc, this);
		if (getWidth() > 0 && getHeight() > 0) {
			m_layout.vResize(getWidth(), getHeight());
			if (pos != null) {
				m_layout.vSetPos(0, 0, pos);
				m_layout.vMoveEnd();
			}
		}
		invalidate();
	}

	public void PDFClose() {
		m_layout = null;
		m_doc = null;
		m_listener = null;
	}

	public Document PDFGetDoc() {
		return m_doc;
	}

	/** An encrypted document cannot be written back. */
	public boolean PDFCanSave() {
		return m_doc != null && m_doc.IsOpened() && !m_doc.IsEncrypted();
	}

	/** Shows the page; before the view has a size it is only remembered. */
	public void PDFGotoPage(int pageno) {
		m_layout.vGotoPage(pageno);
		if (m_layout.vGetWidth() <= 0) m_pageno = pageno;
		invalidate();
	}

	public int PDFGetCurrPage() {
		return m_pageno;
	}

	public PDFLayout.PDFPos PDFGetPos(int x, int y) {
		return m_layout.vGetPos(x, y);
	}

	public float PDFGetScale() {
		return m_layout.vGetScale();
	}

	public float PDFGetMinScale() {
		return m_layout.vGetMinScale();
	}

	public void PDFFindStart(String str, boolean match_case, boolean whole_word) {
		m_layout.vFindStart(str, match_case, whole_word);
	}

	/** Finds the next (dir &gt; 0) or previous match; the listener hears whether there was one. */
	public void PDFFind(int dir) {
		m_layout.vFind(dir);
	}

	public void PDFFindEnd() {
		m_layout.vFindEnd();
	}

	/** Switches text selection on or off. */
	public void PDFSetSelect() {
		m_select = !m_select;
		m_sel_page = -1;
		invalidate();
	}

	/**
	 * Marks up the selected text.
	 * @param type 0 = highlight
	 */
	public boolean PDFSetSelMarkup(int type) {
		if (m_sel_page < 0 || !m_doc.GetPage(m_sel_page).AddAnnotMarkup(m_sel_from, m_sel_to, type)) return false;
		if (m_listener != null) m_listener.OnPDFPageModified(m_sel_page);
		invalidate();
		return true;
	}

	/** Ends the annotation editing; taps go straight to the listener, so there is no state to drop. */
	public void PDFEndAnnot() {
		invalidate();
	}

	/** Removes the annotation the view selected; it selects none (see {@link #PDFEndAnnot}). */
	public void PDFRemoveAnnot() {
	}

	public void refreshCurrentPage() {
		invalidate();
	}

	@Override
	public void OnPageChanged(int pageno) {
		m_pageno = pageno;
		if (m_listener != null) {
			m_listener.OnPDFPageChanged(pageno);
			m_listener.onPDFPageRendered(pageno);
		}
	}

	@Override
	public void OnFound(boolean found) {
		if (m_listener != null) m_listener.onPDFSearchFinished(found);
		invalidate();
	}

	@Override
	public void OnRedraw() {
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (m_layout != null) m_layout.vResize(w, h);
	}

	@Override
	public void computeScroll() {
		if (m_layout != null && m_layout.vRunAnim()) invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.GRAY);
		if (m_layout == null) return;
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		int x = m_layout.vGetX();
		int y = m_layout.vGetY();
		for (int i = 0; i < m_doc.GetPageCount(); i++) {
			VPage vp = m_layout.vGetPage(i);
			canvas.drawRect(vp.GetVX(0) - x, vp.GetVY(m_doc.GetPageHeight(i)) - y,
					vp.GetVX(m_doc.GetPageWidth(i)) - x, vp.GetVY(0) - y, paint);
		}
		if (m_select && m_sel_page >= 0) {
			paint.setColor(Global.selColor);
			canvas.drawRect(Math.min(m_sel_x0, m_sel_x1), Math.min(m_sel_y0, m_sel_y1),
					Math.max(m_sel_x0, m_sel_x1), Math.max(m_sel_y0, m_sel_y1), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_layout == null) return false;
		if (m_select) return onSelectTouch(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) m_moved = m_flung = false;
		m_zoom.onTouchEvent(event);
		m_gesture.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP && m_moved && !m_flung && !m_zooming) {
			m_layout.vMoveEnd();
			invalidate();
		}
		return true;
	}

	/** Selects the text of one page inside the rectangle the finger draws. */
	private boolean onSelectTouch(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			PDFLayout.PDFPos pos = m_layout.vGetPos((int) event.getX(), (int) event.getY());
			m_sel_page = pos == null ? -1 : pos.pageno;
			m_sel_x0 = event.getX();
			m_sel_y0 = event.getY();
		}
		m_sel_x1 = event.getX();
		m_sel_y1 = event.getY();
		if (event.getActionMasked() == MotionEvent.ACTION_UP && m_sel_page >= 0) {
			VPage vp = m_layout.vGetPage(m_sel_page);
			Page page = m_doc.GetPage(m_sel_page);
			float[] rect = new float[4];
			m_sel_from = -1;
			for (int i = 0; i < page.ObjsGetCharCount(); i++) {
				page.ObjsGetCharRect(i, rect);
				float cx = vp.GetVX((rect[0] + rect[2]) / 2) - m_layout.vGetX();
				float cy = vp.GetVY((rect[1] + rect[3]) / 2) - m_layout.vGetY();
				if (rect[2] > 0 && cx >= Math.min(m_sel_x0, m_sel_x1) && cx <= Math.max(m_sel_x0, m_sel_x1)
						&& cy >= Math.min(m_sel_y0, m_sel_y1) && cy <= Math.max(m_sel_y0, m_sel_y1)) {
					if (m_sel_from < 0) m_sel_from = i;
					m_sel_to = i;
				}
			}
			if (m_sel_from < 0) m_sel_page = -1;
			if (m_listener != null) m_listener.OnPDFSelectEnd(m_sel_page < 0 ? "" : page.ObjsGetString(m_sel_from, m_sel_to + 1));
		}
		invalidate();
		return true;
	}
}
