/*
 * This is a stand-in for the native security library the project's JNI bindings
 * (com.galvitor.security.JNISecurity) load; it implements only the natives the project's code
 * reaches, computing every answer from its input.
 *
 * Keys live in 16 slots by key type (0 = ServerKey, 1 = CldbKey, 2 = ClusterKey); tickets are kept
 * per (key type, cluster); cluster options per (cluster, key). Encryption is AES-256-GCM with the
 * AES key = SHA-256(key bytes) and output = 12-byte IV || ciphertext || 16-byte tag.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

#define FN(name) Java_com_galvitor_security_JNISecurity_##name
#define NSLOTS 16
#define IV_LEN 12
#define TAG_LEN 16

typedef struct option { char *cluster, *key, *value; struct option *next; } option_t;
typedef struct ticket { int type; char *cluster; unsigned char *data; int len; struct ticket *next; } ticket_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static option_t *options;
static ticket_t *tickets;
static unsigned char *slots[NSLOTS];
static int slot_len[NSLOTS];
static int parsing_done;

static void set_err(JNIEnv *env, jobject err, int code)
{
    if (err == NULL) return;
    jclass c = (*env)->GetObjectClass(env, err);
    jmethodID m = (*env)->GetMethodID(env, c, "SetValue", "(I)V");
    if (m != NULL) (*env)->CallVoidMethod(env, err, m, (jint)code);
    (*env)->DeleteLocalRef(env, c);
}

/* Copies a Java byte[] into a malloc'd buffer (never NULL on success, even for length 0). */
static unsigned char *get_bytes(JNIEnv *env, jbyteArray a, int *len)
{
    *len = a ? (*env)->GetArrayLength(env, a) : 0;
    unsigned char *p = malloc(*len > 0 ? *len : 1);
    if (p && *len > 0) (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)p);
    return p;
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *p, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a && len > 0) (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)p);
    return a;
}

static char *get_string(JNIEnv *env, jstring s)
{
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return NULL;
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static int is_b64(char c)
{
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/';
}

/* Decodes base64 (surrounding whitespace trimmed) into a malloc'd buffer; NULL if empty or invalid. */
static unsigned char *b64_decode(const char *in, int n, int *outlen)
{
    while (n > 0 && (in[n - 1] == ' ' || in[n - 1] == '\t' || in[n - 1] == '\r' || in[n - 1] == '\n')) n--;
    while (n > 0 && (in[0] == ' ' || in[0] == '\t' || in[0] == '\r' || in[0] == '\n')) { in++; n--; }
    if (n == 0 || n % 4 != 0) return NULL;
    int pad = 0;
    for (int i = 0; i < n; i++) {
        if (in[i] == '=') {
            if (i < n - 2 || (i == n - 2 && in[n - 1] != '=')) return NULL;
            pad++;
        } else if (!is_b64(in[i])) {
            return NULL;
        }
    }
    unsigned char *out = malloc(n / 4 * 3 + 1);
    if (out == NULL) return NULL;
    int r = EVP_DecodeBlock(out, (const unsigned char *)in, n);
    if (r < 0 || r - pad <= 0) { free(out); return NULL; }
    *outlen = r - pad;
    return out;
}

/* Reads a whole file, NUL-terminated; NULL if it can't be opened or read. */
static char *read_file(const char *name, int *len)
{
    FILE *f = name ? fopen(name, "rb") : NULL;
    if (f == NULL) return NULL;
    size_t cap = 4096, n = 0, r;
    char *buf = malloc(cap);
    while (buf && (r = fread(buf + n, 1, cap - n - 1, f)) > 0) {
        n += r;
        if (cap - n - 1 == 0) {
            char *nb = realloc(buf, cap * 2);
            if (nb == NULL) { free(buf); buf = NULL; break; }
            buf = nb;
            cap *= 2;
        }
    }
    fclose(f);
    if (buf == NULL) return NULL;
    buf[n] = '\0';
    *len = (int)n;
    return buf;
}

/* Stores a copy of data for (type, cluster), replacing an earlier one. Caller holds the lock. */
static void put_ticket(int type, const char *cluster, const unsigned char *data, int len)
{
    ticket_t *t;
    for (t = tickets; t; t = t->next)
        if (t->type == type && strcmp(t->cluster, cluster) == 0) break;
    if (t == NULL) {
        t = calloc(1, sizeof *t);
        t->type = type;
        t->cluster = strdup(cluster);
        t->next = tickets;
        tickets = t;
    }
    free(t->data);
    t->data = malloc(len > 0 ? len : 1);
    memcpy(t->data, data, len);
    t->len = len;
}

static jbyteArray aes_gcm(JNIEnv *env, int enc, const unsigned char *in, int inlen,
                          const unsigned char *key, int keylen, jobject err)
{
    unsigned char k[SHA256_DIGEST_LENGTH];
    if (key == NULL || keylen <= 0) { set_err(env, err, EINVAL); return NULL; }
    if (!enc && inlen < IV_LEN + TAG_LEN) { set_err(env, err, EINVAL); return NULL; }
    SHA256(key, keylen, k);
    int clen = enc ? inlen : inlen - IV_LEN - TAG_LEN;
    unsigned char *out = malloc(enc ? IV_LEN + clen + TAG_LEN : clen + 1);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    jbyteArray res = NULL;
    int n = 0, fin = 0, ok = out != NULL && ctx != NULL;
    if (enc) {
        ok = ok && RAND_bytes(out, IV_LEN) == 1
             && EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL) == 1
             && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, IV_LEN, NULL) == 1
             && EVP_EncryptInit_ex(ctx, NULL, NULL, k, out) == 1
             && EVP_EncryptUpdate(ctx, out + IV_LEN, &n, in, clen) == 1
             && EVP_EncryptFinal_ex(ctx, out + IV_LEN + n, &fin) == 1
             && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, out + IV_LEN + clen) == 1;
        if (ok) res = new_bytes(env, out, IV_LEN + clen + TAG_LEN);
        else set_err(env, err, EIO);
    } else {
        ok = ok && EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL) == 1
             && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, IV_LEN, NULL) == 1
             && EVP_DecryptInit_ex(ctx, NULL, NULL, k, in) == 1
             && EVP_DecryptUpdate(ctx, out, &n, in + IV_LEN, clen) == 1
             && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN,
                                    (void *)(in + IV_LEN + clen)) == 1
             && EVP_DecryptFinal_ex(ctx, out + n, &fin) == 1;
        if (ok) res = new_bytes(env, out, n + fin);
        else set_err(env, err, EBADMSG);
    }
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_cleanse(k, sizeof k);
    free(out);
    return res;
}

JNIEXPORT jint JNICALL FN(SetClusterOption)(JNIEnv *env, jclass cls, jstring jc, jstring jk, jstring jv)
{
    char *c = get_string(env, jc), *k = get_string(env, jk), *v = get_string(env, jv);
    if (c == NULL || k == NULL) { free(c); free(k); free(v); return EINVAL; }
    if (v == NULL) v = strdup("");
    pthread_mutex_lock(&lock);
    option_t *o;
    for (o = options; o; o = o->next)
        if (strcmp(o->cluster, c) == 0 && strcmp(o->key, k) == 0) break;
    if (o) { free(o->value); o->value = v; free(c); free(k); }
    else {
        o = malloc(sizeof *o);
        o->cluster = c; o->key = k; o->value = v; o->next = options;
        options = o;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL FN(SetParsingDone)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    parsing_done = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL FN(IsSecurityEnabled)(JNIEnv *env, jclass cls, jstring jc)
{
    char *c = get_string(env, jc);
    jboolean res = JNI_FALSE;
    if (c == NULL) return res;
    pthread_mutex_lock(&lock);
    for (option_t *o = options; o; o = o->next)
        if (strcmp(o->cluster, c) == 0 && strcmp(o->key, "secure") == 0) {
            res = strcasecmp(o->value, "true") == 0 ? JNI_TRUE : JNI_FALSE;
            break;
        }
    pthread_mutex_unlock(&lock);
    free(c);
    return res;
}

static int store_key(int type, unsigned char *key, int len)
{
    if (type < 0 || type >= NSLOTS || key == NULL || len <= 0) { free(key); return EINVAL; }
    pthread_mutex_lock(&lock);
    free(slots[type]);
    slots[type] = key;
    slot_len[type] = len;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(SetKeyFileInternal)(JNIEnv *env, jclass cls, jint type, jstring jf)
{
    if (type < 0 || type >= NSLOTS) return EINVAL;
    char *f = get_string(env, jf);
    int n = 0, klen = 0;
    char *text = read_file(f, &n);
    free(f);
    if (text == NULL) return ENOENT;
    unsigned char *key = b64_decode(text, n, &klen);
    free(text);
    return key ? store_key(type, key, klen) : EINVAL;
}

JNIEXPORT jbyteArray JNICALL FN(GetKeyInternal)(JNIEnv *env, jclass cls, jint type, jobject err)
{
    if (type < 0 || type >= NSLOTS) { set_err(env, err, EINVAL); return NULL; }
    jbyteArray res = NULL;
    pthread_mutex_lock(&lock);
    if (slots[type]) res = new_bytes(env, slots[type], slot_len[type]);
    pthread_mutex_unlock(&lock);
    if (res == NULL) set_err(env, err, ENOENT);
    return res;
}

JNIEXPORT jint JNICALL FN(SetKeyInternal)(JNIEnv *env, jclass cls, jint type, jbyteArray jkey)
{
    int len = 0;
    if (jkey == NULL) return EINVAL;
    unsigned char *key = get_bytes(env, jkey, &len);
    return store_key(type, key, len);
}

static jbyteArray crypt_call(JNIEnv *env, int enc, jbyteArray jd, jbyteArray jk, jobject err)
{
    int dlen = 0, klen = 0;
    if (jd == NULL) { set_err(env, err, EINVAL); return NULL; }
    unsigned char *d = get_bytes(env, jd, &dlen), *k = jk ? get_bytes(env, jk, &klen) : NULL;
    jbyteArray res = aes_gcm(env, enc, d, dlen, k, klen, err);
    free(d);
    free(k);
    return res;
}

JNIEXPORT jbyteArray JNICALL FN(Encrypt)(JNIEnv *env, jclass cls, jbyteArray jd, jbyteArray jk, jobject err)
{
    return crypt_call(env, 1, jd, jk, err);
}

JNIEXPORT jbyteArray JNICALL FN(Decrypt)(JNIEnv *env, jclass cls, jbyteArray jd, jbyteArray jk, jobject err)
{
    return crypt_call(env, 0, jd, jk, err);
}

JNIEXPORT jbyteArray JNICALL FN(DecryptTicketInternal)(JNIEnv *env, jclass cls, jbyteArray jt, jobject err)
{
    int tlen, klen = 0;
    unsigned char *k = NULL;
    pthread_mutex_lock(&lock);
    if (slots[0]) {
        klen = slot_len[0];
        k = malloc(klen);
        if (k) memcpy(k, slots[0], klen);
    }
    pthread_mutex_unlock(&lock);
    if (k == NULL) { set_err(env, err, ENOKEY); return NULL; }
    if (jt == NULL) { free(k); set_err(env, err, EINVAL); return NULL; }
    unsigned char *t = get_bytes(env, jt, &tlen);
    jbyteArray res = aes_gcm(env, 0, t, tlen, k, klen, err);
    OPENSSL_cleanse(k, klen);
    free(k);
    free(t);
    return res;
}

JNIEXPORT jint JNICALL FN(SetTicketAndKeyFileInternal)(JNIEnv *env, jclass cls, jstring jf)
{
    char *f = get_string(env, jf);
    int n = 0, rc = 0;
    char *text = read_file(f, &n), *save = NULL;
    free(f);
    if (text == NULL) return ENOENT;
    for (char *line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *name, *b64, *extra, *s2 = NULL;
        while (*line == ' ' || *line == '\t' || *line == '\r') line++;
        if (*line == '\0' || *line == '#') continue;
        name = strtok_r(line, " \t\r", &s2);
        b64 = strtok_r(NULL, " \t\r", &s2);
        extra = strtok_r(NULL, " \t\r", &s2);
        int dlen = 0;
        unsigned char *d = (name && b64 && !extra) ? b64_decode(b64, (int)strlen(b64), &dlen) : NULL;
        if (d == NULL) { rc = EINVAL; continue; }
        pthread_mutex_lock(&lock);
        put_ticket(0, name, d, dlen);
        pthread_mutex_unlock(&lock);
        free(d);
    }
    free(text);
    return rc;
}

JNIEXPORT jbyteArray JNICALL FN(GetTicketAndKeyForClusterInternal)(JNIEnv *env, jclass cls, jint type,
                                                                  jstring jc, jobject err)
{
    char *c = get_string(env, jc);
    jbyteArray res = NULL;
    if (c != NULL) {
        pthread_mutex_lock(&lock);
        for (ticket_t *t = tickets; t; t = t->next)
            if (t->type == type && strcmp(t->cluster, c) == 0) { res = new_bytes(env, t->data, t->len); break; }
        pthread_mutex_unlock(&lock);
        free(c);
    }
    if (res == NULL) set_err(env, err, ENOENT);
    return res;
}

JNIEXPORT jint JNICALL FN(SetTicketAndKeyInternal)(JNIEnv *env, jclass cls, jint type, jstring jc, jbyteArray jt)
{
    int len;
    char *c = get_string(env, jc);
    if (c == NULL || jt == NULL) { free(c); return EINVAL; }
    unsigned char *t = get_bytes(env, jt, &len);
    pthread_mutex_lock(&lock);
    put_ticket(type, c, t, len);
    pthread_mutex_unlock(&lock);
    free(t);
    free(c);
    return 0;
}

JNIEXPORT jbyteArray JNICALL FN(DecodeDataFromKeyFile)(JNIEnv *env, jclass cls, jbyteArray jd, jobject err)
{
    int n, dlen = 0;
    if (jd == NULL) { set_err(env, err, EINVAL); return NULL; }
    unsigned char *in = get_bytes(env, jd, &n);
    unsigned char *d = b64_decode((const char *)in, n, &dlen);
    free(in);
    if (d == NULL) { set_err(env, err, EINVAL); return NULL; }
    jbyteArray res = new_bytes(env, d, dlen);
    free(d);
    return res;
}

JNIEXPORT jstring JNICALL FN(GetUserTicketAndKeyFileLocation)(JNIEnv *env, jclass cls)
{
    const char *loc = getenv("TICKETFILE_LOCATION");
    char buf[64];
    if (loc == NULL || *loc == '\0') {
        snprintf(buf, sizeof buf, "/tmp/ticket_%u", (unsigned)getuid());
        loc = buf;
    }
    return (*env)->NewStringUTF(env, loc);
}

JNIEXPORT jboolean JNICALL FN(IsHSMFeatureEnabled)(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}
