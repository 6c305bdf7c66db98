/*
 * Offers three hooks: a request body, a JSON deserializer and a JSON serializer. In this class
 * each of them returns null.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

public class OSSLinkInterface {

	public String getPostBody(){
		return null;
	}
	
	public JsonDeserializer<?> getDeserialier(){
		return null;
	}
	
	public JsonSerializer<?> getSerializer(){
		return null;
	}
	
}
