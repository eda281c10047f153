/*
 * Sends one plain-text mail through an SmtpMailSender aimed at a fixed host after checking its
 * inputs. It returns false without connecting when activity is null or sender or receiver is null
 * or empty; otherwise it returns what sendMessage reports.
 */
package com.norbelia.android.player.service.mail;

import android.app.Activity;

import com.norbelia.android.player.device.Logger;

public final class SendHelper {
	public static boolean sendMail(Activity activity,
			            String sender,
			            String password,
			            String receiver, 
			            String subject, 
			            String content) {
		boolean result = false;
		// The password is replaced by asterisks in this log line, but subject and content are
		// logged as given.
		Logger.debug("<SendHelper>","SendMail()..."+sender+", "+"******"+", "+receiver+", "
    			+subject+", "+content);
		if (activity == null) {
			Logger.warn("<SendHelper>", "SendMail failed: Activity is null");
			return result;
		}
        if (sender != null && sender.length() != 0) {
        	if (receiver != null && receiver.length() != 0) {
        		MailMessage mail = new MailMessage();
        		mail.setSender(sender);
        		mail.setPassword(password);
        		mail.setReceiver(receiver);
        		// A null subject or content becomes an empty string, since the sender writes both
        		// into the message text.
        		mail.setSubject(subject==null ? "":subject);
        		mail.setContent(content==null ? "":content);
        		MailSender mailSender = new SmtpMailSender();
        		mailSender.setHost("smtp.yeah.net");
        		result = mailSender.sendMessage(mail);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					;
				}
        	} else {
        		Logger.warn("<SendHelper>", "SendMailIntent failed: address_to null");
        	}
        } else {
        	Logger.warn("<SendHelper>", "SendMail failed: address_from null");
        }
        return result;
	}
}
