/*
 * Serializable bean naming one member by its dimension number, id and number, all as Strings.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * 公式中非主维度的成员
 */
public class FormulaMembPojo implements Serializable {
	/**
	 * A fixed serial version id keeps serialized forms compatible as long as it stays unchanged.
	 */
	private static final long serialVersionUID = -1L;

	private String dimensionNumberString;
	private String idString;
	private String numberString;

	public String getDimensionNumberString() {
		return dimensionNumberString;
	}

	public void setDimensionNumberString(String dimensionNumberString) {
		this.dimensionNumberString = dimensionNumberString;
	}

	public String getIdString() {
		return idString;
	}

	public void setIdString(String idString) {
		this.idString = idString;
	}

	public String getNumberString() {
		return numberString;
	}

	public void setNumberString(String numberString) {
		this.numberString = numberString;
	}
}
