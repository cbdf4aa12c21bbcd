/*
 * Mutable holder for one social command: identifiers, a url or html content, a target, a size, an
 * icon id, a name and a background colour. All of them are kept as strings with plain getters and
 * setters. Nothing is parsed here, so width, height and backgroundColor reach callers in whatever
 * text form they were set.
 */
package it.gear.mobilereplica.model;

/**
 * <p>A social command shown by the social button.</p>
 */
public class SocialItem {
	private String id;
	private String descr;
	private String url;
	/**
	 * Stored beside url; nothing here says which one is used or forbids setting both.
	 */
	private String html;
	private String target;
	private String width;
	private String height;
	private String icondId;
	private String socialName;
	private String backgroundColor;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getIcondId() {
		return icondId;
	}

	public void setIcondId(String icondId) {
		this.icondId = icondId;
	}

	public String getSocialName() {
		return socialName;
	}

	public void setSocialName(String socialName) {
		this.socialName = socialName;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
}
