/*
 * Base callback for HTTP errors and exceptions from every transfer request.
 */
package io.codef.cfcertmanager.callback;

public interface CFCertTransferInterface {
	void onFail(String code, String message);
}
