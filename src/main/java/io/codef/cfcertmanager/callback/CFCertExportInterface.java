/*
 * Reports whether the relay accepted an exported certificate, with code and message.
 */
package io.codef.cfcertmanager.callback;

public interface CFCertExportInterface extends CFCertTransferInterface{
	void onExport(boolean isRet, String code, String message);
}
