package it.gear.mobilereplica.model;

import java.util.Date;

/**
 * <p>Classe modella gli oggetti per il messaggio di manutenzione.</p>
 */
public class Maintenance {

	/**
	 * Identificativo mostrato nel messaggio di manutenzione.
	 */
	private String tag;

	/**
	 * Data di fine manutenzione.
	 */
	private Date endDate;

	/**
	 * Descrizione del completamento lavori.
	 */
	private String description;


	/**
	 * Costruttore.
	 *
	 * @param tag         identificativo mostrato nel messaggio di manutenzione.
	 * @param description descrizione del completamento lavori.
	 * @param endDate     data di fine manutenzione.
	 */
	public Maintenance(String tag, String description, Date endDate) {
		// The parameter order is tag, description, endDate, which differs from the field order.
		// Swapping the two Strings at a call site compiles without error.
		this.tag = tag;
		this.endDate = endDate;
		this.description = description;
	}

	public String getTag() {
		return tag;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getDescription() {
		return description;
	}
}
