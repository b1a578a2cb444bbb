/* Stand-in for the native account sign-in library "tcsjni" behind com.lanvelor.jni.VideoApi: keeps one give-away account per box in memory. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char g_url[256];
static char g_key[256];
static int g_debug;
static int g_initialised;
static int g_logged_in;
static int g_binding = 1;

/* Appends text to out (size cap) with JSON string escaping; returns the new length. */
static size_t json_escape(char *out, size_t len, size_t cap, const char *text)
{
    for (; *text && len + 7 < cap; text++) {
        unsigned char c = (unsigned char) *text;
        if (c == '"' || c == '\\') {
            out[len++] = '\\';
            out[len++] = (char) c;
        } else if (c < 0x20) {
            len += (size_t) snprintf(out + len, cap - len, "\\u%04x", c);
        } else {
            out[len++] = (char) c;
        }
    }
    out[len] = '\0';
    return len;
}

static void copy_jstring(JNIEnv *env, jstring s, char *dst, size_t cap)
{
    dst[0] = '\0';
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        if (chars != NULL) {
            snprintf(dst, cap, "%s", chars);
            (*env)->ReleaseStringUTFChars(env, s, chars);
        }
    }
}

/* Builds {"ret_code":0,"data":{...}} for the current account; JSON_CAP fits the longest url and key. */
#define JSON_CAP 4096
static void account_json(char *body)
{
    char user[64] = "tv_user", password[16], desc[160];
    unsigned long hash = 5381;
    const char *p;
    size_t len;
    int chars = 0;

    if (g_key[0] != '\0') {
        /* "tv_" and the first 8 characters of the key, not cutting a UTF-8 sequence. */
        strcpy(user, "tv_");
        len = 3;
        for (p = g_key; *p && len < sizeof(user) - 1; p++) {
            if (((unsigned char) *p & 0xC0) != 0x80 && ++chars > 8) {
                break;
            }
            user[len++] = *p;
        }
        user[len] = '\0';
    }
    /* Eight digits from a djb2 hash over url and key. */
    for (p = g_url; *p; p++) {
        hash = hash * 33u + (unsigned char) *p;
    }
    for (p = g_key; *p; p++) {
        hash = hash * 33u + (unsigned char) *p;
    }
    snprintf(password, sizeof(password), "%08lu", hash % 100000000ul);
    snprintf(desc, sizeof(desc), "{\"en\":\"%s\",\"pt\":\"%s\"}",
             "Free account for this box.", "Conta gratuita para este aparelho.");

    len = (size_t) snprintf(body, JSON_CAP, "{\"ret_code\":0,\"data\":{\"username\":\"");
    len = json_escape(body, len, JSON_CAP, user);
    len += (size_t) snprintf(body + len, JSON_CAP - len,
                             "\",\"password\":\"%s\",\"status\":1,\"imgurl\":\"http://", password);
    len = json_escape(body, len, JSON_CAP, g_url);
    len += (size_t) snprintf(body + len, JSON_CAP - len, "/files/qr.png\",\"desc\":\"");
    len = json_escape(body, len, JSON_CAP, desc);
    snprintf(body + len, JSON_CAP - len, "\",\"binding\":%d}}", g_binding);
}

JNIEXPORT jint JNICALL Java_com_lanvelor_jni_VideoApi_init(JNIEnv *env, jobject self,
        jstring url, jstring key, jboolean debug)
{
    (void) self;
    copy_jstring(env, url, g_url, sizeof(g_url));
    copy_jstring(env, key, g_key, sizeof(g_key));
    g_debug = debug == JNI_TRUE;
    g_initialised = g_url[0] != '\0';
    if (g_debug) {
        fprintf(stderr, "tcsjni init url=%s initialised=%d\n", g_url, g_initialised);
    }
    return g_initialised ? 0 : -1;
}

JNIEXPORT jstring JNICALL Java_com_lanvelor_jni_VideoApi_login(JNIEnv *env, jobject self)
{
    char json[JSON_CAP];
    (void) self;
    if (!g_initialised) {
        return (*env)->NewStringUTF(env, "{\"ret_code\":104}");
    }
    g_logged_in = 1;
    account_json(json);
    if (g_debug) {
        fprintf(stderr, "tcsjni login %s\n", json);
    }
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jstring JNICALL Java_com_lanvelor_jni_VideoApi_get_1userb_1info(JNIEnv *env, jobject self,
        jstring cid)
{
    char json[JSON_CAP];
    (void) self;
    (void) cid;
    if (!g_logged_in) {
        return (*env)->NewStringUTF(env, "{\"ret_code\":231}");
    }
    account_json(json);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jint JNICALL Java_com_lanvelor_jni_VideoApi_userb_1unbind(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
    if (!g_logged_in) {
        return 231;
    }
    if (!g_binding) {
        return 105;
    }
    g_binding = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_lanvelor_jni_VideoApi_quit(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
    g_logged_in = 0;
    g_initialised = 0;
    g_binding = 1;
    g_url[0] = '\0';
    g_key[0] = '\0';
    return 0;
}
