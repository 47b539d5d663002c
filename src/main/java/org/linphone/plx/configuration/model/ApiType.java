/*
 * Names the three device-configuration calls; ApiManager maps each to its path, HTTP method and
 * headers.
 */
package org.linphone.plx.configuration.model;

public enum ApiType {

    GET_DEVICE_CONFIG,
    POST_WIFI_DATA,
    POST_END_DEVICE_CONFIG
}
