/*
 * Stand-in for the library's native certificate module (libcfcertmanager.so), which the project
 * does not hold. It gives CFCertManager's native methods their work with OpenSSL's libcrypto.
 * Certificates are DER (a file path or BASE64 text); keys are encrypted PKCS#8 (EncryptedPrivateKeyInfo).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <openssl/bio.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/provider.h>
#include <openssl/x509v3.h>

/* Reads a whole file, or decodes BASE64 text; the caller frees the result. */
static unsigned char *load(const char *data, int base64, long *len) {
    unsigned char *buf = NULL;
    if (base64) {
        int out = 0, last = 0;
        EVP_ENCODE_CTX *ctx = EVP_ENCODE_CTX_new();
        buf = OPENSSL_malloc(strlen(data) + 4);
        EVP_DecodeInit(ctx);
        if (EVP_DecodeUpdate(ctx, buf, &out, (const unsigned char *) data, (int) strlen(data)) < 0
                || EVP_DecodeFinal(ctx, buf + out, &last) < 0) {
            OPENSSL_free(buf);
            buf = NULL;
        }
        *len = out + last;
        EVP_ENCODE_CTX_free(ctx);
    } else {
        FILE *f = fopen(data, "rb");
        if (f == NULL)
            return NULL;
        fseek(f, 0, SEEK_END);
        *len = ftell(f);
        rewind(f);
        buf = OPENSSL_malloc(*len + 1);
        if (fread(buf, 1, *len, f) != (size_t) *len) {
            OPENSSL_free(buf);
            buf = NULL;
        }
        fclose(f);
    }
    return buf;
}

static int save(const char *path, const unsigned char *data, long len) {
    FILE *f = fopen(path, "wb");
    if (f == NULL)
        return 0;
    int ok = fwrite(data, 1, len, f) == (size_t) len;
    return fclose(f) == 0 && ok;
}

/* BASE64 text on one line; the caller frees it. */
static char *encode(const unsigned char *data, long len) {
    char *text = OPENSSL_malloc(4 * ((len + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *) text, data, (int) len);
    return text;
}

static X509 *read_cert(JNIEnv *env, jstring certData, jint dataType) {
    const char *data = (*env)->GetStringUTFChars(env, certData, NULL);
    long len = 0;
    unsigned char *buf = load(data, dataType == 1, &len);
    (*env)->ReleaseStringUTFChars(env, certData, data);
    if (buf == NULL)
        return NULL;
    const unsigned char *p = buf;
    X509 *cert = d2i_X509(NULL, &p, len);
    OPENSSL_free(buf);
    return cert;
}

/* Opens a PFX and gives its certificate as DER and its key as PKCS#8 encrypted under keyPassword. */
static int split_pfx(const unsigned char *pfx, long len, const char *password, const char *keyPassword,
                     unsigned char **der, int *derLen, unsigned char **key, long *keyLen) {
    const unsigned char *p = pfx;
    PKCS12 *p12 = d2i_PKCS12(NULL, &p, len);
    EVP_PKEY *pkey = NULL;
    X509 *cert = NULL;
    BIO *out = BIO_new(BIO_s_mem());
    int ok = p12 != NULL && PKCS12_parse(p12, password, &pkey, &cert, NULL) && cert != NULL && pkey != NULL
             && i2d_PKCS8PrivateKey_bio(out, pkey, EVP_aes_256_cbc(), (char *) keyPassword,
                                        (int) strlen(keyPassword), NULL, NULL)
             && (*derLen = i2d_X509(cert, der)) > 0;
    if (ok) {
        char *mem = NULL;
        *keyLen = BIO_get_mem_data(out, &mem);
        *key = OPENSSL_memdup(mem, *keyLen);
    }
    BIO_free(out);
    EVP_PKEY_free(pkey);
    X509_free(cert);
    PKCS12_free(p12);
    return ok;
}

/* Joins a DER certificate and an encrypted PKCS#8 key into a PFX under the same password. */
static int join_pfx(const unsigned char *der, long derLen, const unsigned char *key, long keyLen,
                    const char *password, const char *name, unsigned char **pfx, int *pfxLen) {
    const unsigned char *p = der;
    X509 *cert = d2i_X509(NULL, &p, derLen);
    BIO *in = BIO_new_mem_buf(key, (int) keyLen);
    EVP_PKEY *pkey = d2i_PKCS8PrivateKey_bio(in, NULL, NULL, (void *) password);
    PKCS12 *p12 = cert && pkey ? PKCS12_create(password, name, pkey, cert, NULL, 0, 0, 0, 0, 0) : NULL;
    int ok = p12 != NULL && (*pfxLen = i2d_PKCS12(p12, pfx)) > 0;
    PKCS12_free(p12);
    EVP_PKEY_free(pkey);
    BIO_free(in);
    X509_free(cert);
    return ok;
}

/* One validity bound, as milliseconds since 1970 UTC. */
static jlong cert_time(JNIEnv *env, jstring certData, jint dataType, int notAfter) {
    X509 *cert = read_cert(env, certData, dataType);
    struct tm tm;
    int ok = cert && ASN1_TIME_to_tm(notAfter ? X509_get0_notAfter(cert) : X509_get0_notBefore(cert), &tm);
    X509_free(cert);
    return ok ? (jlong) timegm(&tm) * 1000 : 0;
}

JNIEXPORT void JNICALL Java_io_codef_cfcertmanager_CFCertManager_initialization(JNIEnv *env, jobject self, jobject ctx) {
    /* Older PFX files use ciphers that OpenSSL 3 keeps in its legacy provider. */
    OSSL_PROVIDER_load(NULL, "legacy");
    OSSL_PROVIDER_load(NULL, "default");
}

JNIEXPORT jstring JNICALL Java_io_codef_cfcertmanager_CFCertManager_getCertPolicyId(JNIEnv *env, jobject self,
                                                                                  jstring certData, jint dataType) {
    X509 *cert = read_cert(env, certData, dataType);
    CERTIFICATEPOLICIES *policies = cert ? X509_get_ext_d2i(cert, NID_certificate_policies, NULL, NULL) : NULL;
    char oid[128] = "";
    if (policies != NULL && sk_POLICYINFO_num(policies) > 0)
        OBJ_obj2txt(oid, sizeof(oid), sk_POLICYINFO_value(policies, 0)->policyid, 1);
    CERTIFICATEPOLICIES_free(policies);
    X509_free(cert);
    return oid[0] ? (*env)->NewStringUTF(env, oid) : NULL;
}

JNIEXPORT jlong JNICALL Java_io_codef_cfcertmanager_CFCertManager_getCertNotAfter(JNIEnv *env, jobject self,
                                                                                jstring certData, jint dataType) {
    return cert_time(env, certData, dataType, 1);
}

JNIEXPORT jlong JNICALL Java_io_codef_cfcertmanager_CFCertManager_getCertNotBefore(JNIEnv *env, jobject self,
                                                                                 jstring certData, jint dataType) {
    return cert_time(env, certData, dataType, 0);
}

JNIEXPORT jstring JNICALL Java_io_codef_cfcertmanager_CFCertManager_getCertNameRFC2253(JNIEnv *env, jobject self,
                                                                                     jstring certData, jint dataType) {
    X509 *cert = read_cert(env, certData, dataType);
    if (cert == NULL)
        return NULL;
    BIO *out = BIO_new(BIO_s_mem());
    X509_NAME_print_ex(out, X509_get_subject_name(cert), 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
    BIO_write(out, "", 1);
    char *name = NULL;
    BIO_get_mem_data(out, &name);
    jstring result = (*env)->NewStringUTF(env, name);
    BIO_free(out);
    X509_free(cert);
    return result;
}

JNIEXPORT jstring JNICALL Java_io_codef_cfcertmanager_CFCertManager_der2PfxByBase64(
        JNIEnv *env, jobject self, jstring jCert, jstring jKey, jstring jPassword, jstring jName) {
    const char *certText = (*env)->GetStringUTFChars(env, jCert, NULL);
    const char *keyText = (*env)->GetStringUTFChars(env, jKey, NULL);
    const char *password = (*env)->GetStringUTFChars(env, jPassword, NULL);
    const char *name = (*env)->GetStringUTFChars(env, jName, NULL);
    long derLen = 0, keyLen = 0;
    unsigned char *der = load(certText, 1, &derLen), *key = load(keyText, 1, &keyLen), *pfx = NULL;
    int pfxLen = 0;
    jstring result = NULL;
    if (der && key && join_pfx(der, derLen, key, keyLen, password, name, &pfx, &pfxLen)) {
        char *text = encode(pfx, pfxLen);
        result = (*env)->NewStringUTF(env, text);
        OPENSSL_free(text);
    }
    OPENSSL_free(pfx);
    OPENSSL_free(key);
    OPENSSL_free(der);
    (*env)->ReleaseStringUTFChars(env, jName, name);
    (*env)->ReleaseStringUTFChars(env, jPassword, password);
    (*env)->ReleaseStringUTFChars(env, jKey, keyText);
    (*env)->ReleaseStringUTFChars(env, jCert, certText);
    return result;
}

JNIEXPORT jboolean JNICALL Java_io_codef_cfcertmanager_CFCertManager_der2Pfx(
        JNIEnv *env, jobject self, jstring jCertPath, jstring jKeyPath, jstring jPassword, jstring jName, jstring jPfxPath) {
    const char *certPath = (*env)->GetStringUTFChars(env, jCertPath, NULL);
    const char *keyPath = (*env)->GetStringUTFChars(env, jKeyPath, NULL);
    const char *password = (*env)->GetStringUTFChars(env, jPassword, NULL);
    const char *name = (*env)->GetStringUTFChars(env, jName, NULL);
    const char *pfxPath = (*env)->GetStringUTFChars(env, jPfxPath, NULL);
    long derLen = 0, keyLen = 0;
    unsigned char *der = load(certPath, 0, &derLen), *key = load(keyPath, 0, &keyLen), *pfx = NULL;
    int pfxLen = 0;
    int ok = der && key && join_pfx(der, derLen, key, keyLen, password, name, &pfx, &pfxLen)
             && save(pfxPath, pfx, pfxLen);
    OPENSSL_free(pfx);
    OPENSSL_free(key);
    OPENSSL_free(der);
    (*env)->ReleaseStringUTFChars(env, jPfxPath, pfxPath);
    (*env)->ReleaseStringUTFChars(env, jName, name);
    (*env)->ReleaseStringUTFChars(env, jPassword, password);
    (*env)->ReleaseStringUTFChars(env, jKeyPath, keyPath);
    (*env)->ReleaseStringUTFChars(env, jCertPath, certPath);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_io_codef_cfcertmanager_CFCertManager_pfx2DerByBase64(
        JNIEnv *env, jobject self, jstring jPfx, jstring jPassword, jstring jKeyPassword) {
    const char *pfxText = (*env)->GetStringUTFChars(env, jPfx, NULL);
    const char *password = (*env)->GetStringUTFChars(env, jPassword, NULL);
    const char *keyPassword = (*env)->GetStringUTFChars(env, jKeyPassword, NULL);
    long pfxLen = 0, keyLen = 0;
    unsigned char *pfx = load(pfxText, 1, &pfxLen), *der = NULL, *key = NULL;
    int derLen = 0;
    jstring result = NULL;
    if (pfx && split_pfx(pfx, pfxLen, password, keyPassword, &der, &derLen, &key, &keyLen)) {
        char *derText = encode(der, derLen), *keyText = encode(key, keyLen);
        char *json = OPENSSL_malloc(strlen(derText) + strlen(keyText) + 40);
        sprintf(json, "{\"derBase64\":\"%s\",\"keyBase64\":\"%s\"}", derText, keyText);
        result = (*env)->NewStringUTF(env, json);
        OPENSSL_free(json);
        OPENSSL_free(keyText);
        OPENSSL_free(derText);
    }
    OPENSSL_free(key);
    OPENSSL_free(der);
    OPENSSL_free(pfx);
    (*env)->ReleaseStringUTFChars(env, jKeyPassword, keyPassword);
    (*env)->ReleaseStringUTFChars(env, jPassword, password);
    (*env)->ReleaseStringUTFChars(env, jPfx, pfxText);
    return result;
}

JNIEXPORT jboolean JNICALL Java_io_codef_cfcertmanager_CFCertManager_pfx2Der(
        JNIEnv *env, jobject self, jstring jPfxPath, jstring jPassword, jstring jDerPath, jstring jKeyPath,
        jstring jKeyPassword) {
    const char *pfxPath = (*env)->GetStringUTFChars(env, jPfxPath, NULL);
    const char *password = (*env)->GetStringUTFChars(env, jPassword, NULL);
    const char *derPath = (*env)->GetStringUTFChars(env, jDerPath, NULL);
    const char *keyPath = (*env)->GetStringUTFChars(env, jKeyPath, NULL);
    const char *keyPassword = (*env)->GetStringUTFChars(env, jKeyPassword, NULL);
    long pfxLen = 0, keyLen = 0;
    unsigned char *pfx = load(pfxPath, 0, &pfxLen), *der = NULL, *key = NULL;
    int derLen = 0;
    int ok = pfx && split_pfx(pfx, pfxLen, password, keyPassword, &der, &derLen, &key, &keyLen)
             && save(derPath, der, derLen) && save(keyPath, key, keyLen);
    OPENSSL_free(key);
    OPENSSL_free(der);
    OPENSSL_free(pfx);
    (*env)->ReleaseStringUTFChars(env, jKeyPassword, keyPassword);
    (*env)->ReleaseStringUTFChars(env, jKeyPath, keyPath);
    (*env)->ReleaseStringUTFChars(env, jDerPath, derPath);
    (*env)->ReleaseStringUTFChars(env, jPassword, password);
    (*env)->ReleaseStringUTFChars(env, jPfxPath, pfxPath);
    return ok ? JNI_TRUE : JNI_FALSE;
}
