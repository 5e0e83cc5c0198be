/*
 * Stand-in, for the tests and the start command, of the app's native muxer libNativeFFmpeg.so,
 * the JNI side of com.jalvebex.paiku.ffmpeg.PaikuFFmpeg (the FFmpeg libraries it needs are
 * stood in for by empty libraries built from empty.c). It encodes nothing: it writes what it is
 * given into the output file, so the file grows with the recording, as records of its own
 * format: the header "PAIKUREC" + width, height, profile (int32 BE), then per frame or audio
 * chunk: type ('V' video, 'A' audio), pts in ms (int64 BE), rotation (int32 BE, 0 for audio),
 * length (int32 BE) and the bytes. A mux thread writes the queued records; endRecording lets it
 * drain the queue on its own, reporting setNativeProcessPercent and then setMuxAccomplished(true).
 * Backward segments are written in reverse at inverseSegmentFinished. addNarrationAudio writes
 * the video records of its input and the narration (raw s16le mono 44.1 kHz) as the audio.
 * One recording at a time, as the app records.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define AUDIO_SAMPLES 1024
#define SAMPLE_RATE 44100

typedef struct Rec {
	char type;
	int64_t pts;
	int32_t rotation;
	int32_t len;
	unsigned char *data;
	struct Rec *next;
} Rec;

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static pthread_t muxThread;
static int threadStarted, suspended, ending, abandoned;
static FILE *out;
static jobject listener;
static Rec *head, *tail, *backward;
static int queued, backwardCount;
static int64_t *backwardPts;
static int64_t audioSamples;

static void put32(FILE *f, int32_t v)
{
	unsigned char b[4] = { (unsigned char) (v >> 24), (unsigned char) (v >> 16), (unsigned char) (v >> 8), (unsigned char) v };
	fwrite(b, 1, 4, f);
}

static void put64(FILE *f, int64_t v)
{
	put32(f, (int32_t) (v >> 32));
	put32(f, (int32_t) v);
}

static int32_t get32(const unsigned char *b)
{
	return (int32_t) (((uint32_t) b[0] << 24) | ((uint32_t) b[1] << 16) | ((uint32_t) b[2] << 8) | b[3]);
}

static void writeRec(FILE *f, char type, int64_t pts, int32_t rotation, const unsigned char *data, int32_t len)
{
	fputc(type, f);
	put64(f, pts);
	put32(f, rotation);
	put32(f, len);
	fwrite(data, 1, len, f);
}

static void callInt(JNIEnv *env, jobject obj, const char *name, const char *sig, jint v)
{
	jclass c = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, c, name, sig);
	if (m != NULL) {
		(*env)->CallVoidMethod(env, obj, m, v);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, c);
}

static void freeList(Rec *r)
{
	while (r != NULL) {
		Rec *n = r->next;
		free(r->data);
		free(r);
		r = n;
	}
}

static void enqueue(Rec *r)
{
	r->next = NULL;
	if (tail != NULL) {
		tail->next = r;
	} else {
		head = r;
	}
	tail = r;
	queued++;
	pthread_cond_signal(&cond);
}

static Rec *newRec(JNIEnv *env, char type, int64_t pts, int32_t rotation, jbyteArray a)
{
	Rec *r = calloc(1, sizeof(Rec));
	r->type = type;
	r->pts = pts;
	r->rotation = rotation;
	r->len = (*env)->GetArrayLength(env, a);
	r->data = malloc(r->len > 0 ? r->len : 1);
	(*env)->GetByteArrayRegion(env, a, 0, r->len, (jbyte *) r->data);
	return r;
}

/* Writes the queue as it fills; once ending, drains it, closes the file and tells the app. */
static void *muxLoop(void *arg)
{
	int total = 0, written = 0, percent = -1;
	JNIEnv *env = NULL;
	(void) arg;
	pthread_mutex_lock(&lock);
	for (;;) {
		while (!abandoned && !(ending && head == NULL) && (head == NULL || (suspended && !ending))) {
			pthread_cond_wait(&cond, &lock);
		}
		if (abandoned || (ending && head == NULL)) {
			break;
		}
		Rec *r = head;
		head = r->next;
		if (head == NULL) {
			tail = NULL;
		}
		queued--;
		if (ending && total == 0) {
			total = queued + 1;
		}
		pthread_mutex_unlock(&lock);
		writeRec(out, r->type, r->pts, r->rotation, r->data, r->len);
		fflush(out);
		free(r->data);
		free(r);
		pthread_mutex_lock(&lock);
		if (ending) {
			if (env == NULL) {
				(*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
			}
			int p = ++written * 100 / (total > 0 ? total : 1);
			if (p != percent && p < 100) {
				percent = p;
				pthread_mutex_unlock(&lock);
				callInt(env, listener, "setNativeProcessPercent", "(I)V", p);
				pthread_mutex_lock(&lock);
			}
		}
	}
	int done = ending && !abandoned;
	pthread_mutex_unlock(&lock);
	fclose(out);
	out = NULL;
	if (done) {
		if (env == NULL) {
			(*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
		}
		callInt(env, listener, "setNativeProcessPercent", "(I)V", 100);
		callInt(env, listener, "setMuxAccomplished", "(Z)V", JNI_TRUE);
	}
	if (env != NULL) {
		(*vm)->DetachCurrentThread(vm);
	}
	return NULL;
}

/* Stops a recording that was neither ended nor abandoned, waits for the mux thread, frees all. */
static void joinPrevious(JNIEnv *env)
{
	if (threadStarted) {
		pthread_mutex_lock(&lock);
		abandoned |= !ending;
		pthread_cond_signal(&cond);
		pthread_mutex_unlock(&lock);
		pthread_join(muxThread, NULL);
		threadStarted = 0;
	}
	freeList(head);
	freeList(backward);
	head = tail = backward = NULL;
	queued = backwardCount = 0;
	free(backwardPts);
	backwardPts = NULL;
	if (listener != NULL) {
		(*env)->DeleteGlobalRef(env, listener);
		listener = NULL;
	}
}

JNIEXPORT jint JNICALL Java_com_jalvebex_paiku_ffmpeg_PaikuFFmpeg_startRecording(JNIEnv *env, jobject thiz,
		jstring path, jint width, jint height, jint profile)
{
	joinPrevious(env);
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	out = fopen(p, "wb");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (out == NULL) {
		return -1;
	}
	fwrite("PAIKUREC", 1, 8, out);
	put32(out, width);
	put32(out, height);
	put32(out, profile);
	fflush(out);
	(*env)->GetJavaVM(env, &vm);
	listener = (*env)->NewGlobalRef(env, thiz);
	suspended = ending = abandoned = 0;
	audioSamples = 0;
	threadStarted = pthread_create(&muxThread, NULL, muxLoop, NULL) == 0;
	return threadStarted ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_jalvebex_paiku_ffmpeg_PaikuFFmpeg_offerRawFrame(JNIEnv *env, jobject thiz,
		jbyteArray frame, jlong ptsMs, jint rotation, jboolean isBackward)
{
	(void) thiz;
	Rec *r = newRec(env, 'V', ptsMs, rotation, frame);
	pthread_mutex_lock(&lock);
	if (!threadStarted || ending || abandoned) {
		free(r->data);
		free(r);
	} else if (isBackward) {
		r->next = backward;
		backward = r;
		backwardPts = realloc(backwardPts, sizeof(int64_t) * (backwardCount + 1));
		backwardPts[backwardCount++] = ptsMs;
	} else {
		enqueue(r);
	}
	pthread_mutex_unlock(&lock);
}

/* The frames of the backward segment just ended go out last first, on the segment's times. */
JNIEXPORT void JNICALL Java_com_jalvebex_paiku_ffmpeg_PaikuFFmpeg_inverseSegmentFinished(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	pthread_mutex_lock(&lock);
	for (int i = 0; backward != NULL; i++) {
		Rec *r = backward;
		backward = r->next;
		r->pts = backwardPts[i];
		enqueue(r);
	}
	backwardCount = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_jalvebex_paiku_ffmpeg_PaikuFFmpeg_offerRawAudio(JNIEnv *env, jobject thiz, jbyteArray pcm)
{
	(void) thiz;
	Rec *r = newRec(env, 'A', audioSamples * 1000 / SAMPLE_RATE, 0, pcm);
	pthread_mutex_lock(&lock);
	if (!threadStarted || ending || abandoned) {
		free(r->data);
		free(r);
	} else {
		audioSamples += r->len / 2;
		enqueue(r);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_jalvebex_paiku_ffmpeg_PaikuFFmpeg_getAudioSrcSamplesNum(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	return AUDIO_SAMPLES;
}

static void setSuspended(int s)
{
	pthread_mutex_lock(&lock);
	suspended = s;
	pthread_cond_signal(&cond);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_jalvebex_paiku_ffmpeg_PaikuFFmpeg_suspendMuxThread(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	setSuspended(1);
}

JNIEXPORT void JNICALL Java_com_jalvebex_paiku_ffmpeg_PaikuFFmpeg_resumeMuxThread(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	setSuspended(0);
}

/* Returns at once; the mux thread finishes the file and calls back. */
JNIEXPORT jint JNICALL Java_com_jalvebex_paiku_ffmpeg_PaikuFFmpeg_endRecording(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	pthread_mutex_lock(&lock);
	int started = threadStarted;
	ending = 1;
	pthread_cond_signal(&cond);
	pthread_mutex_unlock(&lock);
	return started ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_jalvebex_paiku_ffmpeg_PaikuFFmpeg_abandonRecording(JNIEnv *env, jobject thiz)
{
	(void) thiz;
	pthread_mutex_lock(&lock);
	abandoned = 1;
	pthread_cond_signal(&cond);
	pthread_mutex_unlock(&lock);
	joinPrevious(env);
	return 0;
}

JNIEXPORT void JNICALL Java_com_jalvebex_paiku_ffmpeg_PaikuFFmpeg_addNarrationAudio(JNIEnv *env, jobject thiz,
		jstring videoPath, jstring narrationPath, jstring outputPath)
{
	const char *v = (*env)->GetStringUTFChars(env, videoPath, NULL);
	const char *n = (*env)->GetStringUTFChars(env, narrationPath, NULL);
	const char *o = (*env)->GetStringUTFChars(env, outputPath, NULL);
	FILE *in = fopen(v, "rb");
	FILE *narration = fopen(n, "rb");
	FILE *dst = fopen(o, "wb");
	unsigned char hdr[20], rec[17];
	long total = 1, done = 0;
	int percent = -1, ok = in != NULL && dst != NULL && fread(hdr, 1, 20, in) == 20 && memcmp(hdr, "PAIKUREC", 8) == 0;
	if (ok) {
		fseek(in, 0, SEEK_END);
		total += ftell(in);
		if (narration != NULL) {
			fseek(narration, 0, SEEK_END);
			total += ftell(narration);
			fseek(narration, 0, SEEK_SET);
		}
		fseek(in, 20, SEEK_SET);
		fwrite(hdr, 1, 20, dst);
		done = 20;
		while (ok && fread(rec, 1, 17, in) == 17) {
			int32_t len = get32(rec + 13);
			unsigned char *data = malloc(len > 0 ? len : 1);
			ok = len >= 0 && (int32_t) fread(data, 1, len, in) == len;
			if (ok && rec[0] == 'V') {
				fwrite(rec, 1, 17, dst);
				fwrite(data, 1, len, dst);
			}
			free(data);
			done += 17 + len;
			if (done * 100 / total != percent) {
				percent = done * 100 / total;
				callInt(env, thiz, "setNativeProcessPercent", "(I)V", percent);
			}
		}
		unsigned char chunk[AUDIO_SAMPLES * 2];
		int64_t samples = 0;
		size_t got;
		while (narration != NULL && (got = fread(chunk, 1, sizeof(chunk), narration)) > 0) {
			writeRec(dst, 'A', samples * 1000 / SAMPLE_RATE, 0, chunk, (int32_t) got);
			samples += got / 2;
			done += got;
			if (done * 100 / total != percent) {
				percent = done * 100 / total;
				callInt(env, thiz, "setNativeProcessPercent", "(I)V", percent);
			}
		}
	}
	if (in != NULL) {
		fclose(in);
	}
	if (narration != NULL) {
		fclose(narration);
	}
	if (dst != NULL) {
		fclose(dst);
	}
	(*env)->ReleaseStringUTFChars(env, videoPath, v);
	(*env)->ReleaseStringUTFChars(env, narrationPath, n);
	(*env)->ReleaseStringUTFChars(env, outputPath, o);
	if (ok) {
		callInt(env, thiz, "setNativeProcessPercent", "(I)V", 100);
		callInt(env, thiz, "setMuxAccomplished", "(Z)V", JNI_TRUE);
	}
}
