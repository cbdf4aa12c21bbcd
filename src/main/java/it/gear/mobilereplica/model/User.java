package it.gear.mobilereplica.model;

/**
 * <p>The logged in user.</p>
 */
public class User {
	private String username;
	private String password;
	private String url;
	/**
	 * False unless setBypassQr(true) is called, so the QR code check applies by default.
	 */
	private boolean bypassQr;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return true if the user may open the documents without the QR code check
	 */
	public boolean canBypassQr() {
		return bypassQr;
	}

	public void setBypassQr(boolean bypassQr) {
		this.bypassQr = bypassQr;
	}
}
