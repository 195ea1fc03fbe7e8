// Stand-in for the framework type com.dexels.navajo.document.Navajo: a script document, a list of
// messages holding properties and sub-messages, addressed by paths such as "/Receipt/LongURL".
package com.dexels.navajo.document;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Navajo {

    private final List<Message> messages = new ArrayList<>();

    public List<Message> getAllMessages() {
        return messages;
    }

    public void addMessage(Message message) {
        messages.add(message);
    }

    /**
     * The message at an absolute path such as "/FinalizePurchase", or null.
     */
    public Message getMessage(String path) {
        String[] names = path.replaceAll("^/+", "").split("/");
        Message found = Message.find(messages, names[0]);
        for (int i = 1; i < names.length && found != null; i++) {
            found = found.getMessage(names[i]);
        }
        return found;
    }

    /**
     * The property at an absolute path such as "/Receipt/LongURL", or null.
     */
    public Property getProperty(String path) {
        int last = path.lastIndexOf('/');
        Message message = last <= 0 ? null : getMessage(path.substring(0, last));
        return message == null ? null : message.getProperty(path.substring(last + 1));
    }

    public void write(Writer writer) {
        try {
            writer.write("<tml>\n");
            for (Message message : messages) {
                message.write(writer, "  ");
            }
            writer.write("</tml>\n");
            writer.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        write(sw);
        return sw.toString();
    }
}
