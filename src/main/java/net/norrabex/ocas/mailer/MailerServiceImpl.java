/*
 * Configures one SMTPSession from properties and hands out mails preset with the configured sender
 * name and address. Sending goes through that session, and any failure is logged and reported as
 * false instead of being thrown.
 */
package net.norrabex.ocas.mailer;

import net.norrabex.ocas.config.Properties;
import net.norrabex.ocas.logger.Logger;
import net.norrabex.ocas.logger.LoggerService;

public class MailerServiceImpl implements MailerService {
  
  
  private SMTPSession smtp;
  private Logger logger;
  
  public static final String PARAM_HOST="host";
  public static final String PARAM_USER="user";
  public static final String PARAM_PASSWORD="password";
  public static final String PARAM_NAMEFROM="name-from";
  public static final String PARAM_EMAILFROM="email-from";
  public static final String PARAM_DEBUG="debug";
  
  private String nameFrom = PARAM_NAMEFROM;
  private String emailFrom = PARAM_EMAILFROM;

  public MailerServiceImpl(LoggerService ls,Properties prop){
    this.logger=LoggerService.getLogger(this.getClass().getName());
    
    nameFrom = prop.getProperty(PARAM_NAMEFROM);
    emailFrom = prop.getProperty(PARAM_EMAILFROM);
    smtp= new SMTPSession(ls, prop.getProperty(PARAM_HOST)
                                 ,prop.getProperty(PARAM_USER)
                                 ,prop.getProperty(PARAM_PASSWORD));
    String debugParam = prop.getProperty(PARAM_DEBUG);
    // Debug is turned on only for the exact values true, y or yes; any other value, including null
    // or TRUE, turns it off.
    if ( ("true".equals(debugParam)) 
    || ("y".equals(debugParam)) 
    || ("yes".equals(debugParam))) smtp.setDebug(true);
    else smtp.setDebug(false);

  }

  public Mail getTextMail(String subject){
    return smtp.getTextMail(nameFrom, emailFrom, subject);
  }

 public Mail getMimeMail(String subject){
    return smtp.getMimeMail(nameFrom, emailFrom, subject);
  }

 /**
  * Returns true once SMTPSession.sendMail completes; every exception, including MailerException,
  * is logged and turned into false, so callers only see the boolean.
  */
 public boolean sendMail(Mail mail){
   try{
     smtp.sendMail(mail);
     logger.info("Email successfully sended");
     return true;
   }catch(Exception e){
     logger.error("Unable to send email"+e.getMessage());
     e.printStackTrace();
     return false;
   }
 }
  
  public void setDebug(boolean value){
    smtp.setDebug(value);
  }
 public String toString(){
    return "[MailerServiceImpl: "+smtp+"]";
  }
}
