/*
 * Sends plain-text mail over SMTP using settings read from the configAppli bean of the shared
 * Spring context, and checks address syntax against a fixed pattern; both methods are static and
 * keep no state between calls.
 */
package org.valnorex.socle.cas.util;

import static org.valnorex.socle.cas.util.ConstantesCasServer.*;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.valnorex.socle.core.utils.config.ConfigAppli;

public final class MailUtil {

  /**
   * Envoie d'un mail
   * @param mailTo
   * @param subject
   * @param body
   * @throws javax.mail.MessagingException
   */
  public static void sendMail(String mailTo, String subject, String body) throws MessagingException {
    ConfigAppli configAppli = (ConfigAppli) SpringFactory.getInstance().getClassPathXmlApplicationContext().getBean("configAppli");
    String mailSMTP = configAppli.getProprieteStr(MAIL_SERVER);
    String mailUser = configAppli.getProprieteStr(MAIL_USER);
    String mailPassword = configAppli.getProprieteStr(MAIL_PASSWORD);
    // Only the text "true", in any case, turns on the login properties; a missing value parses as
    // false, and the user and password are then left out.
    boolean mailProtected = Boolean.parseBoolean(configAppli.getProprieteStr(MAIL_PROTECTED));
    String mailAdresse = configAppli.getProprieteStr(MAIL_ADRESSE);

    Properties props = new Properties();
    props.setProperty(MAIL_PROTOCOL_NAME, MAIL_PROTOCOL_SMTP);
    props.setProperty(MAIL_HOST, mailSMTP);
    if(mailProtected){
      props.setProperty(MAIL_USER_NAME, mailUser);
      props.setProperty(MAIL_PASSWORD_NAME, mailPassword);
    }

    // The JavaMail default session is built on the first call and reused afterwards, so properties
    // passed by later calls, such as a changed host, are not applied.
    Session session = Session.getDefaultInstance(props, null);
    session.setDebug(false);

    MimeMessage mesg = new MimeMessage(session);
    mesg.setFrom(new InternetAddress(mailAdresse));
    // A malformed recipient throws AddressException, a kind of MessagingException, before anything
    // is sent.
    InternetAddress toAddress = new InternetAddress(mailTo);
    mesg.addRecipient(Message.RecipientType.TO,toAddress);
    mesg.setSubject(subject);
    mesg.setText(body);

    Transport.send(mesg);
  }
    /**
   * Verifie l'adresse mail
   * @param courriel
   * @return boolean
   */ 
  public static boolean verifMail(String courriel) {	
    Pattern p = Pattern.compile(MAIL_PATTERN);
    Matcher m = p.matcher(courriel.toUpperCase());
    return m.matches();
  }




}
