// Stand-in for the host runtime (Corona): owns the Lua state, tells the listeners when it is loaded
// and when it exits, and lets `require "X"` load the plug-in class X.LuaLoader as the host does.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class CoronaRuntime {
	private final LuaState luaState = new LuaState();
	private boolean exited = false;

	CoronaRuntime() {
		LuaTable searchers = (LuaTable) luaState.globals.get("package").get("searchers");
		searchers.insert(1, new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue name) {
				try {
					Class<?> loader = Class.forName(name.tojstring() + ".LuaLoader");
					return luaState.toLua((JavaFunction) loader.getDeclaredConstructor().newInstance());
				}
				catch (ClassNotFoundException e) {
					return valueOf("\n\tno plug-in class '" + name + ".LuaLoader'");
				}
				catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		});
		CoronaEnvironment.runtimeLoaded(this);
	}

	public LuaState getLuaState() {
		return luaState;
	}

	/** Runs a chunk of Lua, such as the app's main.lua. */
	public void run(String lua, String chunkName) {
		luaState.globals.load(lua, chunkName).call();
	}

	boolean hasExited() {
		return exited;
	}

	void exit() {
		CoronaEnvironment.runtimeExiting(this);
		exited = true;
	}
}
