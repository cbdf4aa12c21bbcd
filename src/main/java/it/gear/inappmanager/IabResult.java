package it.gear.inappmanager;

/**
 * Result of an in-app billing operation: a response code and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		// Only response 0 counts as success. IABHELPER_BAD_RESPONSE and every other code are
		// failures.
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
