/*
 * Holds one search hit: a text snippet, a page number and an FTS object, each filled through a
 * setter on an empty instance.
 */
package it.gear.mobilereplica.model;

public class PDFSearchResult {
	private String lineSnippet;
	private int pageNumber;
	private FTS fts;

	public PDFSearchResult() {		
	}
	
	public String getLineSnippet() {
		return lineSnippet;
	}
	public void setLineSnippet(String lineSnippet) {
		this.lineSnippet = lineSnippet;
	}
	public int getPageNumber() {
		return pageNumber;
	}
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public FTS getFts() {
		return fts;
	}

	public void setFts(FTS fts) {
		this.fts = fts;
	}
}
