package com.evvivan.u3d.plugins.google.iab;

/**
 * A response code of the billing service or of IabHelper; 0 is success.
 */
class BillingResult
{
	private final int response;
	
	BillingResult(int response)
	{
		this.response = response;
	}
	
	boolean isSuccess()
	{
		return response == 0;
	}
	
	boolean isFailure()
	{
		return !isSuccess();
	}
	
	int getResponse()
	{
		return response;
	}
	
	/**
	 * Same value as getResponse. Negative codes are IabHelper's own.
	 */
	int getResponseCode()
	{
		return response;
	}
}
