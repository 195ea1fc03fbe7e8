// Stand-in for the framework type com.dexels.navajo.document.Message: a named message of a Navajo
// document with its properties and sub-messages (array elements are sub-messages too).
package com.dexels.navajo.document;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Message {

    private final String name;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();

    public Message(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Message> getAllMessages() {
        return messages;
    }

    public void addMessage(Message message) {
        messages.add(message);
    }

    public Message getMessage(String name) {
        return find(messages, name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Property getProperty(String name) {
        if (!properties.containsKey(name)) {
            return null;
        }
        return new Property(name, properties.get(name));
    }

    static Message find(List<Message> messages, String name) {
        for (Message message : messages) {
            if (message.getName().equals(name)) {
                return message;
            }
        }
        return null;
    }

    void write(Writer writer, String indent) throws IOException {
        writer.write(indent + "<message name=\"" + escape(name) + "\">\n");
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            writer.write(indent + "  <property name=\"" + escape(entry.getKey()) + "\" value=\""
                    + escape(String.valueOf(entry.getValue())) + "\"/>\n");
        }
        for (Message message : messages) {
            message.write(writer, indent + "  ");
        }
        writer.write(indent + "</message>\n");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
