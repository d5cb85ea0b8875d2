import java.io.FileInputStream;

import net.norrabex.ocas.config.Properties;
import net.norrabex.ocas.logger.LoggerService;
import net.norrabex.ocas.mailer.Mail;
import net.norrabex.ocas.mailer.MailerService;
import net.norrabex.ocas.mailer.MailerServiceImpl;

/** Example: sends a text mail to a recipient, or, given an image and a file, an HTML mail with both.
 * Usage: java -cp CLASSPATH example/SendMail.java recipient [image file]
 */
public class SendMail {
  /**
   * With fewer than three arguments a text mail is sent, and args[1] and args[2] are never read;
   * with three or more, args[1] is the inline image and args[2] the attachment.
   */
  public static void main(String[] args) throws Exception{
    Properties prop = new Properties();
    // The path is relative to the working directory, so the example must be started from the
    // project root.
    try (FileInputStream in = new FileInputStream("example/mailer.properties")){
      prop.load(in);
    }
    MailerService mailer = new MailerServiceImpl(new LoggerService(), prop);
    Mail mail;
    if (args.length < 3){
      mail = mailer.getTextMail("OCAS mailer example");
      mail.setMessage("Hello from the OCAS mailer.");
    }else{
      mail = mailer.getMimeMail("OCAS mailer example");
      mail.setMessage("<p>Hello from the OCAS mailer.</p><img src=\"logo\">");
      mail.addImage("logo", args[1]);
      mail.addFile("file", args[2]);
    }
    // The recipient address is also used as its display name.
    mail.addToAddress(args[0], args[0]);
    System.out.println(mail);
    System.out.println("sendMail: " + mailer.sendMail(mail));
  }
}
