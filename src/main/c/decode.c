/*
 * The native library "decode" of RawAudioPlayBackService: it opens one media file at a time
 * through FFmpeg's libraries and hands its samples out as interleaved 16-bit little-endian PCM.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswresample/swresample.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define JNI(name) Java_com_pelravia_rawplay_RawAudioPlayBackService_##name

/* seekTo comes from the main thread while decodeGetPCM runs on the service's worker. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AVFormatContext *fmt;
static AVCodecContext *dec;
static SwrContext *swr;
static AVPacket *pkt;
static AVFrame *frm;
static int stream, rate, channels, bits, ended;
static int64_t frame;
/* Decoded PCM not yet handed out. */
static uint8_t *buf;
static int buf_len, buf_size;

static void close_file(void)
{
	avformat_close_input(&fmt);
	avcodec_free_context(&dec);
	swr_free(&swr);
	av_packet_free(&pkt);
	av_frame_free(&frm);
	buf_len = 0;
}

/* Converts frm (or, when NULL, what the resampler still holds) onto the end of buf. */
static void convert(AVFrame *in)
{
	if (!swr) {
		AVChannelLayout out;
		av_channel_layout_default(&out, channels);
		swr_alloc_set_opts2(&swr, &out, AV_SAMPLE_FMT_S16, rate,
				&in->ch_layout, in->format, in->sample_rate, 0, NULL);
		if (swr_init(swr) < 0)
			swr_free(&swr);
	}
	if (!swr)
		return;
	int max = swr_get_out_samples(swr, in ? in->nb_samples : 0);
	if (buf_len + max * channels * 2 > buf_size) {
		buf_size = buf_len + max * channels * 2;
		buf = realloc(buf, buf_size);
	}
	uint8_t *out = buf + buf_len;
	int n = swr_convert(swr, &out, max, in ? (const uint8_t **)in->extended_data : NULL, in ? in->nb_samples : 0);
	if (n > 0)
		buf_len += n * channels * 2;
}

/* Decodes the next frame into buf; 0, or -1 at the end. */
static int decode_more(void)
{
	while (!ended) {
		int r = avcodec_receive_frame(dec, frm);
		if (r == 0) {
			convert(frm);
			av_frame_unref(frm);
			return 0;
		}
		if (r != AVERROR(EAGAIN)) {
			ended = 1;
			if (swr)
				convert(NULL);
			return 0;
		}
		if (av_read_frame(fmt, pkt) < 0) {
			avcodec_send_packet(dec, NULL);
			continue;
		}
		if (pkt->stream_index == stream)
			avcodec_send_packet(dec, pkt);
		av_packet_unref(pkt);
	}
	return -1;
}

JNIEXPORT void JNICALL JNI(decodeClose)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	close_file();
	pthread_mutex_unlock(&lock);
}

/* The length in ms, or -1 when the file can't be decoded. */
JNIEXPORT jint JNICALL JNI(decodeMedia)(JNIEnv *env, jobject self, jstring path, jboolean localDecode)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	const AVCodec *codec = NULL;
	jint ms = -1;
	pthread_mutex_lock(&lock);
	close_file();
	frame = 0;
	ended = 0;
	if (avformat_open_input(&fmt, name, NULL, NULL) == 0 && avformat_find_stream_info(fmt, NULL) >= 0
			&& (stream = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) >= 0) {
		AVCodecParameters *par = fmt->streams[stream]->codecpar;
		dec = avcodec_alloc_context3(codec);
		rate = par->sample_rate;
		channels = par->ch_layout.nb_channels;
		bits = par->bits_per_raw_sample > 0 ? par->bits_per_raw_sample
				: par->bits_per_coded_sample > 0 ? par->bits_per_coded_sample : 16;
		if (avcodec_parameters_to_context(dec, par) >= 0 && avcodec_open2(dec, codec, NULL) == 0
				&& rate > 0 && channels > 0 && fmt->duration > 0) {
			pkt = av_packet_alloc();
			frm = av_frame_alloc();
			ms = (jint)(fmt->duration / 1000);
		}
	}
	if (ms < 0)
		close_file();
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, path, name);
	return ms;
}

/* Fills pcm with whole frames; the number of bytes, or -1 at the end. */
JNIEXPORT jint JNICALL JNI(decodeGetPCM)(JNIEnv *env, jobject self, jbyteArray pcm)
{
	jint bytes = -1;
	pthread_mutex_lock(&lock);
	if (fmt) {
		int want = (*env)->GetArrayLength(env, pcm) / (2 * channels) * 2 * channels;
		while (buf_len < want && decode_more() == 0)
			;
		bytes = buf_len < want ? buf_len : want;
		if (bytes > 0) {
			(*env)->SetByteArrayRegion(env, pcm, 0, bytes, (jbyte *)buf);
			memmove(buf, buf + bytes, buf_len - bytes);
			buf_len -= bytes;
			frame += bytes / (2 * channels);
		} else
			bytes = -1;
	}
	pthread_mutex_unlock(&lock);
	return bytes;
}

JNIEXPORT jint JNICALL JNI(getSimpleRate)(JNIEnv *env, jobject self)
{
	return rate;
}

JNIEXPORT jint JNICALL JNI(getChannel)(JNIEnv *env, jobject self)
{
	return channels;
}

/* The source's depth; lossy sources count as 16 bits. */
JNIEXPORT jint JNICALL JNI(getBitPerSample)(JNIEnv *env, jobject self)
{
	return bits;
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
	return rate > 0 ? (jint)(frame * 1000 / rate) : 0;
}

JNIEXPORT void JNICALL JNI(seekTo)(JNIEnv *env, jobject self, jint positionMs)
{
	pthread_mutex_lock(&lock);
	if (fmt && av_seek_frame(fmt, -1, (int64_t)positionMs * 1000, AVSEEK_FLAG_BACKWARD) >= 0) {
		avcodec_flush_buffers(dec);
		swr_free(&swr);
		buf_len = 0;
		ended = 0;
		frame = (int64_t)positionMs * rate / 1000;
	}
	pthread_mutex_unlock(&lock);
}

/* Samples are decoded on demand, so there is no buffer to wait for. */
JNIEXPORT void JNICALL JNI(waitForBufferFull)(JNIEnv *env, jobject self)
{
}
