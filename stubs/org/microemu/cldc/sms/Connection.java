/*
 * STAND-IN for the phone's SMS service, the class MicroEmulator looks up for "sms:" addresses.
 * It goes ahead of the microemu-jsr-120 jar (whose Connection opens nothing) on the class path.
 * A text message is "sent" by printing its address and text to standard output.
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String messageAddress) {
        Text text = new Text();
        text.address = messageAddress;
        return text;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    /**
     * This stub throws, while JSR 120's receive blocks until a message arrives.
     */
    public Message receive() {
        throw new UnsupportedOperationException("this SMS stand-in only sends");
    }

    public void send(Message message) {
        System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String address;
        String payload;
        final Date timestamp = new Date();

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
