/*
 * Stand-in for the vendor's face engine libHZFaceCheck.so, which can't be had; not a face engine.
 * It computes its answers from its input as the README says. HZ_Init stands for the licensed
 * start: no key exists, so it always refuses. pom.xml builds it into target/libHZFaceCheck.so.
 */
#include <jni.h>
#include <limits.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_velvilix_checkface_faceCheck_FaceCheck_HZ_1##name
#define FEAT 64
#define MAXE 100

typedef struct { int l, t, r, b; } Box;
typedef struct { jbyteArray a; jbyte *p; int w, h, bpp; } Img;
typedef struct { char *name; unsigned char f[FEAT]; } Entry;

static Entry mem[2][MAXE];
static int used[2], sel, hasLast;
static unsigned char last[FEAT];

static Img image(JNIEnv *env, jbyteArray a, int w, int h) {
    Img m = { a, (*env)->GetByteArrayElements(env, a, NULL), w, h, 1 };
    long len = (*env)->GetArrayLength(env, a), n = (long) w * h;
    if (n <= 0 || len < n) m.w = m.h = 0;
    else if (len / n > 1) m.bpp = (int) (len / n);
    return m;
}

static void release(JNIEnv *env, Img *m) {
    (*env)->ReleaseByteArrayElements(env, m->a, m->p, JNI_ABORT);
}

static int px(Img *m, int x, int y) {
    unsigned char *q = (unsigned char *) m->p + ((long) y * m->w + x) * m->bpp;
    int v = 0;
    for (int i = 0; i < m->bpp && i < 3; i++) if (q[i] > v) v = q[i];
    return v;
}

/* Faces left to right, at most max of them; returns their count. */
static int detect(Img *m, Box *out, int max) {
    int n = 0, in = 0;
    for (int x = 0; x <= m->w && n < max; x++) {
        int t = -1, b = -1;
        for (int y = 0; x < m->w && y < m->h; y++)
            if (px(m, x, y) >= 128) { if (t < 0) t = y; b = y; }
        if (t >= 0 && !in) { out[n] = (Box) { x, t, x, b }; in = 1; }
        else if (t >= 0) {
            if (t < out[n].t) out[n].t = t;
            if (b > out[n].b) out[n].b = b;
        } else if (in) { out[n].r = x; out[n].b++; n++; in = 0; }
    }
    return n;
}

/* The 8x8 mean brightness grid over the box; 0 when the box is empty. */
static int feature(Img *m, Box *bx, unsigned char *f) {
    int bw = bx->r - bx->l, bh = bx->b - bx->t;
    long sum[FEAT] = { 0 }, cnt[FEAT] = { 0 };
    if (bw <= 0 || bh <= 0) return 0;
    for (int y = bx->t < 0 ? 0 : bx->t; y < bx->b && y < m->h; y++)
        for (int x = bx->l < 0 ? 0 : bx->l; x < bx->r && x < m->w; x++) {
            int c = 8 * (8 * (y - bx->t) / bh) + 8 * (x - bx->l) / bw;
            sum[c] += px(m, x, y);
            cnt[c]++;
        }
    for (int c = 0; c < FEAT; c++) f[c] = cnt[c] ? sum[c] / cnt[c] : 0;
    return 1;
}

static float similarity(const unsigned char *a, const unsigned char *b, int n) {
    long d = 0;
    for (int i = 0; i < n; i++) d += abs(a[i] - b[i]);
    return 1 - d / (255.0f * n);
}

/* The name of the selected block's entry most like f, when at least th; else NULL. */
static const char *lookup(const unsigned char *f, int n, float th) {
    const char *best = NULL;
    float top = th;
    for (int i = 0; i < used[sel]; i++) {
        float s = similarity(f, mem[sel][i].f, n < FEAT ? n : FEAT);
        if (s >= top) { top = s; best = mem[sel][i].name; }
    }
    return best;
}

static int find(const char *name) {
    for (int i = 0; i < used[sel]; i++) if (!strcmp(mem[sel][i].name, name)) return i;
    return -1;
}

static int store(JNIEnv *env, jstring jname, const unsigned char *f, int n) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    int i = find(name);
    if (i < 0 && used[sel] < MAXE) { i = used[sel]++; mem[sel][i].name = strdup(name); }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (i < 0) return -1;
    memset(mem[sel][i].f, 0, FEAT);
    memcpy(mem[sel][i].f, f, n < FEAT ? n : FEAT);
    return 0;
}

static void clear(int block) {
    for (int i = 0; i < used[block]; i++) free(mem[block][i].name);
    used[block] = 0;
}

static jobject rcFace(JNIEnv *env, jobject pos) {
    jclass c = (*env)->GetObjectClass(env, pos);
    return (*env)->GetObjectField(env, pos,
            (*env)->GetFieldID(env, c, "rcFace", "Lcom/velvilix/checkface/faceCheck/RECT;"));
}

static void rect(JNIEnv *env, jobject r, Box *bx, int write) {
    jclass c = (*env)->GetObjectClass(env, r);
    const char *names[] = { "left", "top", "right", "bottom" };
    int *v = &bx->l;
    for (int i = 0; i < 4; i++) {
        jfieldID id = (*env)->GetFieldID(env, c, names[i], "I");
        if (write) (*env)->SetIntField(env, r, id, v[i]);
        else v[i] = (*env)->GetIntField(env, r, id);
    }
}

#define RECTS 0
#define POSITIONS 1
#define NAMES 2

/* Detects at most min(max, out's length) faces and writes each one's box into out (RECTs, or the
 * rcFace of THFI_FacePos) or the name that memory gives it at th; returns the count. */
static int scan(JNIEnv *env, jbyteArray img, int w, int h, jobjectArray out, int max, int kind, float th) {
    int len = (*env)->GetArrayLength(env, out), n;
    unsigned char f[FEAT];
    Img m = image(env, img, w, h);
    if (max > len) max = len;
    Box *bx = malloc(sizeof(Box) * (max > 0 ? max : 1));
    n = detect(&m, bx, max);
    for (int i = 0; i < n; i++) {
        if (kind == NAMES) {
            feature(&m, &bx[i], f);
            const char *s = lookup(f, FEAT, th);
            (*env)->SetObjectArrayElement(env, out, i, s ? (*env)->NewStringUTF(env, s) : NULL);
        } else {
            jobject o = (*env)->GetObjectArrayElement(env, out, i);
            rect(env, kind == POSITIONS ? rcFace(env, o) : o, &bx[i], 1);
        }
    }
    release(env, &m);
    free(bx);
    return n;
}

static int first(JNIEnv *env, jbyteArray img, int w, int h, Box *bx) {
    Img m = image(env, img, w, h);
    int n = detect(&m, bx, 1);
    release(env, &m);
    return n;
}

JNIEXPORT jint FN(Init)(JNIEnv *env, jobject self, jstring path, jstring thp, jint w, jint h,
        jstring thdt, jint channel) {
    return -1;
}

JNIEXPORT void FN(Release)(JNIEnv *env, jobject self) {
    clear(0);
    clear(1);
    hasLast = 0;
}

JNIEXPORT jint FN(CheckFace)(JNIEnv *env, jobject self, jshort format, jbyteArray img, jint w,
        jint h, jint maxNum, jobjectArray faceInfo, jint angle, jint mode) {
    return scan(env, img, w, h, faceInfo, maxNum, POSITIONS, 0);
}

JNIEXPORT jint FN(CheckFaceDraw)(JNIEnv *env, jobject self, jshort format, jbyteArray img, jint w,
        jint h, jobjectArray faceInfo, jint maxFaceCount, jint a1, jint a2, jint mode) {
    return scan(env, img, w, h, faceInfo, maxFaceCount, RECTS, 0);
}

JNIEXPORT jint FN(GetFeaturesSize)(JNIEnv *env, jobject self) {
    return FEAT;
}

JNIEXPORT jint FN(GetFeatures)(JNIEnv *env, jobject self, jbyteArray img, jint w, jint h, jint n,
        jobject faceInfo, jbyteArray flag) {
    Box bx;
    unsigned char f[FEAT];
    rect(env, rcFace(env, faceInfo), &bx, 0);
    if ((*env)->GetArrayLength(env, flag) < FEAT) return 0;
    Img m = image(env, img, w, h);
    int ok = feature(&m, &bx, f);
    release(env, &m);
    if (!ok) return 0;
    (*env)->SetByteArrayRegion(env, flag, 0, FEAT, (jbyte *) f);
    memcpy(last, f, FEAT);
    hasLast = 1;
    return 1;
}

JNIEXPORT jfloat FN(FaceCompare)(JNIEnv *env, jobject self, jbyteArray a, jbyteArray b) {
    int la = (*env)->GetArrayLength(env, a), lb = (*env)->GetArrayLength(env, b);
    jbyte *pa = (*env)->GetByteArrayElements(env, a, NULL), *pb = (*env)->GetByteArrayElements(env, b, NULL);
    float s = similarity((unsigned char *) pa, (unsigned char *) pb, la < lb ? la : lb);
    (*env)->ReleaseByteArrayElements(env, a, pa, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, b, pb, JNI_ABORT);
    return s;
}

JNIEXPORT jint JNICALL
Java_com_velvilix_checkface_faceCheck_FaceCheck_HZ_1CheckFaceLive__S_3B_3BIILcom_velvilix_checkface_faceCheck_THFI_1FacePos_2Lcom_velvilix_checkface_faceCheck_THFI_1FacePos_2I_3F(
        JNIEnv *env, jobject self, jshort format, jbyteArray img, jbyteArray ir, jint w, jint h,
        jobject box1, jobject box2, jint width, jfloatArray flag) {
    Box a, b;
    if (!first(env, img, w, h, &a) || !first(env, ir, w, h, &b)) return -1;
    rect(env, rcFace(env, box1), &a, 1);
    rect(env, rcFace(env, box2), &b, 1);
    long iw = (a.r < b.r ? a.r : b.r) - (a.l > b.l ? a.l : b.l);
    long ih = (a.b < b.b ? a.b : b.b) - (a.t > b.t ? a.t : b.t);
    long inter = iw > 0 && ih > 0 ? iw * ih : 0;
    long uni = (long) (a.r - a.l) * (a.b - a.t) + (long) (b.r - b.l) * (b.b - b.t) - inter;
    jfloat iou = (jfloat) inter / uni;
    (*env)->SetFloatArrayRegion(env, flag, 0, 1, &iou);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_velvilix_checkface_faceCheck_FaceCheck_HZ_1CheckFaceLive__S_3BIILcom_velvilix_checkface_faceCheck_THFI_1FacePos_2II_3F(
        JNIEnv *env, jobject self, jshort format, jbyteArray img, jint w, jint h, jobject box1,
        jint width, jint height, jfloatArray distance) {
    Box a;
    if (!first(env, img, w, h, &a)) return -1;
    rect(env, rcFace(env, box1), &a, 1);
    jfloat d = (jfloat) width / (a.r - a.l);
    (*env)->SetFloatArrayRegion(env, distance, 0, 1, &d);
    return 0;
}

JNIEXPORT jint FN(AddToMemory)(JNIEnv *env, jobject self, jbyteArray face, jstring name) {
    int n = (*env)->GetArrayLength(env, face);
    jbyte *p = (*env)->GetByteArrayElements(env, face, NULL);
    int r = store(env, name, (unsigned char *) p, n);
    (*env)->ReleaseByteArrayElements(env, face, p, JNI_ABORT);
    return r;
}

JNIEXPORT jint FN(WriteToMemory)(JNIEnv *env, jobject self, jstring name) {
    return hasLast ? store(env, name, last, FEAT) : -1;
}

JNIEXPORT jint FN(RemoveFromMemory)(JNIEnv *env, jobject self, jstring jname) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    int i = find(name);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (i < 0) return -1;
    free(mem[sel][i].name);
    mem[sel][i] = mem[sel][--used[sel]];
    return 0;
}

JNIEXPORT jstring FN(MakeCompare)(JNIEnv *env, jobject self, jbyteArray face, jfloat threshold) {
    int n = (*env)->GetArrayLength(env, face);
    jbyte *p = (*env)->GetByteArrayElements(env, face, NULL);
    const char *s = lookup((unsigned char *) p, n, threshold);
    (*env)->ReleaseByteArrayElements(env, face, p, JNI_ABORT);
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

JNIEXPORT void FN(ClearMemory)(JNIEnv *env, jobject self) {
    clear(sel);
}

JNIEXPORT jint FN(SelectMemory)(JNIEnv *env, jobject self) {
    sel = !sel;
    return 0;
}

JNIEXPORT jint FN(CheckFeatureLiveAll)(JNIEnv *env, jobject self, jbyteArray img, jint w, jint h,
        jint format, jint mode, jobjectArray names, jfloat threshold, jint width) {
    return scan(env, img, w, h, names, INT_MAX, NAMES, threshold) ? 0 : -1;
}

JNIEXPORT jint FN(CheckFeatureLiveAll_1HM)(JNIEnv *env, jobject self, jbyteArray img, jint w,
        jint h, jint format, jint mode, jobjectArray names, jfloat threshold, jint maxNum, jint hm) {
    return scan(env, img, w, h, names, maxNum, NAMES, threshold) ? 0 : -1;
}

JNIEXPORT jint FN(CheckFeatureLiveAll_1FPS)(JNIEnv *env, jobject self, jbyteArray img, jint w,
        jint h, jint format, jint mode, jobjectArray names, jfloat threshold, jint maxNum) {
    return scan(env, img, w, h, names, maxNum, NAMES, threshold) ? 0 : -1;
}

JNIEXPORT jint FN(CheckFeatureLiveIRAll)(JNIEnv *env, jobject self, jbyteArray img, jbyteArray ir,
        jint w, jint wIR, jint h, jint hIR, jobjectArray names, jfloat threshold, jint maxNum) {
    Box b;
    if (!first(env, ir, wIR, hIR, &b)) return -1;
    return scan(env, img, w, h, names, maxNum, NAMES, threshold) ? 0 : -1;
}
