// Stand-in for the Radaee PDF library, written from the app's callers; the document work is
// handed to PDFBox.
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page: its text (with a rectangle per character), search, annotations and a blank rendering.
 * Coordinates are PDF points with the origin at the bottom left; rectangles are
 * {@code [left, bottom, right, top]}.
 */
public class Page {

	/** Annotation types, numbered as in the PDF specification (9 = highlight, 26 = rich media). */
	private static final String[] TYPES = {"Text", "Link", "FreeText", "Line", "Square", "Circle", "Polygon",
			"PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "Popup",
			"FileAttachment", "Sound", "Movie", "Widget", "Screen", "PrinterMark", "TrapNet", "Watermark", "3D",
			"RichMedia"};

	private final Document m_doc;
	private final int m_pageno;
	private final PDPage m_page;
	private StringBuilder m_text;
	private List<float[]> m_rects;

	/** An annotation of the page. */
	public class Annotation {
		private final PDAnnotation m_annot;
		private final int m_index;

		Annotation(PDAnnotation annot, int index) {
			m_annot = annot;
			m_index = index;
		}

		/** The type number (see {@link Page#TYPES}), 0 when unknown. */
		public int GetType() {
			for (int i = 0; i < TYPES.length; i++) {
				if (TYPES[i].equals(m_annot.getSubtype())) return i + 1;
			}
			return 0;
		}

		public float[] GetRect() {
			PDRectangle r = m_annot.getRectangle();
			return new float[]{r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()};
		}

		/** The URI of a link, or null. */
		public String GetURI() {
			PDAction action = m_annot instanceof PDAnnotationLink ? ((PDAnnotationLink) m_annot).getAction() : null;
			return action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
		}

		/** The 0-based page an internal link goes to, or -1. */
		public int GetDest() {
			if (!(m_annot instanceof PDAnnotationLink)) return -1;
			PDAnnotationLink link = (PDAnnotationLink) m_annot;
			try {
				PDDestination dest = link.getDestination();
				if (dest == null && link.getAction() instanceof PDActionGoTo) {
					dest = ((PDActionGoTo) link.getAction()).getDestination();
				}
				if (dest instanceof PDNamedDestination) {
					dest = m_doc.m_doc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
				}
				return dest instanceof PDPageDestination ? ((PDPageDestination) dest).retrievePageNumber() : -1;
			} catch (IOException e) {
				return -1;
			}
		}

		/** The name of the first asset of a rich media annotation, or null. */
		public String GetMovie() {
			COSArray assets = assets();
			return assets == null ? null : ((COSString) assets.getObject(0)).getString();
		}

		/** Writes the first asset of a rich media annotation to the path. */
		public boolean GetMovieData(String path) {
			COSArray assets = assets();
			return assets != null && assets.getObject(1) instanceof COSDictionary
					&& Document.save(new PDComplexFileSpecification((COSDictionary) assets.getObject(1)), path);
		}

		/** The stand-in reads no rich media configurations: the callers then use {@link #GetMovie}. */
		public int GetRichMediaItemCount() {
			return 0;
		}

		public String GetRichMediaItemPara(int index) {
			return null;
		}

		public boolean GetRichMediaData(String asset, String path) {
			return false;
		}

		/** The subject (/Subj) of the annotation, "" when it has none. */
		public String GetPopupSubject() {
			String subject = m_annot.getCOSObject().getString(COSName.SUBJ);
			return subject == null ? "" : subject;
		}

		public int GetIndexInPage() {
			return m_index;
		}

		public boolean RemoveFromPage() {
			COSBase annots = m_page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
			return annots instanceof COSArray && ((COSArray) annots).removeObject(m_annot.getCOSObject());
		}

		/** The /Names array (name, file specification, ...) of the rich media assets, or null. */
		private COSArray assets() {
			COSBase content = m_annot.getCOSObject().getDictionaryObject(COSName.getPDFName("RichMediaContent"));
			COSBase assets = content instanceof COSDictionary
					? ((COSDictionary) content).getDictionaryObject(COSName.getPDFName("Assets")) : null;
			COSBase names = assets instanceof COSDictionary ? ((COSDictionary) assets).getDictionaryObject(COSName.NAMES) : null;
			return names instanceof COSArray && ((COSArray) names).size() > 1 ? (COSArray) names : null;
		}
	}

	/** The matches of a search on the page. */
	public static class Finder {
		private final List<Integer> m_hits;

		Finder(List<Integer> hits) {
			m_hits = hits;
		}

		public int GetCount() {
			return m_hits.size();
		}

		/** The index of the first character of a match. */
		public int GetFirstChar(int index) {
			return m_hits.get(index);
		}

		public void Close() {
		}
	}

	Page(Document doc, int pageno) {
		m_doc = doc;
		m_pageno = pageno;
		m_page = doc.m_doc.getPage(pageno);
	}

	/** Extracts the text of the page; lines are separated by "\r\n", words by a space. */
	public void ObjsStart() {
		if (m_text != null) return;
		m_text = new StringBuilder();
		m_rects = new ArrayList<>();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String text, List<TextPosition> positions) {
					for (TextPosition p : positions) {
						float bottom = p.getPageHeight() - p.getYDirAdj();
						float[] rect = {p.getXDirAdj(), bottom, p.getXDirAdj() + p.getWidthDirAdj(), bottom + p.getHeightDir()};
						for (int i = 0; i < p.getUnicode().length(); i++) add(p.getUnicode().charAt(i), rect);
					}
				}

				@Override
				protected void writeWordSeparator() {
					add(' ', null);
				}

				@Override
				protected void writeLineSeparator() {
					add('\r', null);
					add('\n', null);
				}
			};
			stripper.setStartPage(m_pageno + 1);
			stripper.setEndPage(m_pageno + 1);
			stripper.getText(m_doc.m_doc);
		} catch (IOException ignored) {
		}
	}

	private void add(char c, float[] rect) {
		m_text.append(c);
		m_rects.add(rect);
	}

	public int ObjsGetCharCount() {
		ObjsStart();
		return m_text.length();
	}

	/** The characters from index from (included) to index to (excluded), clipped to the page text. */
	public String ObjsGetString(int from, int to) {
		ObjsStart();
		from = Math.max(from, 0);
		to = Math.min(to, m_text.length());
		return from < to ? m_text.substring(from, to) : "";
	}

	/** Moves the index to the first (dir &lt; 0) or last (dir &gt; 0) character of its word. */
	public int ObjsAlignWord(int from, int dir) {
		ObjsStart();
		from = Math.max(0, Math.min(from, m_text.length() - 1));
		if (dir < 0) {
			while (from > 0 && Character.isLetterOrDigit(m_text.charAt(from - 1))) from--;
		} else {
			while (from < m_text.length() - 1 && Character.isLetterOrDigit(m_text.charAt(from + 1))) from++;
		}
		return from;
	}

	/** Copies the rectangle of a character into vals (all 0 for the separators the extraction adds). */
	public void ObjsGetCharRect(int index, float[] vals) {
		ObjsStart();
		float[] rect = m_rects.get(index);
		for (int i = 0; i < 4; i++) vals[i] = rect == null ? 0 : rect[i];
	}

	public Finder FindOpen(String str, boolean match_case, boolean whole_word) {
		ObjsStart();
		List<Integer> hits = new ArrayList<>();
		String text = m_text.toString();
		int len = str.length();
		for (int i = 0; len > 0 && i + len <= text.length(); i++) {
			if (text.regionMatches(!match_case, i, str, 0, len) && (!whole_word
					|| ((i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))
					&& (i + len == text.length() || !Character.isLetterOrDigit(text.charAt(i + len)))))) {
				hits.add(i);
			}
		}
		return new Finder(hits);
	}

	public int GetAnnotCount() {
		return annots().size();
	}

	public Annotation GetAnnot(int index) {
		return new Annotation(annots().get(index), index);
	}

	/** The topmost annotation whose rectangle holds the point, or null. */
	public Annotation GetAnnotFromPoint(float x, float y) {
		List<PDAnnotation> annots = annots();
		for (int i = annots.size() - 1; i >= 0; i--) {
			if (annots.get(i).getRectangle().contains(x, y)) return new Annotation(annots.get(i), i);
		}
		return null;
	}

	/** Adds a link to the URI over the rectangle. */
	public boolean AddAnnotURI(float[] rect, String uri) {
		PDAnnotationLink link = new PDAnnotationLink();
		link.setRectangle(new PDRectangle(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]));
		PDActionURI action = new PDActionURI();
		action.setURI(uri);
		link.setAction(action);
		return addAnnot(link);
	}

	/**
	 * Marks up the characters from index from to index to (both included).
	 * @param type 0 = highlight, the only type the stand-in makes
	 */
	public boolean AddAnnotMarkup(int from, int to, int type) {
		ObjsStart();
		if (type != 0) return false;
		float[] box = null;
		for (int i = Math.max(from, 0); i <= to && i < m_rects.size(); i++) {
			float[] r = m_rects.get(i);
			if (r == null) continue;
			box = box == null ? r.clone()
					: new float[]{Math.min(box[0], r[0]), Math.min(box[1], r[1]), Math.max(box[2], r[2]), Math.max(box[3], r[3])};
		}
		if (box == null) return false;
		PDAnnotationTextMarkup markup = new PDAnnotationTextMarkup(PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT);
		markup.setRectangle(new PDRectangle(box[0], box[1], box[2] - box[0], box[3] - box[1]));
		markup.setQuadPoints(new float[]{box[0], box[3], box[2], box[3], box[0], box[1], box[2], box[1]});
		int c = Global.annotTransparencyColor;
		markup.setColor(new PDColor(new float[]{Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f},
				PDDeviceRGB.INSTANCE));
		return addAnnot(markup);
	}

	/** Draws the page into the bitmap; the stand-in has no renderer and draws a white page. */
	public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
		bmp.eraseColor(Color.WHITE);
		return true;
	}

	/**
	 * Empty in this stub, unlike the library, whose Close frees the page's native handle.
	 */
	public void Close() {
	}

	private List<PDAnnotation> annots() {
		try {
			return m_page.getAnnotations();
		} catch (IOException e) {
			return Collections.emptyList();
		}
	}

	private boolean addAnnot(PDAnnotation annot) {
		annot.setPage(m_page);
		COSBase annots = m_page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
		if (annots instanceof COSArray) {
			((COSArray) annots).add(annot);
		} else {
			m_page.setAnnotations(Collections.singletonList(annot));
		}
		return true;
	}
}
