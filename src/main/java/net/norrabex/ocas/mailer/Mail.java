/*
 * Holds one outgoing email until SMTPSession turns it into a MIME message: sender, subject, body
 * text, four recipient lists, inline images and attached files. Instances come from the service,
 * are filled through the public setters and add methods, then are handed back for sending, when
 * SMTPSession reads them through the protected getters. Recipient maps are keyed by address with
 * the display name as value, and the image and file maps by a caller-chosen key. Only a mail
 * created as MIME accepts images and files.
 */
package net.norrabex.ocas.mailer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.mail.internet.InternetAddress;

public class Mail {

  /**
   * Maps address to display name; adding an address already present replaces its name, so each
   * address appears at most once per list.
   */
  protected HashMap toAddresses = new HashMap();
  protected HashMap ccAddresses = new HashMap();
  protected HashMap bccAddresses = new HashMap();
  protected HashMap replyToAddresses = new HashMap();
  /**
   * Maps image key to file path; the key becomes the part's Content-ID and is what the HTML body
   * references.
   */
  protected HashMap images = new HashMap();
  /**
   * Maps attachment key to File; the key is only used for lookup, and the sent file name comes
   * from the File itself.
   */
  protected HashMap files = new HashMap();
  protected String fromName = null;
  protected String fromAddress = null;
  
  protected String subject = null;
  protected String message = new String();
  protected boolean mime = false;
  
  //Constructors
  
  //No puede ser publico, y debe venir de SMTPSession
  protected Mail(String from, String fromAddress,String subject, boolean mime){
   this.fromName=from;
    this.fromAddress=fromAddress;
    this.subject=subject;
    this.mime=mime;
  }
  
  protected Mail(String from, String fromAddress,String subject){
    this(from, fromAddress, subject, false);
  }
  
  
  public void setMessage(String message){
    this.message=message;
  }
  public InternetAddress getFrom() throws MailerException{
    try{
      return new InternetAddress(fromAddress,fromName);
    }catch(Exception e){
      throw new MailerException(e.getMessage(),e);
    }
  }
  public String getSubject(){
    return subject;
  }
  public void addToAddress(String name, String address){
    toAddresses.put(address,name);
  }
  public void addCcAddress(String name, String address){
    ccAddresses.put(address,name);
  }
  public void addBccAddress(String name, String address){
    bccAddresses.put(address,name);
  }
  public void addReplyToAddress(String name, String address){
    replyToAddresses.put(address,name);
  }
  /**
   * Replaces all four recipient maps with new empty ones while keeping sender, subject, text,
   * images and files, so the same mail can be sent again to other recipients.
   */
  public void clearRecipients(){
    toAddresses = new HashMap();
    ccAddresses = new HashMap();
    bccAddresses = new HashMap();
    replyToAddresses = new HashMap();
  }
  /** Adds an Image  and assigns it to a key to be used in an HTML Message.
   * For use with Mime mails only!
   *
   */
  public void addImage(String key, String imageFileName)throws MailerException{
    // The file's existence is checked only here; the path is read again when the message is built.
    if (!isMime()) throw new MailerException("It must be a Mime mail to attach files");
    File f=new File(imageFileName);
    if (!f.exists()){
      throw new MailerException("File "+f.getAbsolutePath()+" not found");
    }
    // The path is stored as given, so a relative path is resolved against the working directory
    // again when sending.
    images.put(key,imageFileName);
  }
  
  public void addFile(String key, String fileName)throws MailerException{
    if (!isMime()) throw new MailerException("It must be a Mime mail to attach files");
    File f=new File(fileName);
    if (!f.exists()){
      throw new MailerException("File "+f.getAbsolutePath()+" not found");
    }
    // Unlike addImage, the File object is stored, and SMTPSession later reads its absolute path
    // and its name.
    files.put(key,f);
  }
  //Methods used by SMTPSession
  
  protected Iterator getImageKeys(){
    return images.keySet().iterator();
  }
  
  protected Iterator getFileKeys(){
    return files.keySet().iterator();
  }
  
  protected String getImageName(String key){
    return (String)images.get(key);
  }
  
  protected File getFile(String key){
    return (File)files.get(key);
  }
  
  protected InternetAddress[] getToAddresses() throws MailerException{
    try{
      return getAddresses(toAddresses);
    }catch(Exception e){
      throw new MailerException(e.getMessage(),e);
    }
  }
  protected InternetAddress[] getCcAddresses() throws MailerException{
    try{
      return getAddresses(ccAddresses);
    }catch(Exception e){
      throw new MailerException(e.getMessage(),e);
    }
  }
  protected InternetAddress[] getBccAddresses() throws MailerException{
    try{
      return getAddresses(bccAddresses);
    }catch(Exception e){
      throw new MailerException(e.getMessage(),e);
    }
  }
  protected InternetAddress[] getReplyToAddresses() throws Exception{
    try{
      return getAddresses(replyToAddresses);
    }catch(Exception e){
      throw new MailerException(e.getMessage(),e);
    }
  }
  protected boolean isMime(){
    return mime;
  }
  protected String getMessage(){
    return message;
  }
  
  protected boolean hasImages(){
    return (!images.isEmpty());
  }
  
  protected boolean hasAttachments(){
    return (!files.isEmpty());    
  }
  
  //Utils
  private InternetAddress[] getAddresses(HashMap mailMap)throws Exception{
    // Builds one InternetAddress per map entry in HashMap iteration order, so recipient order need
    // not match the order of the add calls.
    ArrayList internetAddress = new ArrayList();
    String name = null;
    String address = null;
    Iterator keyIterator = mailMap.keySet().iterator();
    while (keyIterator.hasNext()){
      address=(String)keyIterator.next();
      name=(String)mailMap.get(address);
      internetAddress.add(new InternetAddress(address,name));
    }
    // An empty map yields null rather than an empty array; SMTPSession checks for null and leaves
    // that header unset.
    if (internetAddress.isEmpty()) return null;
    InternetAddress[] array = new InternetAddress[internetAddress.size()];
    array= (InternetAddress[])internetAddress.toArray(array);    
    return array;
  }
  
  public String toString(){
    return "From: "+fromName+"("+fromAddress+")"+"\n\t To: "+toAddresses+"\n\t CC: "+ccAddresses+"\n\t BCC: "+bccAddresses+"\n\t ReplyTo: "+replyToAddresses;
  }
}
