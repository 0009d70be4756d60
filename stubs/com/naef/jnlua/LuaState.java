// Stand-in for the host's Lua bridge (JNLua): a value stack over a real LuaJ Globals. Indexes are
// JNLua's: 1 is the bottom of the current frame, negative ones count from the top at the time of
// the call. A JavaFunction called from Lua gets a frame of its own holding its arguments.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	public final Globals globals = JsePlatform.standardGlobals();
	private List<LuaValue> stack = new ArrayList<LuaValue>();

	private int absIndex(int index) {
		return index > 0 ? index - 1 : stack.size() + index;
	}

	/** The value at index, or null where the frame has none. */
	public LuaValue get(int index) {
		int i = absIndex(index);
		return i >= 0 && i < stack.size() ? stack.get(i) : null;
	}

	public void push(LuaValue value) {
		stack.add(value);
	}

	public int getTop() {
		return stack.size();
	}

	public LuaType type(int index) {
		LuaValue value = get(index);
		return value == null ? null : LuaType.values()[value.type()];
	}

	public String typeName(int index) {
		LuaValue value = get(index);
		return value == null ? "no value" : value.typename();
	}

	public String toString(int index) {
		LuaValue value = get(index);
		return value != null && value.isstring() ? value.tojstring() : null;
	}

	public double toNumber(int index) {
		LuaValue value = get(index);
		return value == null ? 0 : value.todouble();
	}

	public boolean isNoneOrNil(int index) {
		LuaValue value = get(index);
		return value == null || value.isnil();
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			stack.remove(stack.size() - 1);
		}
	}

	/** Pops a key and pushes the next key and value of the table at index, or nothing at its end. */
	public boolean next(int index) {
		LuaValue table = get(index);
		LuaValue key = get(-1);
		pop(1);
		Varargs entry = table.next(key);
		if (entry.arg1().isnil()) {
			return false;
		}
		push(entry.arg1());
		push(entry.arg(2));
		return true;
	}

	/** Pops the top value into the field key of the table at index. */
	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, get(-1));
		pop(1);
	}

	public int length(int index) {
		return get(index).rawlen();
	}

	public void rawGet(int index, int key) {
		push(get(index).rawget(key));
	}

	/** Builds the module table from the functions and leaves it on the stack. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction function : functions) {
			module.set(function.getName(), toLua(function));
		}
		push(module);
	}

	/** A Lua function that runs the JavaFunction in a frame of its own. */
	public LuaValue toLua(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				List<LuaValue> caller = stack;
				stack = new ArrayList<LuaValue>();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						push(args.arg(i));
					}
					int results = function.invoke(LuaState.this);
					List<LuaValue> top = stack.subList(stack.size() - results, stack.size());
					return LuaValue.varargsOf(top.toArray(new LuaValue[results]));
				}
				finally {
					stack = caller;
				}
			}
		};
	}
}
