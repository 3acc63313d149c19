/*
 * Pairs a response code with a label; only 0 is success, and toString gives e.g. "Purchase
 * (-1005)".
 */
package jp.weltedex.a1a180.billingv3;

/**
 * 課金の結果
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return mMessage + " (" + mResponse + ")";
	}
}
