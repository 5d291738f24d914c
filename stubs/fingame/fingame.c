/* Plain stand-in for the native game engine (libfingame), built for this machine by tools/android-res.sh:
 * it runs a game's scripts (its base library and entry scripts, by Duktape), reports its states back
 * (created, started, played), a frame on each play, and carries the scripts' bridge calls to the Java side
 * and the Java side's scripts back in. A launch needs the expiry token the host made
 * (_rt_game_encrypted_timestamp), read back through the host's own cipher (CryptoUtils); a missing or
 * passed one is refused. No rendering, audio, network or device work: those modules only get their
 * create/destroy calls. */
#include <jni.h>
#include <duktape.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>

#define JNI(ret, cls, name) JNIEXPORT ret JNICALL Java_com_syvonix_lib_game_jni_##cls##_##name
#define MAX_ENTRIES 8

typedef struct Engine {
    jobject system;                 /* GameSystemJNI */
    jobject render;                 /* RenderViewJNI whose frames are reported */
    int render_on;
    jobject bridge;                 /* CustomBridgeJNI: the scripts' bridge calls */
    duk_context *duk;
    int state;                      /* 0 unavailable, 1 waiting, 2 running, 3 played */
    char *package_dir, *base_library, *token;
    char *entries[MAX_ENTRIES];
    int n_entries, next_call;
} Engine;

typedef struct RenderView { Engine *engine; jobject self; } RenderView;

static JavaVM *vm;
static Engine *running;             /* the engine whose scripts run now (Duktape calls back through it) */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved) { vm = v; return JNI_VERSION_1_6; }

static JNIEnv *jenv(void) { JNIEnv *env; (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6); return env; }

static char *dup_string(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void call_int(JNIEnv *env, jobject o, const char *name, int v) {
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, c, name, "(I)V"), v);
}

static void set_state(JNIEnv *env, Engine *e, int state) {
    call_int(env, e->system, "_onPreStateChanged", state);
    e->state = state;
    call_int(env, e->system, "_onStateChanged", state);
}

static jboolean refuse(JNIEnv *env, Engine *e, int state, const char *why) {
    jclass c = (*env)->GetObjectClass(env, e->system);
    jmethodID m = (*env)->GetMethodID(env, c, "_onStateChangeFailure", "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, e->system, m, state, (*env)->NewStringUTF(env, why));
    return JNI_FALSE;
}

static long long now_ms(void) { struct timeval t; gettimeofday(&t, NULL); return t.tv_sec * 1000LL + t.tv_usec / 1000; }

/* The launch options: pairs of key and value. */
static void read_environment(JNIEnv *env, Engine *e, jobjectArray pairs) {
    e->n_entries = 0;
    jsize n = pairs ? (*env)->GetArrayLength(env, pairs) : 0;
    for (jsize i = 0; i + 1 < n; i += 2) {
        char *k = dup_string(env, (jstring) (*env)->GetObjectArrayElement(env, pairs, i));
        char *v = dup_string(env, (jstring) (*env)->GetObjectArrayElement(env, pairs, i + 1));
        if (!k || !v) { free(k); free(v); continue; }
        if (!strcmp(k, "_rt_game_encrypted_timestamp")) { free(e->token); e->token = v; v = NULL; }
        else if (!strcmp(k, "_rt_game_env_app_package_dir")) { free(e->package_dir); e->package_dir = v; v = NULL; }
        else if (!strcmp(k, "_rt_game_base_library_path")) { free(e->base_library); e->base_library = v; v = NULL; }
        else if (!strcmp(k, "_rt_game_env_entry_script_paths") && e->n_entries < MAX_ENTRIES) { e->entries[e->n_entries++] = v; v = NULL; }
        free(k); free(v);
    }
}

/* The token's time, decoded by the host's cipher (CryptoUtils); -1 when it doesn't decode to a time. */
static long long token_time(JNIEnv *env, const char *token) {
    jclass c = (*env)->FindClass(env, "com/syvonix/lib/applet/utils/CryptoUtils");
    if (!c) { (*env)->ExceptionClear(env); return -1; }
    jobject core = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "getSdkCore", "()Lcom/syvonix/lib/applet/utils/CryptoUtils;"));
    jstring plain = (jstring) (*env)->CallObjectMethod(env, core,
        (*env)->GetMethodID(env, c, "decodeContentBySM", "(Ljava/lang/String;)Ljava/lang/String;"), (*env)->NewStringUTF(env, token));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return -1; }
    char *s = dup_string(env, plain), *end = NULL;
    long long t = s && *s ? strtoll(s, &end, 10) : -1;
    if (!s || !*s || *end) t = -1;
    free(s);
    return t;
}

static char *read_file(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END); long n = ftell(f); fseek(f, 0, SEEK_SET);
    char *b = malloc(n + 1);
    size_t r = fread(b, 1, n, f); b[r] = 0; fclose(f);
    return b;
}

/* A script by path: finfile:/ paths are the app's assets (read by the Java side), others files. */
static char *read_script(JNIEnv *env, const char *path) {
    if (strncmp(path, "finfile:/", 9)) return read_file(path);
    jclass c = (*env)->FindClass(env, "com/syvonix/lib/game/jni/FinGameJNI");
    jstring s = (jstring) (*env)->CallStaticObjectMethod(env, c,
        (*env)->GetStaticMethodID(env, c, "readStringFormContextPath", "(Ljava/lang/String;)Ljava/lang/String;"), (*env)->NewStringUTF(env, path + 9));
    char *r = dup_string(env, s);
    if (r && !*r) { free(r); r = NULL; }
    return r;
}

/* __finCallBridge(command, params): a script's bridge call, handed to the Java side as a Bundle {"0", "1"}. */
static duk_ret_t call_bridge(duk_context *ctx) {
    JNIEnv *env = jenv();
    Engine *e = running;
    if (!e || !e->bridge) return duk_error(ctx, DUK_ERR_ERROR, "no bridge");
    jclass bc = (*env)->FindClass(env, "android/os/Bundle");
    jobject b = (*env)->NewObject(env, bc, (*env)->GetMethodID(env, bc, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, bc, "putString", "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, b, put, (*env)->NewStringUTF(env, "0"), (*env)->NewStringUTF(env, duk_safe_to_string(ctx, 0)));
    (*env)->CallVoidMethod(env, b, put, (*env)->NewStringUTF(env, "1"), (*env)->NewStringUTF(env, duk_safe_to_string(ctx, 1)));
    jclass c = (*env)->GetObjectClass(env, e->bridge);
    (*env)->CallVoidMethod(env, e->bridge, (*env)->GetMethodID(env, c, "_callCustomBridge", "(ILjava/lang/Object;)V"), ++e->next_call, b);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); return duk_error(ctx, DUK_ERR_ERROR, "bridge call failed"); }
    duk_push_int(ctx, e->next_call);
    return 1;
}

/* Runs [source]; on success the result (as JSON) is left in *result; else the error text. */
static int run(Engine *e, const char *source, char **result) {
    Engine *outer = running;
    running = e;
    int rc = duk_peval_string(e->duk, source);
    if (rc == 0) {
        if (duk_is_undefined(e->duk, -1)) { duk_pop(e->duk); duk_push_null(e->duk); }
        if (!duk_is_string(e->duk, -1)) duk_json_encode(e->duk, -1);
    }
    if (result) *result = strdup(duk_safe_to_string(e->duk, -1));
    duk_pop(e->duk);
    running = outer;
    return rc;
}

/* ---- GameSystemJNI ---- */
JNI(void, GameSystemJNI, NativeInit)(JNIEnv *env, jclass c, jobject loader) {}
JNI(jstring, GameSystemJNI, NativeVersionName)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, "0.0.0-standin"); }

JNI(jlong, GameSystemJNI, nativeConstruct)(JNIEnv *env, jobject self, jobject context, jstring apk, jobjectArray pairs) {
    Engine *e = calloc(1, sizeof(Engine));
    e->system = (*env)->NewGlobalRef(env, self);
    read_environment(env, e, pairs);
    return (jlong) (intptr_t) e;
}

JNI(void, GameSystemJNI, nativeDestruct)(JNIEnv *env, jobject self, jlong ptr) {
    Engine *e = (Engine *) (intptr_t) ptr;
    if (!e) return;
    if (e->duk) duk_destroy_heap(e->duk);
    (*env)->DeleteGlobalRef(env, e->system);
    free(e->token); free(e->package_dir); free(e->base_library);
    for (int i = 0; i < e->n_entries; i++) free(e->entries[i]);
    free(e);
}

/* Created (state 1) only with a token of the host's that is still in force. */
JNI(jboolean, GameSystemJNI, nativeCreate)(JNIEnv *env, jobject self, jlong ptr, jobjectArray pairs) {
    Engine *e = (Engine *) (intptr_t) ptr;
    for (int i = 0; i < e->n_entries; i++) free(e->entries[i]);
    read_environment(env, e, pairs);
    if (!e->token || !*e->token) return refuse(env, e, 1, "launch refused: no expiry token");
    long long until = token_time(env, e->token);
    if (until < 0) return refuse(env, e, 1, "launch refused: the expiry token is not the host's");
    if (until <= now_ms()) return refuse(env, e, 1, "launch refused: the expiry token has passed");
    set_state(env, e, 1);
    return JNI_TRUE;
}

/* Started (state 2): the base library, then the game's entry scripts from its package. */
JNI(jboolean, GameSystemJNI, nativeStart)(JNIEnv *env, jobject self, jlong ptr, jstring root) {
    Engine *e = (Engine *) (intptr_t) ptr;
    if (e->duk) duk_destroy_heap(e->duk);
    e->duk = duk_create_heap_default();
    duk_push_c_function(e->duk, call_bridge, 2);
    duk_put_global_string(e->duk, "__finCallBridge");
    char *error = NULL, path[4096];
    if (e->base_library && *e->base_library) {
        char *lib = read_script(env, e->base_library);
        if (!lib) return refuse(env, e, 2, "base library not found");
        int rc = run(e, lib, &error);
        free(lib);
        if (rc) { refuse(env, e, 2, error); free(error); return JNI_FALSE; }
        free(error);
    }
    for (int i = 0; i < e->n_entries; i++) {
        snprintf(path, sizeof path, "%s/%s", e->package_dir ? e->package_dir : ".", e->entries[i]);
        char *src = read_file(path);
        if (!src) { snprintf(path, sizeof path, "entry script not found: %s", e->entries[i]); return refuse(env, e, 2, path); }
        int rc = run(e, src, &error);
        free(src);
        if (rc) { refuse(env, e, 2, error); free(error); return JNI_FALSE; }
        free(error);
    }
    set_state(env, e, 2);
    return JNI_TRUE;
}

/* Played (state 3), and its first frame reported. */
JNI(jboolean, GameSystemJNI, nativePlay)(JNIEnv *env, jobject self, jlong ptr) {
    Engine *e = (Engine *) (intptr_t) ptr;
    if (e->state != 3) set_state(env, e, 3);
    if (e->render && e->render_on) {
        struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t);
        jclass c = (*env)->GetObjectClass(env, e->render);
        (*env)->CallVoidMethod(env, e->render, (*env)->GetMethodID(env, c, "_onFinishDrawing", "(J)V"), (jlong) (t.tv_sec * 1000000000LL + t.tv_nsec));
    }
    return JNI_TRUE;
}

JNI(jboolean, GameSystemJNI, nativeDestroy)(JNIEnv *env, jobject self, jlong ptr) {
    Engine *e = (Engine *) (intptr_t) ptr;
    if (e->duk) { duk_destroy_heap(e->duk); e->duk = NULL; }
    set_state(env, e, 0);
    return JNI_TRUE;
}

/* ---- the scripts' bridge (CustomBridgeJNI) and the host's scripts (CustomScriptJNI) ---- */
JNI(void, CustomBridgeJNI, NativeInit)(JNIEnv *env, jclass c) {}
JNI(void, CustomBridgeJNI, nativeCreate)(JNIEnv *env, jobject self, jlong ptr) {
    Engine *e = (Engine *) (intptr_t) ptr;
    if (e->bridge) (*env)->DeleteGlobalRef(env, e->bridge);
    e->bridge = (*env)->NewGlobalRef(env, self);
}
JNI(void, CustomBridgeJNI, nativeDestroy)(JNIEnv *env, jobject self, jlong ptr) {
    Engine *e = (Engine *) (intptr_t) ptr;
    if (e->bridge) (*env)->DeleteGlobalRef(env, e->bridge);
    e->bridge = NULL;
}
/* A bridge call ended: the scripts' __finBridgeComplete(id, ok, message) hears it, where they have one. */
JNI(void, CustomBridgeJNI, NativeOnCallCustomBridgeComplete)(JNIEnv *env, jobject self, jlong ptr, jint id, jboolean ok, jobject bundle, jstring message) {
    Engine *e = (Engine *) (intptr_t) ptr;
    if (!e || !e->duk) return;
    Engine *outer = running;
    running = e;
    if (duk_get_global_string(e->duk, "__finBridgeComplete")) {
        char *m = dup_string(env, message);
        duk_push_int(e->duk, id);
        duk_push_boolean(e->duk, ok);
        duk_push_string(e->duk, m ? m : "");
        duk_pcall(e->duk, 3);
        free(m);
    }
    duk_pop(e->duk);
    running = outer;
}

JNI(void, CustomScriptJNI, NativeInit)(JNIEnv *env, jclass c) {}
JNI(void, CustomScriptJNI, nativeCreate)(JNIEnv *env, jobject self, jlong ptr) {}
JNI(void, CustomScriptJNI, nativeDestroy)(JNIEnv *env, jobject self, jlong ptr) {}
/* The host's script, run in the game: its result goes to _onRunScriptComplete; an error is returned. */
JNI(jstring, CustomScriptJNI, NativeOnRunScript)(JNIEnv *env, jobject self, jlong ptr, jstring script, jobject callback) {
    Engine *e = (Engine *) (intptr_t) ptr;
    if (!e || !e->duk) return (*env)->NewStringUTF(env, "the game is not running");
    char *src = dup_string(env, script), *result = NULL;
    int rc = run(e, src ? src : "", &result);
    free(src);
    jstring text = (*env)->NewStringUTF(env, result ? result : "");
    free(result);
    if (rc) return text;
    jclass c = (*env)->GetObjectClass(env, self);
    jmethodID done = (*env)->GetMethodID(env, c, "_onRunScriptComplete", "(Ljava/lang/Object;ZLjava/lang/String;Landroid/os/Bundle;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, done, callback, JNI_TRUE, text, NULL, NULL);
    return NULL;
}

/* ---- the render view: its frames are reported while its render callback is on ---- */
JNI(void, RenderViewJNI, NativeInit)(JNIEnv *env, jclass c) {}
JNI(jlong, RenderViewJNI, nativeConstruct)(JNIEnv *env, jobject self, jlong system) {
    RenderView *r = calloc(1, sizeof(RenderView));
    r->engine = (Engine *) (intptr_t) system;
    r->self = (*env)->NewGlobalRef(env, self);
    return (jlong) (intptr_t) r;
}
JNI(void, RenderViewJNI, nativeCreate)(JNIEnv *env, jobject self, jlong ptr) {}
JNI(void, RenderViewJNI, nativeDestroy)(JNIEnv *env, jobject self, jlong ptr) {}
JNI(void, RenderViewJNI, nativeDestruct)(JNIEnv *env, jobject self, jlong ptr) {
    RenderView *r = (RenderView *) (intptr_t) ptr;
    if (!r) return;
    (*env)->DeleteGlobalRef(env, r->self);
    free(r);
}
JNI(void, RenderViewJNI, nativeRegisterRenderCallback)(JNIEnv *env, jobject self, jlong ptr, jboolean on) {
    RenderView *r = (RenderView *) (intptr_t) ptr;
    r->engine->render = r->self;
    r->engine->render_on = on;
}
JNI(void, RenderViewJNI, nativeSurfaceCreated)(JNIEnv *env, jobject self, jlong ptr, jobject s, jint a, jint b, jint c, jint d) {}
JNI(void, RenderViewJNI, nativeSurfaceDestroy)(JNIEnv *env, jobject self, jlong ptr) {}
JNI(void, RenderViewJNI, nativeSurfaceChange)(JNIEnv *env, jobject self, jlong ptr, jobject s, jint a, jint b, jint c, jint d, jint f) {}
JNI(void, RenderViewJNI, nativeInitSize)(JNIEnv *env, jobject self, jlong ptr, jint w, jint h, jint l, jint t) {}

/* ---- the device modules: loaded, created and destroyed with the game, nothing more ---- */
#define MODULE(cls) \
    JNI(void, cls, NativeInit)(JNIEnv *env, jclass c) {} \
    JNI(void, cls, nativeCreate)(JNIEnv *env, jobject self, jlong ptr) {} \
    JNI(void, cls, nativeDestroy)(JNIEnv *env, jobject self, jlong ptr) {}
MODULE(AccelerometerJNI)
MODULE(AppEventJNI)
MODULE(ClipboardJNI)
MODULE(CompassJNI)
MODULE(HttpClientJNI)
MODULE(KeyboardJNI)
MODULE(LocalStorageJNI)
MODULE(NetworkJNI)
MODULE(OrientationJNI)
MODULE(PermissionJNI)
MODULE(ScreenJNI)
MODULE(SubpackageJNI)
MODULE(SystemInfoJNI)
JNI(void, DebuggableJNI, NativeInit)(JNIEnv *env, jclass c) {}
JNI(jlong, DebuggableJNI, nativeCreate)(JNIEnv *env, jobject self, jlong ptr) { return ptr; }
JNI(void, DebuggableJNI, nativeDestroy)(JNIEnv *env, jobject self, jlong ptr, jlong debug) {}
JNI(void, Context2DJNI, NativeInit)(JNIEnv *env, jclass c) {}
JNI(void, BatteryJNI, NativeInit)(JNIEnv *env, jclass c) {}
JNI(void, VibrateJNI, NativeInit)(JNIEnv *env, jclass c) {}
JNI(void, FontSetJNI, NativeInit)(JNIEnv *env, jclass c) {}
JNI(void, AudioContextJNI, NativeInit)(JNIEnv *env, jclass c) {}
JNI(void, DownloadClientJNI, NativeInit)(JNIEnv *env, jclass c) {}
JNI(void, WebSocketClientJNI, NativeInit)(JNIEnv *env, jclass c) {}
