/*
 * A tree node: each PDFIndex holds a string, a page number and a list of child PDFIndex nodes, so
 * entries can be nested to any depth.
 */
package it.gear.mobilereplica.model;

import java.util.ArrayList;

public class PDFIndex {
	
	private String titoloIndice;
	private int numeroPagina;
	private ArrayList<PDFIndex> figli; 
	
	
	public String getTitoloIndice() {
		return titoloIndice;
	}

	public void setTitoloIndice(String titoloIndice) {
		this.titoloIndice = titoloIndice;
	}

	public int getNumeroPagina() {
		return numeroPagina;
	}

	public void setNumeroPagina(int numeroPagina) {
		this.numeroPagina = numeroPagina;
	}

	public ArrayList<PDFIndex> getFigli() {
		return figli;
	}

	public void setFigli(ArrayList<PDFIndex> figli) {
		this.figli = figli;
	}

	/**
	 * Creates the child list on first use, so getFigli returns null until a child is added or a
	 * list is set.
	 */
	public void addFigli(PDFIndex i) {
		if (null == this.figli) {
			this.figli = new ArrayList<PDFIndex>();
		}
		this.figli.add(i);
	}

	
	public PDFIndex() {
	}

}
