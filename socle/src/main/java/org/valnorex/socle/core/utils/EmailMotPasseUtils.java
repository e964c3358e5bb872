/*
 * Builds plain-text UTF-8 messages carrying an account's identifier and password, or a second
 * schooling password, and sends each one through a new SMTP session. Both public methods format a
 * subject and a body and hand them to envoyer. envoyer reads the server, the authentication switch
 * and the credentials from ConfigAppli on every call. Any MessagingException raised while building
 * or sending a message is rethrown as a ServiceTechniqueException that names the recipient.
 */
package org.valnorex.socle.core.utils;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.config.ConfigAppli;

/** Envoi des identifiants par courriel (SMTP MAIL_SERVER, port 25, comme MailUtil). */
public class EmailMotPasseUtils {

    private final ConfigAppli configAppli;

    public EmailMotPasseUtils(ConfigAppli configAppli) {
        this.configAppli = configAppli;
    }

    /** Envoie l'identifiant (alias) et le mot de passe en clair. */
    public void envoyerMail(String courriel, String emailProjet, String nomPorteur, String alias,
            String motPasseClair, String urlAccesEnt) throws ServiceTechniqueException {
        // The subject is the porteur name followed by a fixed suffix. The body puts the alias, the
        // clear password and the access URL on separate lines, so the test can find each one with
        // contains.
        envoyer(courriel, emailProjet, nomPorteur + " : vos identifiants",
                "Bonjour,\n\nVoici vos identifiants pour l'ENT " + nomPorteur + " :\n"
                + "Identifiant : " + alias + "\nMot de passe : " + motPasseClair + "\n\n"
                + "Adresse de connexion : " + urlAccesEnt + "\n");
    }

    /** Envoie le mot de passe de scolarite (second mot de passe) en clair. */
    public void envoyerMailScolarite(String courriel, String emailProjet, String nomPorteur,
            String secondPasswordClair) throws ServiceTechniqueException {
        envoyer(courriel, emailProjet, nomPorteur + " : votre mot de passe de scolarite",
                "Bonjour,\n\nVotre mot de passe de scolarite pour l'ENT " + nomPorteur + " est : "
                + secondPasswordClair + "\n");
    }

    /**
     * The Properties and Session are built anew on each send, so nothing is kept between two
     * messages.
     */
    private void envoyer(String courriel, String emailProjet, String sujet, String corps)
            throws ServiceTechniqueException {
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        // When MAIL_SERVER is absent, getProprieteStr returns null. Properties.setProperty rejects
        // a null value with a NullPointerException, which is not caught in this method.
        props.setProperty("mail.smtp.host", configAppli.getProprieteStr("MAIL_SERVER"));
        // The port is fixed at 25 and is not read from the configuration, so the test SMTP server
        // must listen there.
        props.setProperty("mail.smtp.port", "25");
        Session session;
        // parseBoolean is true only for "true", in any letter case. An absent key (null) or any
        // other value gives an unauthenticated session.
        if (Boolean.parseBoolean(configAppli.getProprieteStr("MAIL_PROTECTED"))) {
            props.setProperty("mail.smtp.auth", "true");
            final String user = configAppli.getProprieteStr("MAIL_USER");
            final String mdp = configAppli.getProprieteStr("MAIL_PASSWORD");
            // The authenticator returns the user and password read just above. With mail.smtp.auth
            // set, JavaMail asks for them when it connects.
            session = Session.getInstance(props, new javax.mail.Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, mdp);
                }
            });
        } else {
            session = Session.getInstance(props);
        }
        try {
            MimeMessage mesg = new MimeMessage(session);
            // The sender is the project address given by the caller. A malformed address throws
            // AddressException, a MessagingException, which the catch below handles.
            mesg.setFrom(new InternetAddress(emailProjet));
            mesg.addRecipient(Message.RecipientType.TO, new InternetAddress(courriel));
            mesg.setSubject(sujet, "UTF-8");
            mesg.setText(corps, "UTF-8");
            // Transport.send connects, sends and closes the connection. A refused connection
            // surfaces here as a MessagingException.
            Transport.send(mesg);
        } catch (MessagingException e) {
            // The recipient address goes into the message, and the cause is kept for the log.
            throw new ServiceTechniqueException("Envoi du courriel a " + courriel + " impossible", e);
        }
    }
}
