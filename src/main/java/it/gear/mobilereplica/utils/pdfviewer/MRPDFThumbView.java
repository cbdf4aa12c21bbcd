/*
 * Thumbnail view that swaps in MRPDFThumbLayout when constructed, so thumbOpen can hand one
 * listener both to the base and to the scroll callback.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;

import com.radaee.pdf.Document;
import com.radaee.util.PDFThumbView;

public class MRPDFThumbView extends PDFThumbView {
    public MRPDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_thumb = new MRPDFThumbLayout(context);
    }

    public void thumbOpen(final Document doc, final MRPDFThumbLayout.ThumbListener Listener, final boolean dual) {
        super.thumbOpen(doc, Listener, dual);
        ((MRPDFThumbLayout)m_thumb).setThumbListener(Listener);
    }
}
