package com.norbelia.android.player.service.mail;

import android.app.Activity;

import com.norbelia.android.player.device.Logger;

public final class SendHelper {
	public static boolean sendMail(Activity activity,
			            String sender,
			            String spassword,
			            String receiver, 
			            String title, 
			            String format) {
		boolean result = false;
		Logger.debug("<SendHelper>","SendMail()..."+sender+", "+"******"+", "+receiver+", "
    			+title+", "+format);
		if (activity == null) {
			Logger.warn("<SendHelper>", "SendMail failed: Activity is null");
			return result;
		}
        if (sender != null && sender.length() != 0) {
        	if (receiver != null && receiver.length() != 0) {
        		MailMessage mail = new MailMessage();
        		mail.setSender(sender);
        		mail.setPassword(spassword);
        		mail.setReceiver(receiver);
        		mail.setSubject(title==null ? "":title);
        		mail.setContent(format==null ? "":format);
        		MailSender sendmail = new SmtpMailSender();
        		sendmail.setHost("smtp.yeah.net");
        		result = sendmail.sendMessage(mail);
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
