// Stand-in for the framework class com.dexels.navajo.script.api.CompiledScriptMock: a placeholder
// "current script" for an Access built outside a script run.
package com.dexels.navajo.script.api;

public class CompiledScriptMock {
}
