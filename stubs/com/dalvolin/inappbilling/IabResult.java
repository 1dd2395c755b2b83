/*
 * Stand-in for Google Play's in-app billing (see IabHelper): the result of a billing operation.
 */
package com.dalvolin.inappbilling;

public class IabResult {
	private final int response;

	/**
	 * Takes no message, unlike the sample's IabResult(int, String).
	 */
	public IabResult(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
