package it.gear.mobilereplica.model;

import java.io.Serializable;

/**
 * <p>Base of the catalogue items ({@link Issue} and {@link Product}).</p>
 * An item listed with a detail url is a placeholder whose details are loaded later.
 */
public abstract class AbstractProduct implements Serializable {

	public static enum DetailStatus {
		PLACEHOLDER, COMPLETE
	}

	/**
	 * Items are complete unless marked as placeholders; a placeholder keeps the url its details
	 * are loaded from.
	 */
	private DetailStatus detailStatus = DetailStatus.COMPLETE;
	private String detailURL;

	public DetailStatus getDetailStatus() {
		return detailStatus;
	}

	public void setDetailStatus(DetailStatus detailStatus) {
		this.detailStatus = detailStatus;
	}

	public String getDetailURL() {
		return detailURL;
	}

	public void setDetailURL(String detailURL) {
		this.detailURL = detailURL;
	}
}
