/*
 * Immutable pair of a product code and its cover bytes, both fixed at construction.
 */
package it.gear.mobilereplica.model;

/**
 * <p>The cover image of a product.</p>
 */
public class ProductCover {
	private String code;
	private byte[] cover;

	public ProductCover(String code, byte[] cover) {
		this.code = code;
		this.cover = cover;
	}

	public String getCode() {
		return code;
	}

	public byte[] getCover() {
		return cover;
	}
}
