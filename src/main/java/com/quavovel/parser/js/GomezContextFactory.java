/*
 * Installs a Rhino context factory as the process-wide global one, so every context it makes runs
 * interpreted and hands control to GomezContext at each top-level call and at each instruction
 * check. init builds the factory and installs it only if no global factory exists yet. When the
 * gomez.rhino.debugger property is "true", init also embeds the Rhino debugger. hasFeature pins a
 * few language features, and breakpoint stops in the debugger only when one was created.
 */
package com.quavovel.parser.js;

import com.quavovel.common.GomezProperties;
import com.quavovel.parser.js.wrap.GomezWrapFactory;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.tools.debugger.Main;
import org.mozilla.javascript.tools.shell.Global;

public class GomezContextFactory extends ContextFactory {

	/**
	 * Stays null unless init installed this factory with the debugger property enabled, which is
	 * why breakpoint checks it.
	 */
	private Main debugger = null;
	
	public static synchronized void init() {
		GomezContextFactory factory = new GomezContextFactory();
		// Also Context statics trigger ContextFactory initialization
		if (!ContextFactory.hasExplicitGlobal()) {
			ContextFactory.initGlobal(factory);
			if (GomezProperties.includes("gomez.rhino.debugger", "true")) {
				// After initGlobal, getGlobal returns this factory, so the debugger attaches to
				// the contexts it makes.
				factory.debugger = Main.mainEmbedded(getGlobal(), new Global(), "Gomez UTA Javascript Debugger");
				factory.debugger.setBreakOnEnter(true);
				factory.debugger.setBreakOnExceptions(true);
			}
		}
	}

    @Override
    protected Context makeContext() {

        GomezContext cx = new GomezContext();
        // interpreted mode, observing every instruction so execution can be halted
        cx.setOptimizationLevel(-1);
        cx.setInstructionObserverThreshold(1);
        WrapFactory factory = new GomezWrapFactory();
        // With primitive wrapping off, Java strings, numbers and booleans returned to scripts
        // become script primitives rather than wrapped Java objects.
        factory.setJavaPrimitiveWrap(false);
        cx.setWrapFactory(factory);
        return cx;
    }

    @Override
    public boolean hasFeature(Context cx, int featureIndex) {
        // Only the five listed features are fixed here; every other feature keeps Rhino's default.
        switch (featureIndex) {
          case Context.FEATURE_NON_ECMA_GET_YEAR:
            return true;
          case Context.FEATURE_MEMBER_EXPR_AS_FUNCTION_NAME:
            return true;
          case Context.FEATURE_RESERVED_KEYWORD_AS_IDENTIFIER:
              return true;
          case Context.FEATURE_PARENT_PROTO_PROPERTIES:
              return false;
          case Context.FEATURE_DYNAMIC_SCOPE:
              return false;
          }
          return super.hasFeature(cx, featureIndex);
    }

    /**
     * The cast holds for contexts built by makeContext, which always creates a GomezContext.
     */
    @Override
    protected Object doTopCall(Callable callable, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
    	((GomezContext)cx).processTopCall();
        return super.doTopCall(callable, cx, scope, thisObj, args);
    }


    /**
     * Rhino calls this once the threshold set in makeContext is reached; the count itself is
     * ignored.
     */
    @Override
	protected void observeInstructionCount(Context cx,
			int instructionCount) {
    	((GomezContext)cx).processObserveInstructionCount();
	}
    
    public void breakpoint() {
    	if (debugger != null) {
    		debugger.doBreak();
    	}
    }

}
