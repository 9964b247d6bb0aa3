// Stand-in for the ad service's AdRequest: a request with no options, and the codes a failed one gives.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode { NO_FILL, NETWORK_ERROR, INVALID_REQUEST, INTERNAL_ERROR }
}
