// Stand-in for the host's Lua bridge (JNLua): a Java function registered under a name.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
