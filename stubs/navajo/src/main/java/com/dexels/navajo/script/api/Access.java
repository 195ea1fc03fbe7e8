// Stand-in for the framework class com.dexels.navajo.script.api.Access: the context of one script
// run (tenant, user, request and response documents).
package com.dexels.navajo.script.api;

import com.dexels.navajo.document.Navajo;

public class Access {

    public enum Status {
        BadRequest, NotFound, NotAcceptable, ValidationError, ServerError
    }

    private String tenant;
    private String username;
    private CompiledScriptMock compiledScript;
    private Navajo inDoc;
    private Navajo outDoc;

    public Access() {
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public CompiledScriptMock getCompiledScript() {
        return compiledScript;
    }

    public void setCompiledScript(CompiledScriptMock compiledScript) {
        this.compiledScript = compiledScript;
    }

    public Navajo getInDoc() {
        return inDoc;
    }

    public void setInDoc(Navajo inDoc) {
        this.inDoc = inDoc;
    }

    public Navajo getOutDoc() {
        return outDoc;
    }

    public void setOutDoc(Navajo outDoc) {
        this.outDoc = outDoc;
    }
}
