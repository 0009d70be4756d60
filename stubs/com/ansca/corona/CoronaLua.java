// Stand-in for the host runtime (Corona): helpers for listener references and events.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Map;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public class CoronaLua {
	private static final Map<Integer, LuaValue> refs = new HashMap<Integer, LuaValue>();
	private static int lastRef = 0;

	/**
	 * Refs sit in a static map shared by runtimes, not Corona's Lua registry.
	 */
	public static int newRef(LuaState luaState, int index) {
		refs.put(++lastRef, luaState.get(index));
		return lastRef;
	}

	public static void deleteRef(LuaState luaState, int ref) {
		refs.remove(ref);
	}

	/** A function, or a table with a function under the given name. */
	public static boolean isListener(LuaState luaState, int index, String name) {
		LuaValue value = luaState.get(index);
		return value != null && (value.isfunction() || (value.istable() && value.get(name).isfunction()));
	}

	public static void newEvent(LuaState luaState, String name) {
		LuaTable event = new LuaTable();
		event.set("name", name);
		luaState.push(event);
	}

	public static void pushValue(LuaState luaState, Object value) {
		if (value instanceof String) {
			luaState.pushString((String) value);
		}
		else if (value instanceof Boolean) {
			luaState.pushBoolean((Boolean) value);
		}
		else if (value instanceof Number) {
			luaState.push(LuaValue.valueOf(((Number) value).doubleValue()));
		}
		else {
			luaState.pushNil();
		}
	}

	/** Pops the event and calls the referenced listener with it; a table's under the event's name. */
	public static void dispatchEvent(LuaState luaState, int ref, int nresults) {
		LuaValue event = luaState.get(-1);
		luaState.pop(1);
		LuaValue listener = refs.get(ref);
		if (listener.isfunction()) {
			listener.call(event);
		}
		else {
			listener.get(event.get("name")).call(listener, event);
		}
	}
}
