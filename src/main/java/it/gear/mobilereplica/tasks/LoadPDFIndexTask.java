/*
 * Turns the outline of a PDF Document into a tree of PDFIndex nodes on a background thread and
 * stores it with DataHolder.setIndexData; a document without an outline leaves the stored index
 * unchanged.
 */
package it.gear.mobilereplica.tasks;

import android.os.AsyncTask;

import com.radaee.pdf.Document;

import it.gear.mobilereplica.model.PDFIndex;
import it.gear.mobilereplica.utils.DataHolder;

public class LoadPDFIndexTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... objects) {
        try {
            // The first argument must be the Document; any other type ends in the caught exception
            // and nothing is stored.
            Document doc = (Document) objects[0];
            Document.Outline outline = doc.GetOutlines();
            PDFIndex pdfIndex = new PDFIndex();
            if (outline != null) {
                // The root is an extra "Master" node whose children are the top-level outline
                // entries.
                pdfIndex.setTitoloIndice("Master");
                F3controlli(outline, pdfIndex);
                DataHolder.setIndexData(pdfIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each entry becomes a child of pdfIndex, its children are walked into the new node and its
     * next sibling into the same parent; outline A (child A1), B gives Master{A{A1}, B}.
     */
    private void F3controlli(Document.Outline outline, PDFIndex pdfIndex) {
        try {
            PDFIndex p = new PDFIndex();
            p.setTitoloIndice(outline.GetTitle());
            // The outline destination is stored as the page number of the entry.
            p.setNumeroPagina(outline.GetDest());
            if (outline.GetChild() != null) {
                F3controlli(outline.GetChild(), p);
            }
            pdfIndex.addFigli(p);
            if (outline.GetNext() != null) {
                F3controlli(outline.GetNext(), pdfIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
