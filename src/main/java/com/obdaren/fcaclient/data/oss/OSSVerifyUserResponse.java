/*
 * Holds a verification result: a validity flag, the matched customer and links. getLinks returns
 * the links field declared here.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.ArrayList;

public class OSSVerifyUserResponse
	extends OSSLinkInterface
{
	boolean isValid;
	OSSCustomer customer;
	ArrayList<OSSLink> links;

	public boolean isValid() {
		return isValid;
	}

	public OSSCustomer getCustomer() {
		return customer;
	}

	public ArrayList<OSSLink> getLinks() {
		return links;
	}
}
