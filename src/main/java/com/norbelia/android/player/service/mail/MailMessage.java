/*
 * Holds one mail's sender, password, receiver, subject and body for a MailSender. Every field
 * starts null and nothing is checked, so the caller sets each one before handing the message over.
 */
package com.norbelia.android.player.service.mail;

/**
 * One mail: the sender's address doubles as the SMTP login name.
 */
public final class MailMessage {
	private String sender;
	private String password;
	private String receiver;
	private String subject;
	private String content;

	public final String getSender() {
		return sender;
	}

	public final void setSender(String sender) {
		this.sender = sender;
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final String getReceiver() {
		return receiver;
	}

	public final void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public final String getSubject() {
		return subject;
	}

	public final void setSubject(String subject) {
		this.subject = subject;
	}

	public final String getContent() {
		return content;
	}

	public final void setContent(String content) {
		this.content = content;
	}
}
