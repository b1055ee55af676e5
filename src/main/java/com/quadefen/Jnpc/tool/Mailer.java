/*
 * Sends an HTML e-mail encrypted with S/MIME for one recipient certificate. The constructor loads
 * that certificate through the Bouncy Castle provider and prepares an enveloped generator once.
 * send builds a message in an SMTP session and passes it to encryptMsg, which wraps the whole
 * message in an encrypted body part and rebuilds a sendable message around it. The generator and
 * algorithm chosen at construction are reused for every send.
 */
package com.quadefen.Jnpc.tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;

public class Mailer 
{
	 static boolean sessionDebug = false;	 
	 
	 InternetAddress[] address = null;
	 String      algorithm = null;
	 CertificateFactory             certFactory  = null;
	 X509Certificate             x509Cert = null;
	 SMIMEEnvelopedGenerator gen = null;
	 
	 public Mailer(String smime_cert_file, String algorithm) throws Exception  
	 {
		 // The provider must be registered before the "BC" lookups below; Security ignores a
		 // second registration on a later construction.
		 Security.addProvider(new BouncyCastleProvider());
		 this.algorithm = algorithm;
		 
		 // BouncyCastleProvider.PROVIDER_NAME==BC
		 certFactory = CertificateFactory.getInstance("X.509","BC");
		 // A path that exists on disk is read directly; otherwise the name is resolved from the
		 // classpath root, so "sw.cer" can be found as a bundled resource.
		 x509Cert = (X509Certificate) certFactory.generateCertificate(new java.io.File(smime_cert_file).exists() ? new FileInputStream(smime_cert_file) : Mailer.class.getResourceAsStream("/" + smime_cert_file));
		 
		 gen = new SMIMEEnvelopedGenerator();
		 // Every message from this instance is encrypted to this single certificate's public key.
		 gen.addKeyTransRecipient(x509Cert);
	 }
	 
	 public MimeMessage encryptMsg(Session session, MimeMessage msg) throws Exception  {
		MimeBodyPart mp = gen.generate(msg, algorithm, "BC");

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		mp.writeTo(bo);

		// Writing the enveloped part out and parsing it back turns it into a complete message
		// whose content headers describe the encrypted payload.
		MimeMessage ret = new MimeMessage(session, new ByteArrayInputStream(bo.toByteArray()));
		Enumeration headers = msg.getAllHeaderLines();
    	while (headers.hasMoreElements()) {
    		String headerLine = (String) headers.nextElement();
    		// Content-* headers of the original describe the plaintext body and would clash with
    		// the enveloped type, so only the other headers (From, To, Subject and the like) are
    		// copied.
    		if (!headerLine.toLowerCase().startsWith("content-"))
    			ret.addHeaderLine(headerLine);
    	}
		return ret;		
	 }
	 
	 /**
	  * Any failure throws, so true is the only value this returns.
	  */
	 public boolean send(String smtp_server,String from, String to, String cc, String bcc, 
			 String subject, String mailbody, String fileName) 
	 throws Exception {
		 // The SMTP host is written into the JVM-wide system properties, where other code reading
		 // them also sees it.
		 Properties properties = System.getProperties();
		 properties.put("mail.host", smtp_server);
		 properties.put("mail.transport.protocol", "smtp");

		 Session smtpSession = Session.getDefaultInstance(properties, null);
		 smtpSession.setDebug(sessionDebug);

		 MimeMessage message = new MimeMessage(smtpSession);
		 message.setFrom(new InternetAddress(from)); // Set sender's address
        
		 // Parsing is non-strict; the field is overwritten for each list, so after send it holds
		 // the BCC addresses.
		 this.address= InternetAddress.parse(to,false); // Set the recipient addresses (comma separated)
		 message.setRecipients(Message.RecipientType.TO, address); 		
		 // An empty cc or bcc string parses to an empty list.
		 this.address= InternetAddress.parse(cc,false);
		 message.setRecipients(Message.RecipientType.CC, address); 		
		 this.address= InternetAddress.parse(bcc,false);
		 message.setRecipients(Message.RecipientType.BCC, address); 		

		 message.setSubject(subject); // Set subject
		 message.setSentDate(new Date());

		 // Set the email format to html format
		 message.setContent(new String(mailbody.getBytes(), "8859_1"),"text/html");
		 // Only the encrypted copy is handed to Transport; the plaintext message is never sent.
		 Transport.send(encryptMsg(smtpSession, message)); // Send the e-mail
		 System.out.println("Send encrypt mail ok");
		 return true;
	 }		 
	 
	 public static void main(String[] args) 
	 {
		 Mailer mailer = null;
		 try 
		 {
			 mailer = new Mailer("sw.cer", SMIMEEnvelopedGenerator.RC2_CBC);
			 mailer.send("mail.example", 
					 "sender@mail.example",
					 "sender@mail.example",
	                 "","",
					 "Sample test",
					 "This is a Sample S/MIME email test.",
					 "jnpclog.txt");
		 } 
		 catch (Exception e) 
		 {
			 e.printStackTrace();
		 }
	 }	 
  
}
