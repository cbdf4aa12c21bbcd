/*
 * Document whose reported page count can be replaced by a fixed number; a limit of zero or below,
 * such as the default -1, reports the real count.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import com.radaee.pdf.Document;

public class PDFDocument extends Document {

    private int pagesLimit = -1;

    public void setPagesLimit(int pagesLimit) {
        this.pagesLimit = pagesLimit;
    }

    @Override
    public int GetPageCount() {
        return pagesLimit <= 0 ? super.GetPageCount() : pagesLimit;
    }
}
