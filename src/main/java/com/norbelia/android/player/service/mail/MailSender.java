/*
 * Sends MailMessages through a host set beforehand; sendMessage returns its outcome as a boolean.
 */
package com.norbelia.android.player.service.mail;

public interface MailSender {
	void setHost(String host);

	boolean sendMessage(MailMessage message);
}
