package net.norrabex.ocas.mailer;

public interface MailerService{
  
  // Factory method to obtain a new message. The caller should set all the parameters 
  public Mail getTextMail(String subject);
  public Mail getMimeMail(String subject);
  /**
   * Failures are reported by returning false, not by throwing.
   */
  public boolean sendMail(Mail mail);
  public void setDebug(boolean value);
}
