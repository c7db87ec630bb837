/*
 * The native library "decode" of RawAudioPlayBackService: it opens one media file at a time
 * through libsndfile and hands its samples out as interleaved 16-bit little-endian PCM.
 */
#include <jni.h>
#include <sndfile.h>
#include <stdlib.h>

#define JNI(name) Java_com_pelravia_rawplay_RawAudioPlayBackService_##name

static SNDFILE *file;
static SF_INFO info;
static sf_count_t frame;

static int source_bits(int format)
{
	switch (format & SF_FORMAT_SUBMASK) {
	case SF_FORMAT_PCM_S8:
	case SF_FORMAT_PCM_U8:
		return 8;
	case SF_FORMAT_PCM_24:
		return 24;
	case SF_FORMAT_PCM_32:
	case SF_FORMAT_FLOAT:
		return 32;
	case SF_FORMAT_DOUBLE:
		return 64;
	default:
		return 16;
	}
}

JNIEXPORT void JNICALL JNI(decodeClose)(JNIEnv *env, jobject self)
{
	if (file)
		sf_close(file);
	file = NULL;
}

/* The length in ms, or -1 when the file can't be decoded. */
JNIEXPORT jint JNICALL JNI(decodeMedia)(JNIEnv *env, jobject self, jstring path, jboolean localDecode)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	JNI(decodeClose)(env, self);
	info.format = 0;
	file = sf_open(name, SFM_READ, &info);
	(*env)->ReleaseStringUTFChars(env, path, name);
	frame = 0;
	if (!file || info.samplerate <= 0 || info.channels <= 0) {
		JNI(decodeClose)(env, self);
		return -1;
	}
	return (jint)(info.frames * 1000 / info.samplerate);
}

/* Fills pcm with whole frames; the number of bytes, or -1 at the end. */
JNIEXPORT jint JNICALL JNI(decodeGetPCM)(JNIEnv *env, jobject self, jbyteArray pcm)
{
	jsize size = (*env)->GetArrayLength(env, pcm);
	sf_count_t want = size / (2 * (info.channels > 0 ? info.channels : 1));
	if (!file || want == 0)
		return -1;
	short *samples = malloc(want * info.channels * sizeof(short));
	sf_count_t got = sf_readf_short(file, samples, want);
	if (got <= 0) {
		free(samples);
		return -1;
	}
	frame += got;
	jint bytes = (jint)(got * info.channels * 2);
	jbyte *out = (*env)->GetByteArrayElements(env, pcm, NULL);
	for (jint i = 0; i < bytes / 2; i++) {
		out[2 * i] = (jbyte)(samples[i] & 0xff);
		out[2 * i + 1] = (jbyte)((samples[i] >> 8) & 0xff);
	}
	(*env)->ReleaseByteArrayElements(env, pcm, out, 0);
	free(samples);
	return bytes;
}

JNIEXPORT jint JNICALL JNI(getSimpleRate)(JNIEnv *env, jobject self)
{
	return info.samplerate;
}

JNIEXPORT jint JNICALL JNI(getChannel)(JNIEnv *env, jobject self)
{
	return info.channels;
}

JNIEXPORT jint JNICALL JNI(getBitPerSample)(JNIEnv *env, jobject self)
{
	return source_bits(info.format);
}

/* Samples always leave as 16 bits, whatever the source's depth. */
JNIEXPORT jboolean JNICALL JNI(getForce16Bit)(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

/* PCM goes out raw, never FLAC-encoded. */
JNIEXPORT jboolean JNICALL JNI(getFlacEncSupport)(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL JNI(getPosition)(JNIEnv *env, jobject self)
{
	return info.samplerate > 0 ? (jint)(frame * 1000 / info.samplerate) : 0;
}

JNIEXPORT void JNICALL JNI(seekTo)(JNIEnv *env, jobject self, jint positionMs)
{
	if (!file)
		return;
	sf_count_t to = sf_seek(file, (sf_count_t)positionMs * info.samplerate / 1000, SEEK_SET);
	if (to >= 0)
		frame = to;
}

/* Samples are decoded on demand, so there is no buffer to wait for. */
JNIEXPORT void JNICALL JNI(waitForBufferFull)(JNIEnv *env, jobject self)
{
}
