package it.gear.mobilereplica.model;

/**
 * <p>Link between a beacon and a filter code.</p>
 */
public class BeaconRelation {
	/**
	 * Both values are set only by the constructor.
	 */
	private String id;
	private String filterCode;

	public BeaconRelation(String id, String filterCode) {
		this.id = id;
		this.filterCode = filterCode;
	}

	public String getId() {
		return id;
	}

	public String getFilterCode() {
		return filterCode;
	}
}
