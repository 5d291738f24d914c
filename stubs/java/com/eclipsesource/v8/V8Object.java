// Stand-in for J2V8's V8Object (com.eclipsesource.v8): a JavaScript object of a V8 stand-in runtime, held by Rhino (J2V8's natives aren't served for every machine these tests run on).
package com.eclipsesource.v8;

import java.lang.reflect.Method;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8Object {

    final Scriptable object;
    private final V8 runtime;
    private boolean released;

    /** A new empty object in [v8]'s runtime. */
    public V8Object(V8 v8) {
        this.object = (Scriptable) ContextFactory.getGlobal().call(cx -> cx.newObject(v8.object));
        this.runtime = v8;
    }

    V8Object(Scriptable object) {
        this.object = object;
        this.runtime = (V8) this;
    }

    /** The runtime this object lives in. */
    public V8 getRuntime() {
        return runtime;
    }

    /** A function [jsFunctionName] of this object that calls [object]'s method [methodName] with the script's arguments. */
    public void registerJavaMethod(Object object, String methodName, String jsFunctionName, Class<?>[] parameterTypes) {
        Method method;
        try {
            method = object.getClass().getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
        put(jsFunctionName, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                Object[] values = new Object[parameterTypes.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = i < args.length ? Context.jsToJava(args[i], parameterTypes[i]) : null;
                }
                try {
                    return Context.javaToJS(method.invoke(object, values), scope);
                } catch (ReflectiveOperationException e) {
                    throw Context.throwAsScriptRuntimeEx(e);
                }
            }
        });
    }

    public V8Object add(String key, int value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, value);
    }

    public V8Object add(String key, double value) {
        return put(key, value);
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public V8Object add(String key, V8Object value) {
        return put(key, value == null ? null : value.object);
    }

    public boolean contains(String key) {
        checkReleased();
        return ScriptableObject.hasProperty(object, key);
    }

    /** Lets go of this handle; the object lives on while the runtime holds it. */
    public void close() {
        released = true;
    }

    private V8Object put(String key, Object value) {
        checkReleased();
        ScriptableObject.putProperty(object, key, value);
        return this;
    }

    private void checkReleased() {
        if (released) {
            throw new IllegalStateException("Object released");
        }
    }

    static Scriptable newRuntime() {
        return (Scriptable) ContextFactory.getGlobal().call(Context::initStandardObjects);
    }
}
