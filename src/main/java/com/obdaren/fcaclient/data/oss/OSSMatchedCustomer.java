/*
 * Pairs a customer summary with vehicle links; both are set once in the constructor.
 */
package com.obdaren.fcaclient.data.oss;

public class OSSMatchedCustomer {

	private OSSMiniCustomer customer;
	private OSSVehicleLinks vehicle;

	public OSSMatchedCustomer(OSSMiniCustomer c, OSSVehicleLinks v) {
		customer = c;
		vehicle = v;
	}

}
