/*
 * Native side of PlanetArcadeSDKUtil. The key buffer (shnd) derives two 256-entry schedules: a
 * substitution table for encryption (ghnd) and its inverse for decryption (phnd). Each byte is
 * mixed with its position and the previous encrypted byte before substitution, so equal plain
 * bytes do not encrypt alike.
 */
#include <jni.h>
#include <stdlib.h>

#define SDKUTIL_BASE 1
#define KEY_LEN 32
#define TABLE_LEN 256

#define FN(name) Java_jp_co_jalnedor_planetarcade_sdk_PlanetArcadeSDKUtil_##name

JNIEXPORT jint JNICALL FN(ncfgb)(JNIEnv *env, jobject self) {
	return SDKUTIL_BASE;
}

JNIEXPORT jint JNICALL FN(ncfgs)(JNIEnv *env, jobject self) {
	return KEY_LEN;
}

JNIEXPORT jint JNICALL FN(ncfgg)(JNIEnv *env, jobject self) {
	return TABLE_LEN;
}

JNIEXPORT jint JNICALL FN(ncfgp)(JNIEnv *env, jobject self) {
	return TABLE_LEN;
}

JNIEXPORT jboolean JNICALL FN(ihnd)(JNIEnv *env, jobject self,
		jbyteArray sKey, jint sKeyLen, jbyteArray gKey, jint gKeyLen,
		jbyteArray pKey, jint pKeyLen) {
	unsigned char key[KEY_LEN], g[TABLE_LEN], p[TABLE_LEN], t;
	int i, j = 0;
	if (sKeyLen <= 0 || sKeyLen > KEY_LEN) {
		return JNI_FALSE;
	}
	(*env)->GetByteArrayRegion(env, sKey, 0, sKeyLen, (jbyte *) key);
	if ((*env)->ExceptionCheck(env)) {
		return JNI_FALSE;
	}
	/* Key-driven shuffle of the identity permutation. */
	for (i = 0; i < TABLE_LEN; i++) {
		g[i] = (unsigned char) i;
	}
	for (i = 0; i < TABLE_LEN; i++) {
		j = (j + g[i] + key[i % sKeyLen]) & 0xff;
		t = g[i];
		g[i] = g[j];
		g[j] = t;
	}
	for (i = 0; i < TABLE_LEN; i++) {
		p[g[i]] = (unsigned char) i;
	}
	(*env)->SetByteArrayRegion(env, gKey, 0, TABLE_LEN, (jbyte *) g);
	(*env)->SetByteArrayRegion(env, pKey, 0, TABLE_LEN, (jbyte *) p);
	return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

/* Copies dataLen bytes and the table in; NULL with Java's exception pending if either is short. */
static unsigned char *load(JNIEnv *env, jbyteArray data, jint dataLen,
		jbyteArray table, unsigned char *tab) {
	unsigned char *buf;
	(*env)->GetByteArrayRegion(env, table, 0, TABLE_LEN, (jbyte *) tab);
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	buf = malloc(dataLen > 0 ? dataLen : 1);
	if (buf == NULL) {
		return NULL;
	}
	(*env)->GetByteArrayRegion(env, data, 0, dataLen, (jbyte *) buf);
	if ((*env)->ExceptionCheck(env)) {
		free(buf);
		return NULL;
	}
	return buf;
}

JNIEXPORT void JNICALL FN(nget)(JNIEnv *env, jobject self,
		jbyteArray data, jint dataLen, jbyteArray getKey, jint getKeyLen) {
	unsigned char tab[TABLE_LEN], prev = 0;
	unsigned char *buf = load(env, data, dataLen, getKey, tab);
	int i;
	if (buf == NULL) {
		return;
	}
	for (i = 0; i < dataLen; i++) {
		buf[i] = tab[(buf[i] + prev + i) & 0xff];
		prev = buf[i];
	}
	(*env)->SetByteArrayRegion(env, data, 0, dataLen, (jbyte *) buf);
	free(buf);
}

JNIEXPORT void JNICALL FN(npost)(JNIEnv *env, jobject self,
		jbyteArray data, jint dataLen, jbyteArray postKey, jint postKeyLen) {
	unsigned char tab[TABLE_LEN], prev = 0, c;
	unsigned char *buf = load(env, data, dataLen, postKey, tab);
	int i;
	if (buf == NULL) {
		return;
	}
	for (i = 0; i < dataLen; i++) {
		c = buf[i];
		buf[i] = (unsigned char) (tab[c] - prev - i);
		prev = c;
	}
	(*env)->SetByteArrayRegion(env, data, 0, dataLen, (jbyte *) buf);
	free(buf);
}
