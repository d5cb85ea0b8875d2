/*
 * Turns a Mail into a MimeMessage and sends it through an SMTP server using the host, port and
 * credentials fixed at construction. Each send builds a new JavaMail Session with SMTP
 * authentication switched on and the shared authenticator, which supplies the stored user and
 * password. prepareMessage copies sender, recipients and subject, then either sets the body as
 * plain text or, for MIME mails, assembles a multipart/related body of an HTML part, inline images
 * referenced by Content-ID, and attachments. The debug flag, on by default, is applied to each new
 * Session.
 */
package net.norrabex.ocas.mailer;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.norrabex.ocas.logger.Logger;
import net.norrabex.ocas.logger.LoggerService;

class SMTPSession{
  
  private Logger logger = null;
  
  private String host;
  private String user;
  private String password;
  
  private int port = DEFAULT_PORT;
  
  SMTPAuthenticator authenticator;
  private boolean debug = true;
  
  private static int DEFAULT_PORT=25;
  
  SMTPSession(LoggerService ls,String host) {
    this(ls,host,DEFAULT_PORT, null, null);
  }
  
  SMTPSession(LoggerService ls,String host, String user, String password) {
    this(ls,host,DEFAULT_PORT, user, password);
  }
  
  SMTPSession(LoggerService ls,String host, int port, String user, String password) {
    this.logger = LoggerService.getLogger(this.getClass().getName());
    this.host = host;
    this.user = user;
    this.password = password;
    this.port = port;
    // The authenticator keeps a reference to this object and reads user and password only when
    // JavaMail asks for them.
    this.authenticator= new SMTPAuthenticator(this);
  }
  
  public String toString(){
    return user+"@"+host+":"+port;
  }
  
  void setDebug(boolean value){
    debug = value;
  }
  
  Mail getTextMail(String from, String fromAddress,String subject) {
    return new Mail(from,fromAddress, subject, false);
  }
  
  Mail getMimeMail(String from, String fromAddress,String subject) {
    return new Mail(from,fromAddress, subject, true);
  }
  
  void sendMail(Mail mail) throws MailerException{
    try {
      Properties props = new Properties();
      props.put("mail.smtp.host", host);
      props.put("mail.smtp.port", String.valueOf(port));
      // Authentication is always requested; with the two-argument constructor user and password
      // are null and are passed on as such.
      props.put("mail.smtp.auth", "true");

      // getInstance creates a new Session on each call instead of the shared default one, so this
      // object's host and port are the ones used.
      Session session = Session.getInstance(props, authenticator);
      session.setDebug(debug);
      MimeMessage message = new MimeMessage(session);
      logger.debug("Preparing email...");
      prepareMessage(message,mail);
      Transport.send(message);   
    }catch (Exception e){
      logger.error("Error sending mail: "+e.getMessage());
      e.printStackTrace();
      throw new MailerException(e.getMessage(),e);
    }
  }
  
  MimeMessage prepareMessage(MimeMessage message, Mail mail)
  throws MailerException{
    Multipart mp;
    try{
      logger.debug("Setting FROM address...");
      message.setFrom(mail.getFrom());
      logger.debug("Setting REPLYTO address...");
      // Each address getter returns null for an empty list, so that header is skipped rather than
      // set empty.
      InternetAddress[] addresses = mail.getReplyToAddresses();
      if (addresses != null){
        message.setReplyTo(addresses);
      }
      logger.debug("Setting TO address...");
      addresses = mail.getToAddresses();
      if (addresses != null){
        message.setRecipients(Message.RecipientType.TO, addresses);
      }
      logger.debug("Setting CC address...");
      addresses = mail.getCcAddresses();
      if (addresses != null){
        message.setRecipients(Message.RecipientType.CC, addresses);
      }
      logger.debug("Setting BCC address...");
      addresses = mail.getBccAddresses();
      if (addresses != null){
        message.setRecipients(Message.RecipientType.BCC, addresses);
      }
      logger.debug("Setting subject...");
      message.setSubject(mail.getSubject());
      message.setSentDate(new Date());
      
      if (mail.isMime()) {
        // The first part is the HTML text with image keys prefixed by cid:, and the images follow
        // as parts whose Content-ID is the key in angle brackets, so each cid:key in the HTML
        // points at its image.
        mp = new MimeMultipart("related");
        MimeBodyPart part = new MimeBodyPart();
        part.setText(prepareMessageText(mail), "UTF-8");
        // Replaces the plain-text type that setText gives the part, so the body is read as HTML.
        part.setHeader("Content-Type", "text/html; charset=UTF-8");
        mp.addBodyPart(part);
        // PART 2 and more: Add image as BodyPart
        boolean onlyText=false;
        
        logger.debug("Adding images...");
        
        if (mail.hasImages()){
          message.setHeader("Content-Type", "multipart/related; type=multipart/alternative");          
          Iterator images = mail.getImageKeys();
          while (images.hasNext()) {
            String imgKey = (String)images.next();
            part= new MimeBodyPart();
            FileDataSource fds = new FileDataSource(mail.getImageName(imgKey));
            part.setDataHandler(new DataHandler(fds));
            part.setHeader("Content-ID", "<"+imgKey+">");
            part.setFileName(fds.getName());
            mp.addBodyPart(part);
          }
        }else{
          onlyText=true;
        }
        logger.debug("Adding attachts...");
        if(mail.hasAttachments()){
          message.setHeader("Content-Type", "multipart/related; type=multipart/alternative");          
          Iterator files = mail.getFileKeys();
          while (files.hasNext()) {
            String fileKey = (String)files.next();
            part= new MimeBodyPart();
            File f = mail.getFile(fileKey);
            FileDataSource fds = new FileDataSource(f.getAbsolutePath());
            part.setDataHandler(new DataHandler(fds));
            // Attachments differ from images by the attachment disposition and by having no
            // Content-ID.
            part.setDisposition(Part.ATTACHMENT);
            part.setFileName(f.getName());
            mp.addBodyPart(part);
          }
        }else{
          // onlyText records that the image branch was skipped, so this header is set only when
          // there are neither images nor files.
          if(onlyText)message.setHeader("Content-Type", "text/html");
        }
        // PART 3: Set the multipart message to the email message
        logger.debug("Setting content...");
        message.setContent(mp);
        
        message.setHeader("Mime-Version", "1.0");
        message.setHeader("X-Mailer", "sendhtml");    
      }else{
        message.setText(mail.getMessage());
      }      
      logger.debug("Saving changes...");
      // saveChanges fills in headers such as Message-ID and the content types derived from the
      // parts.
      message.saveChanges();
      logger.debug("Message prepared.");
      return message;
    }catch (Exception e){
      throw new MailerException(e.getMessage(),e);
    }
  }
  
  // Prefixes every occurrence of an image key in the text with "cid:"
  private String prepareMessageText(Mail mail){
    // Works on a copy of the text, so the Mail keeps its unprefixed message.
    StringBuffer message=new StringBuffer(mail.getMessage());
    if (mail.hasImages()){
      Iterator images = mail.getImageKeys();
      while (images.hasNext()) {
        String imgKey = (String)images.next();
        int pos = 0;
        // Every occurrence of the key in the text, not only inside src attributes, gets cid:
        // inserted before it; the search then resumes five characters later, past cid: and the
        // key's first character, so the same match is not found again. Example: key logo in
        // src="logo.png" is found at 5, becomes src="cid:logo.png", and the search resumes at 10.
        while (pos >= 0) {
          pos = message.indexOf(imgKey,pos);
          if (pos >= 0){
            message.insert(pos,"cid:");
            pos+= 5;
          }
        }
      }
    }
    return message.toString();    
  }
  
  private static class SMTPAuthenticator extends Authenticator {
    private final SMTPSession session;

    private SMTPAuthenticator(SMTPSession session) {
      this.session = session;
    }

    /**
     * Called by JavaMail when the server asks for credentials; returns the session's current user
     * and password, which may be null.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
      return new PasswordAuthentication(session.user, session.password);
    }
  }
}
