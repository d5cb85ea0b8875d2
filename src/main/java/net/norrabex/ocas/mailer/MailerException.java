/*
 * Checked exception wrapping any failure while building or sending mail.
 */
package net.norrabex.ocas.mailer;

public class MailerException extends Exception {
  public MailerException(String msg){
    super(msg);
  }
  public MailerException(String msg, Throwable e){
    super(msg,e);
  }
}
