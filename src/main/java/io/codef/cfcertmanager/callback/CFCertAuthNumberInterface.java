/*
 * Delivers an auth request's auth number, result code and message.
 */
package io.codef.cfcertmanager.callback;

public interface CFCertAuthNumberInterface extends CFCertTransferInterface{
	void onAuthNumber(String authNumber, String code, String message);
}
