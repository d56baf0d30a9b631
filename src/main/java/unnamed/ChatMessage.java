/*
 * Carries a chat message over the connection as a Transferable. write sends sender, recipient and
 * text as UTF strings, then the send time in milliseconds. read takes them back in that same
 * order, so the two methods must change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public final class ChatMessage implements Transferable {

    /**
     * read and messageId are neither written nor read, so they do not survive a round trip.
     */
    public boolean read;
    public int messageId;
    public String sender;
    public String recipient;
    public String text;
    public Date sentAt;

    public ChatMessage() {
        sender = "";
        recipient = "";
        text = "";
        sentAt = new Date();
    }

    public ChatMessage(String sender, String recipient, String text, Date sentAt) {
        this.sender = "";
        this.recipient = "";
        this.text = "";
        this.sentAt = new Date();
        this.sender = sender;
        this.recipient = recipient;
        this.text = text;
        this.sentAt = sentAt;
    }

    public final void write(DataOutputStream dataWriter) throws IOException {
        dataWriter.writeUTF(sender);
        dataWriter.writeUTF(recipient);
        dataWriter.writeUTF(text);
        dataWriter.writeLong(sentAt.getTime());
    }

    public final void read(DataInputStream dataReader) throws IOException {
        sender = dataReader.readUTF();
        recipient = dataReader.readUTF();
        text = dataReader.readUTF();
        // The time is rebuilt from the milliseconds that write sent.
        sentAt = new Date(dataReader.readLong());
    }

    public final String toString() {
        return (new StringBuffer()).append("[").append(sentAt).append("] ").append(sender).append(" -> ").append(recipient).append(": ").append(text).toString();
    }

    public final byte getType() {
        return -1;
    }
}
