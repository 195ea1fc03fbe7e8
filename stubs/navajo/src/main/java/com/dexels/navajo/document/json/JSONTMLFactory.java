// Stand-in for the framework class com.dexels.navajo.document.json.JSONTMLFactory: a JSONTML that
// reads the JSON with Jackson. Scalars become properties, objects sub-messages, and each element
// of an array a sub-message named after the array (a scalar element as its property "value").
package com.dexels.navajo.document.json;

import com.dexels.navajo.document.Message;
import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.NavajoFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;

public class JSONTMLFactory {

    private static final ObjectMapper mapper = new ObjectMapper();

    private static final JSONTML instance = (json, topMessageName) -> {
        Navajo navajo = NavajoFactory.getInstance().createNavajo();
        Message top = new Message(topMessageName);
        fill(top, mapper.readTree(json));
        navajo.addMessage(top);
        return navajo;
    };

    public static JSONTML getInstance() {
        return instance;
    }

    private static void fill(Message message, JsonNode node) {
        if (!node.isObject()) {
            message.setProperty("value", mapper.convertValue(node, Object.class));
            return;
        }
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode value = field.getValue();
            if (value.isObject()) {
                Message sub = new Message(field.getKey());
                fill(sub, value);
                message.addMessage(sub);
            } else if (value.isArray()) {
                Message array = new Message(field.getKey());
                for (JsonNode element : value) {
                    Message sub = new Message(field.getKey());
                    fill(sub, element);
                    array.addMessage(sub);
                }
                message.addMessage(array);
            } else {
                message.setProperty(field.getKey(), mapper.convertValue(value, Object.class));
            }
        }
    }
}
