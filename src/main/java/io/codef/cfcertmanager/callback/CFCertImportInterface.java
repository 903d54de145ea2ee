/*
 * Reports whether a certificate arrived, before completeImportCertification installs it.
 */
package io.codef.cfcertmanager.callback;

public interface CFCertImportInterface extends CFCertTransferInterface{
	void onImport(boolean isRet, String code, String message);
}
