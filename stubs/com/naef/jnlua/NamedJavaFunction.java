// Stand-in for JNLua's Java binding, part of the Corona engine (not available here): a Java
// function registered in a library table under its name.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
