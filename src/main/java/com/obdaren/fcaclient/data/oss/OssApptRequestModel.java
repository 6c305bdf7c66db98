/*
 * Has no fields or methods, so Gson writes an instance as an empty JSON object.
 */
package com.obdaren.fcaclient.data.oss;

public class OssApptRequestModel {
}
