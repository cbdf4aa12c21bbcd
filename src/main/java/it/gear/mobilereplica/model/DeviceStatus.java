/*
 * Plain mutable record of one pending device action: five string fields, each with a getter and a
 * setter. Nothing here reads or checks the values, so each field stays null until set and callers
 * decide which combinations are valid.
 */
package it.gear.mobilereplica.model;

/**
 * <p>A device action waiting to be sent to the server (SyncDevice table).</p>
 */
public class DeviceStatus {
	private String key;
	private String userId;
	private String action;
	private String platform;
	private String uuid;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
