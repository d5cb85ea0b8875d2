/*
 * Runs the mailer against an in-memory GreenMail SMTP server and checks what arrives. Each test
 * builds a MailerServiceImpl from Properties through mailer(), sends through it, and reads the
 * result back with greenMail.getReceivedMessages() or per-address inboxes. Because the rules give
 * each test a fresh server and temporary folder, every message count starts at zero. The tests
 * cover text and MIME mails, recipient kinds, refused attachments, failed logins, a wrong port,
 * clearing recipients and the debug trace.
 */
package net.norrabex.ocas.mailer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetup;

import net.norrabex.ocas.config.Properties;
import net.norrabex.ocas.logger.LoggerService;

public class MailerServiceImplTest {

  @Rule
  public GreenMailRule greenMail = new GreenMailRule(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Registers the account "mailer"/"secret" before building the service, so passing any other
   * password makes the login fail; debug is passed through as a string so tests can try its
   * spellings.
   */
  private MailerServiceImpl mailer(String password, String debug){
    greenMail.setUser("mailer@ocas.test", "mailer", "secret");
    Properties prop = new Properties();
    prop.setProperty("host", "localhost");
    prop.setProperty("user", "mailer");
    prop.setProperty("password", password);
    prop.setProperty("name-from", "OCAS");
    prop.setProperty("email-from", "mailer@ocas.test");
    prop.setProperty("debug", debug);
    return new MailerServiceImpl(new LoggerService(), prop);
  }

  // The messages in the inbox of one address, Bcc ones too
  private List<StoredMessage> inbox(String address) throws Exception{
    // A null user fails here with the message below.
    GreenMailUser user = greenMail.getUserManager().getUserByEmail(address);
    assertNotNull(address + " received nothing", user);
    return greenMail.getManagers().getImapHostManager().getInbox(user).getMessages();
  }

  @Test
  public void sendsTextMailToEveryRecipient() throws Exception{
    MailerService service = mailer("secret", "false");
    Mail mail = service.getTextMail("Report");
    mail.setMessage("Hello");
    mail.addToAddress("To", "to@ocas.test");
    mail.addCcAddress("Cc", "cc@ocas.test");
    mail.addBccAddress("Bcc", "bcc@ocas.test");
    mail.addReplyToAddress("Reply", "reply@ocas.test");
    // One display name, or none, for several addresses
    mail.addBccAddress("Bcc", "bcc2@ocas.test");
    mail.addBccAddress(null, "anon1@ocas.test");
    mail.addBccAddress(null, "anon2@ocas.test");
    assertTrue(service.sendMail(mail));

    // One delivery per envelope recipient: To, Cc and four Bcc give 6; the Reply-To address is
    // only a header, so it gets no copy.
    assertEquals(6, greenMail.getReceivedMessages().length);
    for (String address : new String[]{"to@ocas.test", "cc@ocas.test", "bcc@ocas.test", "bcc2@ocas.test", "anon1@ocas.test", "anon2@ocas.test"}){
      assertEquals(1, inbox(address).size());
    }
    MimeMessage received = inbox("bcc@ocas.test").get(0).getMimeMessage();
    assertEquals("Report", received.getSubject());
    // Trimmed because the received body may carry a trailing line break.
    assertEquals("Hello", ((String)received.getContent()).trim());
    assertEquals("OCAS <mailer@ocas.test>", received.getHeader("From", null));
    assertEquals("Reply <reply@ocas.test>", received.getHeader("Reply-To", null));
    assertEquals("To <to@ocas.test>", received.getHeader("To", null));
    assertEquals("Cc <cc@ocas.test>", received.getHeader("Cc", null));
    // Bcc recipients get the mail, but the header itself must not travel with it.
    assertNull(received.getHeader("Bcc"));
  }

  @Test
  public void sendsHtmlMailWithInlineImageAndAttachment() throws Exception{
    File image = folder.newFile("logo.png");
    Files.write(image.toPath(), new byte[]{(byte)0x89, 'P', 'N', 'G'});
    File doc = folder.newFile("notes.txt");
    Files.write(doc.toPath(), "the notes".getBytes("US-ASCII"));

    MailerService service = mailer("secret", "false");
    Mail mail = service.getMimeMail("Newsletter");
    // The non-ASCII character checks the HTML survives encoding; src="logo" names the image added
    // below.
    mail.setMessage("<p>Año<img src=\"logo\"></p>");
    mail.addImage("logo", image.getAbsolutePath());
    mail.addFile("doc", doc.getAbsolutePath());
    mail.addToAddress("To", "to@ocas.test");
    assertTrue(service.sendMail(mail));

    MimeMessage received = inbox("to@ocas.test").get(0).getMimeMessage();
    // The HTML, the inline image and the attachment sit in one multipart/related body, in that
    // order.
    assertTrue(received.getContentType().startsWith("multipart/related"));
    MimeMultipart mp = (MimeMultipart)received.getContent();
    assertEquals(3, mp.getCount());
    MimeBodyPart html = (MimeBodyPart)mp.getBodyPart(0);
    assertTrue(html.isMimeType("text/html"));
    // The bare image name is rewritten to a cid: reference matching the image part's Content-ID
    // "<logo>".
    assertEquals("<p>Año<img src=\"cid:logo\"></p>", ((String)html.getContent()).trim());
    MimeBodyPart img = (MimeBodyPart)mp.getBodyPart(1);
    assertEquals("<logo>", img.getContentID());
    assertEquals("logo.png", img.getFileName());
    MimeBodyPart file = (MimeBodyPart)mp.getBodyPart(2);
    assertEquals(MimeBodyPart.ATTACHMENT, file.getDisposition());
    assertEquals("notes.txt", file.getFileName());
    assertEquals("the notes", new String(file.getInputStream().readAllBytes(), "US-ASCII"));
  }

  @Test
  public void mailRefusesFilesOnTextMailAndMissingFiles() throws Exception{
    MailerService service = mailer("secret", "false");
    Mail text = service.getTextMail("Plain");
    String existing = folder.newFile("a.txt").getAbsolutePath();
    String notMime = "It must be a Mime mail to attach files";
    // A text mail rejects both images and files with the same message, even for a file that
    // exists.
    assertEquals(notMime, assertThrows(MailerException.class, () -> text.addImage("logo", existing)).getMessage());
    assertEquals(notMime, assertThrows(MailerException.class, () -> text.addFile("doc", existing)).getMessage());

    Mail mime = service.getMimeMail("Html");
    File missing = new File(folder.getRoot(), "missing.png");
    // The error message uses the absolute path, so it is built from getAbsolutePath here too.
    String notFound = "File " + missing.getAbsolutePath() + " not found";
    assertEquals(notFound, assertThrows(MailerException.class, () -> mime.addImage("logo", missing.getPath())).getMessage());
    assertEquals(notFound, assertThrows(MailerException.class, () -> mime.addFile("doc", missing.getPath())).getMessage());
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception{
    MailerService service = mailer("wrong", "false");
    Mail mail = service.getTextMail("Refused");
    mail.setMessage("Hello");
    mail.addToAddress("To", "to@ocas.test");
    // A failed login surfaces as false from MailerService.sendMail rather than as an exception.
    assertFalse(service.sendMail(mail));
    assertEquals(0, greenMail.getReceivedMessages().length);
  }

  @Test
  public void sessionSendsToItsOwnPort() throws Exception{
    greenMail.setUser("mailer@ocas.test", "mailer", "secret");
    // SMTPSession takes the port directly; 2525 has no server, so its sendMail throws
    // MailerException instead of returning false.
    SMTPSession session = new SMTPSession(new LoggerService(), "localhost", 2525, "mailer", "secret");
    Mail mail = session.getTextMail("OCAS", "mailer@ocas.test", "Port");
    mail.addToAddress("To", "to@ocas.test");
    assertThrows(MailerException.class, () -> session.sendMail(mail));
    assertEquals(0, greenMail.getReceivedMessages().length);
  }

  @Test
  public void clearedMailReachesOnlyTheNewAddress() throws Exception{
    MailerService service = mailer("secret", "false");
    Mail mail = service.getTextMail("Twice");
    mail.setMessage("Hello");
    mail.addToAddress("First", "first@ocas.test");
    mail.addCcAddress("Cc", "cc@ocas.test");
    assertTrue(service.sendMail(mail));
    mail.clearRecipients();
    mail.addToAddress("Second", "second@ocas.test");
    assertTrue(service.sendMail(mail));

    // 2 from the first send plus 1 from the second; a count of 4 would mean clearRecipients left
    // the Cc in place.
    assertEquals(3, greenMail.getReceivedMessages().length);
    assertEquals(1, inbox("first@ocas.test").size());
    assertEquals(1, inbox("cc@ocas.test").size());
    assertEquals(1, inbox("second@ocas.test").size());
  }

  @Test
  public void debugSettingTracesTheProtocol() throws Exception{
    for (String value : new String[]{"true", "y", "yes"}){
      // Each of these spellings turns tracing on, and the SMTP AUTH command then shows in the
      // output.
      assertTrue(value, trace(mailer("secret", value)).contains("AUTH"));
    }
    MailerServiceImpl quiet = mailer("secret", "no");
    assertFalse(trace(quiet).contains("AUTH"));
    // setDebug changes tracing after construction, overriding the "no" from the properties.
    quiet.setDebug(true);
    assertTrue(trace(quiet).contains("AUTH"));
  }

  // What sendMail prints on System.out
  private String trace(MailerService service){
    Mail mail = service.getTextMail("Debug");
    mail.addToAddress("To", "to@ocas.test");
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush makes the trace land in the buffer as it is written.
    System.setOut(new PrintStream(buffer, true));
    try{
      assertTrue(service.sendMail(mail));
    }finally{
      // Restored in finally so a failing send does not leave later tests writing into the buffer.
      System.setOut(out);
    }
    return buffer.toString();
  }
}
