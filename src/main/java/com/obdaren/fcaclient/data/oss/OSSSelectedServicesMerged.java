/*
 * Flattens several typed service lists into one list of the base type OSSService. Null lists are
 * skipped, and entries keep their order with duplicates retained.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.ArrayList;

public class OSSSelectedServicesMerged {

	ArrayList<OSSService> services;

	/**
	 * Lists are appended in argument order, and nulls are skipped. Passing no arguments at all
	 * leaves an empty list.
	 */
	public OSSSelectedServicesMerged(ArrayList<? extends OSSService>... listOfService) {

		services = new ArrayList<OSSService>();

		for (ArrayList<? extends OSSService> list : listOfService) {
			if (list != null)
				services.addAll(list);
		}

	}

	/**
	 * This merges all services into one list.
	 */
	public OSSSelectedServicesMerged(OSSSelectedServicesSorted ossSelectedServices) {
		// The order here is repairs first, then factory-required, then dealer-recommended
		// services. That is not the order in which the sorted class declares its fields.
		services = new ArrayList<OSSService>();

		if(ossSelectedServices.getSelectedRepairs() != null) services.addAll(ossSelectedServices.getSelectedRepairs());

		if(ossSelectedServices.getSelectedFactoryRequiredServices() != null) services.addAll(ossSelectedServices.getSelectedFactoryRequiredServices());

		if(ossSelectedServices.getSelectedDealerRecommendedServices() != null) services.addAll(ossSelectedServices.getSelectedDealerRecommendedServices());
	}

	public ArrayList<OSSService> getServices() {
		return services;
	}

}
