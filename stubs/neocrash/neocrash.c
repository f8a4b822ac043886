/*
 * Stand-in for the engine's native crash library libNeoCrash (not part of this repository).
 * It implements every native method that NeoCrashPlugin declares: it keeps the key/values and the
 * user info that the Java side hands in, builds the report JSON that PostCrash returns, and
 * MakeNativeCrash writes a .dmp file into the directory given to InitBreakpad and calls back
 * NeoCrashPlugin.OnPreDumpSaved and OnApplicationCrashedByNative as the real dump handler would,
 * without ending the process.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct { int id; char *key; char *value; } Info;  /* value is JSON text */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Info *infos;
static int info_count;
static char *user_id, *user_name, *user_extra, *dump_dir;
static int foreground;
static int dump_counter;

typedef struct { char *text; size_t len, cap; } Buf;

static void put(Buf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->text = realloc(b->text, b->cap);
    }
    memcpy(b->text + b->len, s, n);
    b->len += n;
    b->text[b->len] = 0;
}

static void puts_(Buf *b, const char *s) { put(b, s, strlen(s)); }

static void put_quoted(Buf *b, const char *s) {
    char esc[8];
    puts_(b, "\"");
    for (; s && *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') { esc[0] = '\\'; esc[1] = c; put(b, esc, 2); }
        else if (c < 0x20) { snprintf(esc, sizeof esc, "\\u%04x", c); puts_(b, esc); }
        else put(b, (const char *)&c, 1);
    }
    puts_(b, "\"");
}

static char *copy_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return result;
}

/* Stores value (JSON text, taken over) under id/key, replacing an earlier value of the same key. */
static void store(JNIEnv *env, jint id, jstring key, char *value) {
    char *k = copy_jstring(env, key);
    if (k == NULL) { free(value); return; }
    pthread_mutex_lock(&lock);
    for (int i = 0; i < info_count; i++) {
        if (infos[i].id == id && strcmp(infos[i].key, k) == 0) {
            free(infos[i].value);
            infos[i].value = value;
            free(k);
            pthread_mutex_unlock(&lock);
            return;
        }
    }
    infos = realloc(infos, sizeof(Info) * (info_count + 1));
    infos[info_count++] = (Info){ id, k, value };
    pthread_mutex_unlock(&lock);
}

static char *number_text(JNIEnv *env, jobject number, int is_unsigned) {
    char text[64];
    if (number == NULL) return strdup("null");
    jclass cls = (*env)->GetObjectClass(env, number);
    if (is_unsigned) {
        jlong v = (*env)->CallLongMethod(env, number, (*env)->GetMethodID(env, cls, "longValue", "()J"));
        snprintf(text, sizeof text, "%llu", (unsigned long long)v);
        return strdup(text);
    }
    jstring s = (jstring)(*env)->CallObjectMethod(env, number,
        (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;"));
    char *raw = copy_jstring(env, s);
    if (strpbrk(raw, "NI") == NULL) return raw;  /* NaN and Infinity are no JSON numbers */
    Buf b = { 0 };
    put_quoted(&b, raw);
    free(raw);
    return b.text;
}

JNIEXPORT void JNICALL
Java_com_callalin_neocrash_android_NeoCrashPlugin_AddJsonInfo__ILjava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jclass cls, jint id, jstring key, jstring value) {
    char *v = copy_jstring(env, value);
    Buf b = { 0 };
    if (v == NULL) puts_(&b, "null"); else put_quoted(&b, v);
    free(v);
    store(env, id, key, b.text);
}

JNIEXPORT void JNICALL
Java_com_callalin_neocrash_android_NeoCrashPlugin_AddJsonInfo__ILjava_lang_String_2Ljava_lang_Number_2(
        JNIEnv *env, jclass cls, jint id, jstring key, jobject value) {
    store(env, id, key, number_text(env, value, 0));
}

JNIEXPORT void JNICALL
Java_com_callalin_neocrash_android_NeoCrashPlugin_AddJsonInfoUnsigned(
        JNIEnv *env, jclass cls, jint id, jstring key, jobject value) {
    store(env, id, key, number_text(env, value, 1));
}

JNIEXPORT void JNICALL
Java_com_callalin_neocrash_android_NeoCrashPlugin_AddJsonInfo__ILjava_lang_String_2Z(
        JNIEnv *env, jclass cls, jint id, jstring key, jboolean value) {
    store(env, id, key, strdup(value ? "true" : "false"));
}

JNIEXPORT void JNICALL
Java_com_callalin_neocrash_android_NeoCrashPlugin_SetUserInfo(
        JNIEnv *env, jobject self, jstring userId, jstring userName, jstring userExtra) {
    char *i = copy_jstring(env, userId), *n = copy_jstring(env, userName), *e = copy_jstring(env, userExtra);
    pthread_mutex_lock(&lock);
    free(user_id); free(user_name); free(user_extra);
    user_id = i; user_name = n; user_extra = e;
    pthread_mutex_unlock(&lock);
}

static char *build_report(const char *name, const char *message) {
    Buf b = { 0 };
    puts_(&b, "{\"n_exception\":{\"e_name\":");
    put_quoted(&b, name);
    puts_(&b, ",\"e_message\":");
    put_quoted(&b, message);
    pthread_mutex_lock(&lock);
    puts_(&b, foreground ? ",\"b_Foreground\":true}" : ",\"b_Foreground\":false}");
    puts_(&b, ",\"n_user\":{\"s_UserId\":");
    put_quoted(&b, user_id);
    puts_(&b, ",\"s_UserName\":");
    put_quoted(&b, user_name);
    puts_(&b, ",\"s_UserExtra\":");
    put_quoted(&b, user_extra);
    puts_(&b, "},\"n_infos\":[");
    for (int i = 0; i < info_count; i++) {
        char id[16];
        snprintf(id, sizeof id, "%d", infos[i].id);
        puts_(&b, i ? ",{\"id\":" : "{\"id\":");
        puts_(&b, id);
        puts_(&b, ",\"key\":");
        put_quoted(&b, infos[i].key);
        puts_(&b, ",\"value\":");
        puts_(&b, infos[i].value);
        puts_(&b, "}");
    }
    pthread_mutex_unlock(&lock);
    puts_(&b, "]}");
    return b.text;
}

JNIEXPORT jstring JNICALL
Java_com_callalin_neocrash_android_NeoCrashPlugin_PostCrash(
        JNIEnv *env, jclass cls, jstring e_name, jstring e_message) {
    char *n = copy_jstring(env, e_name), *m = copy_jstring(env, e_message);
    char *report = build_report(n, m);
    jstring result = (*env)->NewStringUTF(env, report);
    free(n); free(m); free(report);
    return result;
}

JNIEXPORT void JNICALL
Java_com_callalin_neocrash_android_NeoCrashPlugin_InitBreakpad(JNIEnv *env, jclass cls, jstring path) {
    char *p = copy_jstring(env, path);
    pthread_mutex_lock(&lock);
    free(dump_dir);
    dump_dir = p;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_callalin_neocrash_android_NeoCrashPlugin_SetForeground(JNIEnv *env, jclass cls, jboolean value) {
    foreground = value ? 1 : 0;
}

JNIEXPORT void JNICALL
Java_com_callalin_neocrash_android_NeoCrashPlugin_ClearAllData(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < info_count; i++) { free(infos[i].key); free(infos[i].value); }
    free(infos);
    infos = NULL;
    info_count = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_callalin_neocrash_android_NeoCrashPlugin_MakeNativeCrash(JNIEnv *env, jclass cls) {
    char path[4096];
    pthread_mutex_lock(&lock);
    if (dump_dir == NULL) { pthread_mutex_unlock(&lock); return; }
    snprintf(path, sizeof path, "%s/neocrash-%ld-%d.dmp", dump_dir, (long)time(NULL), ++dump_counter);
    pthread_mutex_unlock(&lock);

    char *report = build_report("NativeCrash", "SIGSEGV raised by MakeNativeCrash");
    FILE *dump = fopen(path, "wb");
    if (dump == NULL) { free(report); return; }
    fputs("MDMP", dump);
    fputs(report, dump);
    fclose(dump);

    jstring jpath = (*env)->NewStringUTF(env, path);
    jstring jreport = (*env)->NewStringUTF(env, report);
    free(report);
    const char *sig = "(Ljava/lang/String;Ljava/lang/String;)V";
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "OnPreDumpSaved", sig), jpath, jreport);
    if ((*env)->ExceptionCheck(env)) return;
    (*env)->CallStaticVoidMethod(env, cls,
        (*env)->GetStaticMethodID(env, cls, "OnApplicationCrashedByNative", sig), jpath, jreport);
}
