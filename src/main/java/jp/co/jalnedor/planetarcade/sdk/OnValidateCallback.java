/*
 * Reports a validation attempt's outcome: success, or an error code with a message.
 */
package jp.co.jalnedor.planetarcade.sdk;

public interface OnValidateCallback {
	public void onSuccess();

	public void onFailure(int errorCode, String message);
}
