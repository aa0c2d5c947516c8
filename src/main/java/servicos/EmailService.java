package servicos;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailService {

    /**
     * Sends an HTML mail in UTF-8 through the SMTP server of configuracao.properties (mail.smtp.host,
     * mail.smtp.port, and mail.from as the sender); a failure is logged, not thrown.
     */
    public void sendMail(String to, String subject, String html) {
        // The settings file is read on every send.
        try (InputStream in = EmailService.class.getResourceAsStream("/configuracao.properties")) {
            Properties configuracao = new Properties();
            configuracao.load(in);
            // The same Properties configure the mail Session, so any mail.* key in the file
            // reaches JavaMail.
            MimeMessage message = new MimeMessage(Session.getInstance(configuracao));
            // With no argument, the sender comes from the session's mail.from.
            message.setFrom();
            // to may hold several comma-separated addresses. A malformed one throws
            // AddressException, a MessagingException logged below.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject, "UTF-8");
            message.setContent(html, "text/html; charset=UTF-8");
            Transport.send(message);
        } catch (IOException | MessagingException ex) {
            Logger.getLogger(EmailService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
