// Stand-in for the framework interface com.dexels.navajo.document.json.JSONTML: turns a JSON text
// into a Navajo document whose top message has the given name.
package com.dexels.navajo.document.json;

import com.dexels.navajo.document.Navajo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public interface JSONTML {

    Navajo parse(Reader json, String topMessageName) throws Exception;

    default Navajo parse(InputStream json, String topMessageName) throws Exception {
        return parse(new InputStreamReader(json, StandardCharsets.UTF_8), topMessageName);
    }
}
