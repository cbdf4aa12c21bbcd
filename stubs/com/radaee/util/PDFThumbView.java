// Stand-in for the Radaee PDF library, written from the app's callers; the document work is
// handed to PDFBox.
package com.radaee.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFViewThumb;

/**
 * The view of a thumbnail strip; {@link #m_thumb} does the work and subclasses may replace it.
 */
public class PDFThumbView extends View {

	protected PDFViewThumb m_thumb;

	public PDFThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_thumb = new PDFViewThumb(context);
	}

	public void thumbOpen(Document doc, PDFViewThumb.PDFThumbListener listener, boolean rtol) {
		m_thumb.vOpen(doc, rtol);
		m_thumb.vSetThumbListener(listener);
		m_thumb.vResize(getWidth(), getHeight());
		invalidate();
	}

	public void thumbClose() {
		m_thumb.vClose();
		invalidate();
	}

	public void thumbGotoPage(int pageno) {
		m_thumb.vGotoPage(pageno);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		m_thumb.vResize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		m_thumb.vDraw(canvas);
	}

	@Override
	public void computeScroll() {
		if (m_thumb.vRunAnim()) invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		m_thumb.vTouch(event);
		invalidate();
		return true;
	}
}
