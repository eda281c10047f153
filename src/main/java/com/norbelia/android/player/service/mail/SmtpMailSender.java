/*
 * Delivers one message by speaking SMTP over a TLS socket: sendMessage opens the connection, then
 * walks through greeting, HELO, AUTH LOGIN with Base64 user and password, MAIL FROM, RCPT TO and
 * DATA, writing each line with writeLine and checking each reply with readResponse. Any 4xx or 5xx
 * reply surfaces as an IOException that jumps to the catch blocks, so the method returns false.
 * reader and writer are instance fields shared by these helpers, so one instance must not run two
 * sendMessage calls at once.
 */
package com.norbelia.android.player.service.mail;

import com.norbelia.android.player.device.Base64Util;
import com.norbelia.android.player.device.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public final class SmtpMailSender implements MailSender {
 
    private BufferedReader reader;
    private BufferedWriter writer;
    private String smtpHost = "smtp.yeah.net";
    private int smtpPort = 465; // SMTP over TLS, so the login never travels in plain text
    public SmtpMailSender() {
    }

    /**
     * HELO carries the IP address of the server host itself, looked up by name; if the lookup
     * fails the command is just "HELO " with no argument.
     */
    private String buildHeloCommand() {
        String command = "HELO ";
        try {
            InetAddress serverAddress = InetAddress.getByName(smtpHost);
            command += serverAddress.getHostAddress();// 取host的ip地址
        } catch (UnknownHostException e) {
			;
		}
        return command;
    }
 
    @Override
    public final void setHost(String host) {
    	smtpHost = host;
    	// Every host change resets the port to 465, so the port is always 465.
    	smtpPort = 465;
    }

    private void writeLine(String line)
            throws IOException {
        writeLine(line, line);
    }

    // Sends the line but logs logText in its place
    private void writeLine(String line, String logText)
            throws IOException {
        if (writer != null && line != null) {
        	Logger.verbose("<MailSender>", "send: " + logText);
        	writer.write(line);
        	writer.write("\r\n"); // SMTP ends every line with CRLF
        	writer.flush();
        }
    }

    // A 4xx or 5xx reply, or a closed connection, ends the exchange as a failure
    private void readResponse()
            throws IOException {
        if (reader != null) {
        	String line = reader.readLine();
        	Logger.verbose("<MailSender>", "read: " + line);
        	// For example a reply of "535 authentication failed" throws here, while a "334" reply
        	// passes and the exchange goes on.
        	if (line == null || line.startsWith("4") || line.startsWith("5")) {
        		throw new IOException("SMTP server refused: " + line);
        	}
        }
    }

    @Override
    public final boolean sendMessage(MailMessage message) {
    	boolean result = false;
		try {
			Socket socket;
			// Cleared first so the finally block closes only streams opened by this call.
			reader = null;
			writer = null;
			socket = SSLSocketFactory.getDefault().createSocket(smtpHost, smtpPort);
	        Logger.verbose("<MailSender>", "[Client] Connection open");
	        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
	        Logger.verbose("<MailSender>", "[Client] about to read welcome");
	        readResponse();// welcome response
	        String command = buildHeloCommand();
	        writeLine(command);
	        Thread.sleep(1);
	        readResponse();
	        command = "AUTH LOGIN";
	        writeLine(command);
	        Thread.sleep(1);
	        readResponse();
	        // AUTH LOGIN expects the user name and then the password, each as one Base64 line
	        // answered by its own reply.
	        command = Base64Util.encode(message.getSender().getBytes("UTF-8"));
	        writeLine(command);
	        Thread.sleep(1);
	        readResponse();
	        command = Base64Util.encode(message.getPassword().getBytes("UTF-8"));
	        // The two-argument writeLine sends the real encoded password but logs only asterisks.
	        writeLine(command, "******");
	        Thread.sleep(1);
	        readResponse();
	        command = "MAIL FROM:<" + message.getSender() + ">";
	        writeLine(command);
	        Thread.sleep(1);
	        readResponse();
	        command = "RCPT TO:<" + message.getReceiver() + ">";
	        writeLine(command);
	        Thread.sleep(1);
	        readResponse();
	        writeLine("DATA");
	        Thread.sleep(1);
	        readResponse();
	        
	        command = "From:" + message.getSender();
	        writeLine(command);
	        Thread.sleep(1);
	        
	        command = "To:" + message.getReceiver();
	        writeLine(command);
	        Thread.sleep(1);
	        
	        command = "Subject:" + message.getSubject();
	        writeLine(command);
	        Thread.sleep(1);
	        
	        // The first empty line ends the From, To and Subject headers; the second becomes a
	        // blank first line of the body.
	        writeLine("");
	        Thread.sleep(1);
	        
	        writeLine("");
	        Thread.sleep(1);
	        
	        // A line that starts with "." gets a second one, so it cannot end the DATA part
	        command = message.getContent().replaceAll("(?m)^\\.", "..");
	        writeLine(command);
	        Thread.sleep(1);
	        
	        // A line holding only a dot ends DATA, and the reply read next is the server's verdict
	        // on the whole message.
	        writeLine(".");
	        Thread.sleep(1);
	        readResponse(); // response
	        
	        // No reply to QUIT is read; result becomes true once the message itself was accepted.
	        writeLine("QUIT");
	        Thread.sleep(1);
			
	        Logger.verbose("<MailSender>","[Client] Connection closed");
			result = true;
		} catch (UnknownHostException e) {
			Logger.warn("<MailSender>","[Client] Connection failed: " + e.toString());
		} catch (IOException e) {
			Logger.warn("<MailSender>","[Client] Connection failed: " + e.toString());
		} catch (InterruptedException e) {
			Logger.warn("<MailSender>","[Client] Interrupted: " + e.toString());
			// Restores the interrupt flag that the sleep cleared, so the caller can still see the
			// interruption.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			Logger.warn("<MailSender>","[Client] Connection failed: " + e.toString());
		}finally{
            if (reader != null) {
            	try {
					reader.close();
				} catch (IOException e) {
					Logger.warn("<MailSender>","[Client] reader.close() failed");
				}
            }
            if (writer!=null) {
            	try {
					writer.close();
				} catch (IOException e) {
					Logger.warn("<MailSender>","[Client] writer.close() failed");
				}
            }
        }
		return result;
    }
}
