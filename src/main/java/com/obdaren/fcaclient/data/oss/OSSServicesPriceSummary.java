/*
 * Holds the taxes, the taxesGt figure and the total that Gson reads for a service selection.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;

public class OSSServicesPriceSummary implements Serializable {

	float taxes;
	float total;
	float taxesGt;

	public float getTaxes() {
		return taxes;
	}

	public float getTaxesGt() {
		return taxesGt;
	}

	public float getTotal() {
		return total;
	}

}
