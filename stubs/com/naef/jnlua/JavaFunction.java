// Stand-in for JNLua's Java binding, part of the Corona engine (not available here): a Java
// function that Lua can call. Its arguments sit on the stack from index 1; it pushes its results
// and returns how many it pushed.
package com.naef.jnlua;

public interface JavaFunction {
    int invoke(LuaState L);
}
