/*
 * Stand-in for the app's native library behind ServerSelector, because the real
 * library can't be had here. Each serverNNN() returns one entry of the comma-separated
 * list in the system property "ad_blocker.servers" (or, when unset, the environment
 * variable AD_BLOCKER_SERVERS), e.g. "127.0.0.2,127.0.0.3"; "" when there is no such entry.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jstring server_at(JNIEnv *env, int index)
{
    char buf[1024] = "";
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "ad_blocker.servers");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);

    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        strncpy(buf, chars, sizeof(buf) - 1);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    } else {
        const char *chars = getenv("AD_BLOCKER_SERVERS");
        if (chars != NULL)
            strncpy(buf, chars, sizeof(buf) - 1);
    }

    /* Find the index-th comma-separated entry. */
    char *start = buf;
    for (int i = 0; i < index; i++) {
        char *comma = strchr(start, ',');
        if (comma == NULL)
            return (*env)->NewStringUTF(env, "");
        start = comma + 1;
    }
    char *end = strchr(start, ',');
    if (end != NULL)
        *end = '\0';
    return (*env)->NewStringUTF(env, start);
}

#define SERVER(name, index) \
    JNIEXPORT jstring JNICALL Java_jp_gartenia_android_ad_1blocker_ServerSelector_##name( \
            JNIEnv *env, jobject thiz) { (void) thiz; return server_at(env, index); }

SERVER(server001, 0)
SERVER(server002, 1)
SERVER(server003, 2)
SERVER(server004, 3)
SERVER(server005, 4)
SERVER(server006, 5)
SERVER(server007, 6)
SERVER(server008, 7)
SERVER(server009, 8)
SERVER(server0010, 9)
SERVER(server0011, 10)
SERVER(server0012, 11)
SERVER(server0021, 12)
SERVER(server0022, 13)
SERVER(server0023, 14)
SERVER(server0024, 15)
SERVER(server0025, 16)
SERVER(server0026, 17)
