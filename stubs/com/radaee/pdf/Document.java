// Stand-in for the Radaee PDF library, written from the app's callers; the document work is
// handed to PDFBox.
package com.radaee.pdf;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A PDF document: open (with a password), page sizes, outline, embedded files, page import and save.
 */
public class Document {

	PDDocument m_doc;
	private String m_path;
	private List<Map.Entry<String, PDComplexFileSpecification>> m_files;

	/** An entry of the outline (table of contents). */
	public static class Outline {
		private final Document m_owner;
		private final PDOutlineItem m_item;

		Outline(Document owner, PDOutlineItem item) {
			m_owner = owner;
			m_item = item;
		}

		public String GetTitle() {
			return m_item.getTitle();
		}

		/** The 0-based page the entry points to, or -1. */
		public int GetDest() {
			try {
				PDPage page = m_item.findDestinationPage(m_owner.m_doc);
				return page == null ? -1 : m_owner.m_doc.getPages().indexOf(page);
			} catch (IOException e) {
				return -1;
			}
		}

		public Outline GetNext() {
			PDOutlineItem next = m_item.getNextSibling();
			return next == null ? null : new Outline(m_owner, next);
		}

		public Outline GetChild() {
			PDOutlineItem child = m_item.getFirstChild();
			return child == null ? null : new Outline(m_owner, child);
		}
	}

	/** The source of {@link #ImportPage}. */
	public static class ImportContext {
		final Document m_src;

		ImportContext(Document src) {
			m_src = src;
		}

		/**
		 * Empty in this stub, unlike the library, which frees the native import context here.
		 */
		public void Destroy() {
		}
	}

	/**
	 * Opens a file.
	 * @return 0 when open, -1 when a (correct) password is needed, -10 when the file cannot be read,
	 * -3 when it is no valid PDF
	 */
	public int Open(String path, String password) {
		Close();
		try {
			m_doc = PDDocument.load(new File(path), password == null ? "" : password);
			m_path = path;
			return 0;
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (FileNotFoundException e) {
			return -10;
		} catch (IOException e) {
			return -3;
		}
	}

	/** Creates an empty document at the path and keeps it open. @return 0 on success */
	public int Create(String path) {
		Close();
		m_doc = new PDDocument();
		m_path = path;
		return Save() ? 0 : -10;
	}

	/** The library's page cache; PDFBox needs none. */
	public boolean SetCache(String path) {
		return true;
	}

	public boolean IsOpened() {
		return m_doc != null;
	}

	public void Close() {
		if (m_doc != null) {
			try {
				m_doc.close();
			} catch (IOException ignored) {
			}
		}
		m_doc = null;
		m_files = null;
	}

	/** Writes the document back to its file (not possible for an encrypted one). */
	public boolean Save() {
		File tmp = new File(m_path + ".tmp");
		try {
			m_doc.save(tmp);
			return tmp.renameTo(new File(m_path));
		} catch (Exception e) {
			tmp.delete();
			return false;
		}
	}

	public int GetPermission() {
		return m_doc.getCurrentAccessPermission().getPermissionBytes();
	}

	public boolean IsEncrypted() {
		return m_doc.isEncrypted();
	}

	/** Part 0 or 1 of the file identifier, or null. */
	public byte[] GetID(int index) {
		COSArray id = m_doc.getDocument().getDocumentID();
		return id == null ? null : ((COSString) id.getObject(index)).getBytes();
	}

	public int GetPageCount() {
		return m_doc.getNumberOfPages();
	}

	public float GetPageWidth(int pageno) {
		return m_doc.getPage(pageno).getCropBox().getWidth();
	}

	public float GetPageHeight(int pageno) {
		return m_doc.getPage(pageno).getCropBox().getHeight();
	}

	/** The largest page width and height. */
	public float[] GetPagesMaxSize() {
		float[] size = new float[2];
		for (int i = 0; i < GetPageCount(); i++) {
			PDRectangle box = m_doc.getPage(i).getCropBox();
			size[0] = Math.max(size[0], box.getWidth());
			size[1] = Math.max(size[1], box.getHeight());
		}
		return size;
	}

	public Page GetPage(int pageno) {
		return new Page(this, pageno);
	}

	/** The first top-level outline entry, or null. */
	public Outline GetOutlines() {
		PDDocumentOutline outline = m_doc.getDocumentCatalog().getDocumentOutline();
		PDOutlineItem first = outline == null ? null : outline.getFirstChild();
		return first == null ? null : new Outline(this, first);
	}

	public int GetEmbedFilesCount() {
		return files().size();
	}

	public String GetEmbedFileName(int index) {
		Map.Entry<String, PDComplexFileSpecification> e = files().get(index);
		String name = e.getValue().getFilename();
		return name != null ? name : e.getKey();
	}

	/** Writes the embedded file to the path. */
	public boolean GetEmbedFileData(int index, String path) {
		return save(files().get(index).getValue(), path);
	}

	public ImportContext ImportStart(Document src) {
		return new ImportContext(src);
	}

	/** Copies page srcno of the source into this document at position dstno. */
	public boolean ImportPage(ImportContext ctx, int srcno, int dstno) {
		try {
			PDPage page = m_doc.importPage(ctx.m_src.m_doc.getPage(srcno));
			if (dstno < m_doc.getNumberOfPages() - 1) {
				m_doc.getPages().remove(page);
				m_doc.getPages().insertBefore(page, m_doc.getPage(dstno));
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The embedded files of the document's name tree. */
	private List<Map.Entry<String, PDComplexFileSpecification>> files() {
		if (m_files == null) {
			m_files = new ArrayList<>();
			PDDocumentNameDictionary names = m_doc.getDocumentCatalog().getNames();
			PDEmbeddedFilesNameTreeNode tree = names == null ? null : names.getEmbeddedFiles();
			if (tree != null) collect(tree, m_files);
		}
		return m_files;
	}

	private static void collect(PDNameTreeNode<PDComplexFileSpecification> node,
			List<Map.Entry<String, PDComplexFileSpecification>> out) {
		try {
			Map<String, PDComplexFileSpecification> names = node.getNames();
			if (names != null) out.addAll(names.entrySet());
		} catch (IOException ignored) {
		}
		List<PDNameTreeNode<PDComplexFileSpecification>> kids = node.getKids();
		if (kids != null) {
			for (PDNameTreeNode<PDComplexFileSpecification> kid : kids) collect(kid, out);
		}
	}

	/** Writes the data of an embedded file specification to the path. */
	static boolean save(PDComplexFileSpecification spec, String path) {
		PDEmbeddedFile file = spec.getEmbeddedFileUnicode();
		if (file == null) file = spec.getEmbeddedFile();
		if (file == null) return false;
		try (OutputStream out = new FileOutputStream(path)) {
			out.write(file.toByteArray());
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
