// Stand-in for J2V8's V8 runtime (com.eclipsesource.v8, with the runtime's own createV8RuntimeForSyvonix): its global object is a Rhino scope; no native library is loaded.
package com.eclipsesource.v8;

public class V8 extends V8Object {

    private V8() {
        super(newRuntime());
    }

    /** A new runtime; [globalAlias] (the runtime's callers pass none), [libPath] is the native library's path (not needed here). */
    public static V8 createV8RuntimeForSyvonix(String globalAlias, String libPath) {
        return new V8();
    }

    /** Ends the runtime: its objects can't be used after. */
    public void release(boolean reportMemoryLeaks) {
        close();
    }
}
