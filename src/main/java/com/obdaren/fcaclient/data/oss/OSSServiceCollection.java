/*
 * Wraps a list of services together with links. Three subclasses type the list as
 * dealer-recommended, repairs or factory-required. Deserializer is built with the link that was
 * fetched, and its rel, not the JSON body, picks which subclass to build.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class OSSServiceCollection {

	ArrayList<OSSLink> links;

	public ArrayList<OSSLink> getLinks(){
		return links;
	}
	
	public static class DealerRecommended extends OSSServiceCollection{
		ArrayList<OSSService.DealerRecommended> services;
		public ArrayList<OSSService.DealerRecommended> getServices() {
			return services;
		}
		
	}
	
	public static class Repairs extends OSSServiceCollection{
		ArrayList<OSSService.Repair> services;
		public ArrayList<OSSService.Repair> getServices() {
			return services;
		}
	}
	
	public static class FactoryRequired extends OSSServiceCollection{
		ArrayList<OSSService.FactoryRequired> services;
		public ArrayList<OSSService.FactoryRequired> getServices() {
			return services;
		}
	}

	/**
	 * Create one Deserializer per fetched link. The same instance always builds the type that
	 * matches that link's rel and ignores typeOfT.
	 */
	public static class Deserializer implements JsonDeserializer<OSSServiceCollection> {

		private OSSLink link;

		public Deserializer(OSSLink link){
			super();
			this.link = link;
		}
		
		@Override
		public OSSServiceCollection deserialize(JsonElement src, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {

			// A plain Gson is used, so this deserializer is not called again on the nested object,
			// and adapters registered elsewhere do not apply.
			Gson g = new Gson();

			String rel = link.getRel();

			switch(rel){
			case OSSLink.REL_VEHICLE_MODEL_DEALER_RECOMMENDED_SERVICE: return g.fromJson(src, DealerRecommended.class);
			case OSSLink.REL_VEHICLE_MODEL_FACTORY_REQUIRED_SERVICE: return g.fromJson(src, OSSServiceCollection.FactoryRequired.class);
			case OSSLink.REL_VEHICLE_MODEL_REPAIRS: return g.fromJson(src, OSSServiceCollection.Repairs.class);
			// Any other rel, including the department and vehicle rels, gives null instead of a
			// collection.
			default: return null;
			}
			
		}
		
	}

}
