// Stand-in for the host's Lua bridge (JNLua): a Java function that Lua can call.
package com.naef.jnlua;

public interface JavaFunction {
	/** Reads its arguments from the Lua state and returns how many values on top of it go back to Lua. */
	int invoke(LuaState luaState);
}
