// Stand-in for the Radaee PDF library, written from the app's callers; the document work is
// handed to PDFBox.
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

/**
 * A horizontal strip of page thumbnails (blank pages), one square cell of the strip's height per
 * page. It scrolls, flings and tells its listener which page was tapped.
 */
public class PDFViewThumb {

	public interface PDFThumbListener {
		void OnPageClicked(int pageno);
	}

	protected Document m_doc;
	protected PDFThumbListener m_listener;
	protected Scroller m_scroller;
	/** Strip size, scroll position and selected page. */
	protected int m_w, m_h, m_x, m_sel;
	protected boolean m_rtol;
	private final GestureDetector m_gesture;
	private boolean m_moved, m_flung;

	public PDFViewThumb(Context context) {
		m_scroller = new Scroller(context);
		m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				m_scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				m_moved = true;
				vSetX(m_x + (int) dx);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				m_flung = vOnFling(e1.getX(), e1.getY(), e2.getX(), e2.getY());
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int cell = (m_x + (int) e.getX()) / Math.max(m_h, 1);
				int pageno = m_rtol ? count() - 1 - cell : cell;
				if (pageno >= 0 && pageno < count() && m_listener != null) {
					m_sel = pageno;
					m_listener.OnPageClicked(pageno);
				}
				return true;
			}
		});
	}

	public void vOpen(Document doc, boolean rtol) {
		m_doc = doc;
		m_rtol = rtol;
		m_x = 0;
	}

	public void vClose() {
		m_doc = null;
	}

	public void vResize(int w, int h) {
		m_w = w;
		m_h = h;
		vGotoPage(m_sel);
	}

	public void vSetThumbListener(PDFThumbListener listener) {
		m_listener = listener;
	}

	/** Selects the page and centres it. */
	public void vGotoPage(int pageno) {
		m_sel = pageno;
		m_scroller.forceFinished(true);
		vSetX(cellX(pageno) + (m_h - m_w) / 2);
	}

	public void vSetX(int x) {
		m_x = Math.max(0, Math.min(x, count() * m_h - m_w));
	}

	/** Hands a touch event of the strip's view to the gestures. */
	public boolean vTouch(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) m_moved = m_flung = false;
		m_gesture.onTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && m_moved && !m_flung) vOnMoveEnd(m_x, 0);
		return true;
	}

	/** Moves one step of the running fling. @return true while it runs */
	public boolean vRunAnim() {
		if (m_scroller.isFinished()) return false;
		m_scroller.computeScrollOffset();
		vSetX(m_scroller.getCurrX());
		if (m_scroller.isFinished()) vOnMoveEnd(m_x, 0);
		return true;
	}

	public void vDraw(Canvas canvas) {
		canvas.drawColor(Global.thumbViewBgColor);
		Paint paint = new Paint();
		for (int i = 0; i < count(); i++) {
			int x = cellX(i) - m_x;
			if (x + m_h < 0 || x > m_w) continue;
			float pw = m_doc.GetPageWidth(i);
			float ph = m_doc.GetPageHeight(i);
			float scale = (m_h - 8) / Math.max(pw, ph);
			float left = x + (m_h - pw * scale) / 2;
			float top = (m_h - ph * scale) / 2;
			paint.setColor(i == m_sel ? Global.selColor | 0xFF000000 : Color.WHITE);
			canvas.drawRect(left, top, left + pw * scale, top + ph * scale, paint);
		}
	}

	/** The strip stopped at scroll position (x, y). */
	protected void vOnMoveEnd(int x, int y) {
	}

	/** A fling from (x0, y0) to (x1, y1): the strip goes on by the same distance. @return true */
	protected boolean vOnFling(float x0, float y0, float x1, float y1) {
		m_scroller.startScroll(m_x, 0, (int) (x0 - x1), 0);
		return true;
	}

	private int count() {
		return m_doc == null || !m_doc.IsOpened() ? 0 : m_doc.GetPageCount();
	}

	private int cellX(int pageno) {
		return (m_rtol ? count() - 1 - pageno : pageno) * m_h;
	}
}
