/*
 * A stand-in for the Windows SSPI bridge that the driver loads for NTLM (type 2) authentication.
 * It implements the natives of com.alnoro.oracleutil.UtilSecurityContext in plain C, with the
 * stand-in's own token rule (not real NTLM), shared with the stand-in server:
 *   negotiate:    "NTLMSSP\0", type 1 (4 bytes LE)
 *   challenge:    "NTLMSSP\0", type 2, 8 challenge bytes             (from the server)
 *   authenticate: "NTLMSSP\0", type 3, 8 response bytes, user name (UTF-8, to the end)
 * The response is the 64-bit FNV-1a hash of (challenge || user name), big-endian.
 * The user is the one given, or the process's user when none is given.
 */
#include <jni.h>
#include <pwd.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct { char user[256]; } context;

static const char SIGNATURE[8] = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};

static void header(unsigned char *b, int type)
{
    memcpy(b, SIGNATURE, 8);
    b[8] = (unsigned char) type;
    b[9] = b[10] = b[11] = 0;
}

static jbyteArray array(JNIEnv *env, const unsigned char *b, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) b);
    return a;
}

JNIEXPORT jlong JNICALL Java_com_alnoro_oracleutil_UtilSecurityContext_nativeCreate(JNIEnv *env, jobject self,
        jstring user, jint type)
{
    context *c;
    const char *name = NULL;
    if (type != 2)
        return 0;
    c = calloc(1, sizeof(context));
    if (c == NULL)
        return 0;
    if (user != NULL) {
        const char *u = (*env)->GetStringUTFChars(env, user, NULL);
        if (u != NULL && u[0] != 0)
            strncpy(c->user, u, sizeof(c->user) - 1);
        if (u != NULL)
            (*env)->ReleaseStringUTFChars(env, user, u);
    }
    if (c->user[0] == 0) {
        struct passwd *pw = getpwuid(geteuid());
        name = pw != NULL ? pw->pw_name : getlogin();
        if (name == NULL) {
            free(c);
            return 0;
        }
        strncpy(c->user, name, sizeof(c->user) - 1);
    }
    return (jlong) (intptr_t) c;
}

JNIEXPORT jbyteArray JNICALL Java_com_alnoro_oracleutil_UtilSecurityContext_nativeToken(JNIEnv *env, jobject self,
        jlong handle, jbyteArray serverToken, jint flags)
{
    context *c = (context *) (intptr_t) handle;
    unsigned char b[20 + sizeof(c->user)];
    unsigned char challenge[8];
    uint64_t h = 14695981039346656037ULL;
    size_t n = strlen(c->user), i;

    if (serverToken == NULL) {
        header(b, 1);
        return array(env, b, 12);
    }
    if ((*env)->GetArrayLength(env, serverToken) < 20)
        return NULL;
    (*env)->GetByteArrayRegion(env, serverToken, 0, 12, (jbyte *) b);
    if (memcmp(b, SIGNATURE, 8) != 0 || b[8] != 2)
        return NULL;
    (*env)->GetByteArrayRegion(env, serverToken, 12, 8, (jbyte *) challenge);
    for (i = 0; i < 8; i++)
        h = (h ^ challenge[i]) * 1099511628211ULL;
    for (i = 0; i < n; i++)
        h = (h ^ (unsigned char) c->user[i]) * 1099511628211ULL;
    header(b, 3);
    for (i = 0; i < 8; i++)
        b[12 + i] = (unsigned char) (h >> (56 - 8 * i));
    memcpy(b + 20, c->user, n);
    return array(env, b, (int) (20 + n));
}

JNIEXPORT void JNICALL Java_com_alnoro_oracleutil_UtilSecurityContext_nativeFree(JNIEnv *env, jobject self, jlong handle)
{
    free((void *) (intptr_t) handle);
}
