// Stand-in for the Radaee PDF library, written from the app's callers; the document work is
// handed to PDFBox.
package com.radaee.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.radaee.pdf.Document;
import com.radaee.reader.PDFLayoutView;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers around the document view.
 */
public final class CommonUtil {

	private CommonUtil() {
	}

	/** Lists the outline of the view's document in a dialog; picking an entry shows its page. */
	public static void showPDFOutlines(final PDFLayoutView view, Context context) {
		Document.Outline outline = view.PDFGetDoc() == null ? null : view.PDFGetDoc().GetOutlines();
		if (outline == null) return;
		List<String> titles = new ArrayList<>();
		final List<Integer> dests = new ArrayList<>();
		addOutlines(outline, "", titles, dests);
		new AlertDialog.Builder(context)
				.setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dests.get(which) >= 0) view.PDFGotoPage(dests.get(which));
					}
				})
				.show();
	}

	private static void addOutlines(Document.Outline outline, String indent, List<String> titles, List<Integer> dests) {
		for (; outline != null; outline = outline.GetNext()) {
			titles.add(indent + outline.GetTitle());
			dests.add(outline.GetDest());
			addOutlines(outline.GetChild(), indent + "  ", titles, dests);
		}
	}
}
