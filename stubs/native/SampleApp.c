/*
 * Stand-in for the native application part of a connector: the application library that
 * BusObjNativeInterface loads (DLLFileName, here SampleApp). It has the JNI symbol of every n_*
 * method. It stands in for an application: it keeps the business objects that it is sent
 * (Create, Retrieve, Update, Delete; the key is the first attribute's value), keeps
 * subscriptions, records the specs that it is handed, and on poll hands the events that it finds
 * in the folder that the connector property EventDirectory names to GotEventFromApp (subscribed
 * object and verb pairs) or to consumeSync (an event with a line SYNC).
 * Event file (*.evt): the spec name, the verb, then NAME=VALUE lines; a delivered file is
 * renamed to *.evt.done. It logs the messages of the connector's message file (MessageFileName)
 * when it starts, is suspended and is resumed, and traces at its own trace level.
 * Business object strings: spec, verb, then attribute names and values, joined by \001.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_OBJECTS 1024
#define MAX_SUBSCRIPTIONS 256
#define SUCCESS 1
#define FAIL (-1)

static char *objectKeys[MAX_OBJECTS];
static char *objects[MAX_OBJECTS];
static int objectCount = 0;
static char *subscriptions[MAX_SUBSCRIPTIONS];
static int subscriptionCount = 0;
static int specCount = 0;
static int suspended = 0;
static int traceLevel = 0;

static char *copyString(JNIEnv *env, jstring s)
{
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/* Traces at level 1, when its own trace level (TraceLevel, or as n_setTraceLevel set it) is on. */
static void traceWrite(JNIEnv *env, jobject self, const char *text)
{
    if (traceLevel < 1)
        return;
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, "TraceWrite",
        "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, m, (*env)->NewStringUTF(env, "SampleApp"), 1,
        (*env)->NewStringUTF(env, text), (*env)->NewStringUTF(env, ""), (*env)->NewStringUTF(env, ""));
}

static char *configProp(JNIEnv *env, jobject self, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "getConfigProp", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, cls, m, (*env)->NewStringUTF(env, name));
    return value == NULL ? NULL : copyString(env, value);
}

static void setError(JNIEnv *env, jobject status, const char *text)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, status), "setErrorString", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, status, m, (*env)->NewStringUTF(env, text));
}

static int findObject(const char *key)
{
    for (int i = 0; i < objectCount; i++)
        if (objectKeys[i] != NULL && strcmp(objectKeys[i], key) == 0)
            return i;
    return -1;
}

static int isSubscribed(const char *bo, const char *verb)
{
    char pair[512];
    snprintf(pair, sizeof pair, "%s.%s", bo, verb);
    for (int i = 0; i < subscriptionCount; i++)
        if (strcmp(subscriptions[i], pair) == 0)
            return 1;
    return 0;
}

JNIEXPORT jstring JNICALL Java_JalvoDor_BusObjNativeInterface_n_1getVersion(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "SampleApp 1.0.0");
}

JNIEXPORT jstring JNICALL Java_JalvoDor_BusObjNativeInterface_n_1CDKVersion(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "4.1.0");
}

JNIEXPORT jstring JNICALL Java_JalvoDor_BusObjNativeInterface_n_1CJNIVersion(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "4.1.0.0");
}

JNIEXPORT jstring JNICALL Java_JalvoDor_BusObjNativeInterface_n_1getPerfMonitors(JNIEnv *env, jobject self)
{
    char text[128];
    snprintf(text, sizeof text, "objects=%d subscriptions=%d specs=%d", objectCount, subscriptionCount, specCount);
    return (*env)->NewStringUTF(env, text);
}

/* Logs a message of the connector's message file, with one bind variable or none. */
static void logAppMsg(JNIEnv *env, jobject self, int number, const char *where, const char *arg)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID generate = (*env)->GetMethodID(env, cls, "generateMsg",
        "(IILjava/lang/String;IILjava/lang/String;)Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallObjectMethod(env, self, generate, number, 5,
        (*env)->NewStringUTF(env, where), 0, arg == NULL ? 0 : 1, (*env)->NewStringUTF(env, arg == NULL ? "" : arg));
    jmethodID log = (*env)->GetMethodID(env, cls, "logMsg", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, log, text);
}

JNIEXPORT jint JNICALL Java_JalvoDor_BusObjNativeInterface_n_1init(JNIEnv *env, jobject self, jstring cdk, jstring appFile)
{
    char *app = copyString(env, appFile), *level = configProp(env, self, "TraceLevel");
    traceLevel = level == NULL ? 0 : atoi(level);
    logAppMsg(env, self, 20001, "n_init", app);
    free(app);
    free(level);
    return 0;
}

JNIEXPORT void JNICALL Java_JalvoDor_BusObjNativeInterface_n_1gotBusObjSpec(JNIEnv *env, jobject self, jstring spec)
{
    char *s = copyString(env, spec);
    char text[300];
    char *end = strchr(s, '\001');
    if (end != NULL)
        *end = '\0';
    specCount++;
    snprintf(text, sizeof text, "Received business object spec %s", s);
    traceWrite(env, self, text);
    free(s);
}

JNIEXPORT jint JNICALL Java_JalvoDor_BusObjNativeInterface_n_1SubscribeTo(JNIEnv *env, jobject self, jstring bo, jstring verb, jint version)
{
    char *b = copyString(env, bo), *v = copyString(env, verb);
    if (!isSubscribed(b, v) && subscriptionCount < MAX_SUBSCRIPTIONS) {
        subscriptions[subscriptionCount] = malloc(strlen(b) + strlen(v) + 2);
        sprintf(subscriptions[subscriptionCount++], "%s.%s", b, v);
    }
    free(b);
    free(v);
    return SUCCESS;
}

JNIEXPORT jboolean JNICALL Java_JalvoDor_BusObjNativeInterface_n_1isSubscribed(JNIEnv *env, jobject self, jstring bo, jstring verb)
{
    char *b = copyString(env, bo), *v = copyString(env, verb);
    int result = isSubscribed(b, v);
    free(b);
    free(v);
    return result ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_JalvoDor_BusObjNativeInterface_n_1UpdateSubscription(JNIEnv *env, jobject self, jstring bo, jstring verb, jint version, jint lbFlag)
{
    return Java_JalvoDor_BusObjNativeInterface_n_1SubscribeTo(env, self, bo, verb, version);
}

JNIEXPORT jint JNICALL Java_JalvoDor_BusObjNativeInterface_n_1CancelSub(JNIEnv *env, jobject self, jstring bo, jstring verb, jstring subId)
{
    char *b = copyString(env, bo), *v = copyString(env, verb);
    char pair[512];
    snprintf(pair, sizeof pair, "%s.%s", b, v);
    for (int i = 0; i < subscriptionCount; i++)
        if (strcmp(subscriptions[i], pair) == 0) {
            free(subscriptions[i]);
            subscriptions[i] = subscriptions[--subscriptionCount];
            break;
        }
    free(b);
    free(v);
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_JalvoDor_BusObjNativeInterface_n_1DoVerbFor(JNIEnv *env, jobject self, jobject bucket, jboolean trnx, jobject status)
{
    jfieldID contentField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, bucket), "content", "Ljava/lang/String;");
    char *bo = copyString(env, (jstring) (*env)->GetObjectField(env, bucket, contentField));
    char *fields[4] = { bo, NULL, NULL, NULL };
    char key[600], error[700];
    int result = SUCCESS, found;
    for (int i = 1; i < 4 && fields[i - 1] != NULL; i++) {
        fields[i] = strchr(fields[i - 1], '\001');
        if (fields[i] != NULL)
            *fields[i]++ = '\0';
    }
    if (fields[3] == NULL) {
        setError(env, status, "The business object has no key attribute");
        free(bo);
        return FAIL;
    }
    char *valueEnd = strchr(fields[3], '\001');
    snprintf(key, sizeof key, "%s/%.*s", fields[0], valueEnd ? (int) (valueEnd - fields[3]) : (int) strlen(fields[3]), fields[3]);
    found = findObject(key);
    char *rest = fields[2];
    fields[3][-1] = '\001';

    if (strcmp(fields[1], "Create") == 0) {
        if (found >= 0 || objectCount >= MAX_OBJECTS) {
            snprintf(error, sizeof error, "%s already exists", key);
            result = FAIL;
        }
        else {
            objectKeys[objectCount] = strdup(key);
            objects[objectCount++] = strdup(rest);
        }
    }
    else if (strcmp(fields[1], "Retrieve") == 0 || strcmp(fields[1], "Update") == 0 || strcmp(fields[1], "Delete") == 0) {
        if (found < 0) {
            snprintf(error, sizeof error, "%s not found", key);
            result = FAIL;
        }
        else if (fields[1][0] == 'R') {
            char *reply = malloc(strlen(fields[0]) + strlen(fields[1]) + strlen(objects[found]) + 3);
            sprintf(reply, "%s\001%s\001%s", fields[0], fields[1], objects[found]);
            (*env)->SetObjectField(env, bucket, contentField, (*env)->NewStringUTF(env, reply));
            free(reply);
        }
        else if (fields[1][0] == 'U') {
            free(objects[found]);
            objects[found] = strdup(rest);
        }
        else {
            free(objectKeys[found]);
            free(objects[found]);
            objectKeys[found] = NULL;
            objects[found] = strdup("");
        }
    }
    else {
        snprintf(error, sizeof error, "Verb %s is not supported", fields[1]);
        result = FAIL;
    }
    if (result == FAIL)
        setError(env, status, error);
    char text[800];
    snprintf(text, sizeof text, "DoVerbFor %s %s: %s", fields[1], key, result == FAIL ? error : "done");
    traceWrite(env, self, text);
    free(bo);
    return result;
}

static int compareNames(const void *a, const void *b)
{
    return strcmp(*(char * const *) a, *(char * const *) b);
}

/* Delivers one event file; returns 1 when it was handed on. */
static int deliverEvent(JNIEnv *env, jobject self, const char *path)
{
    char line[1024], busObj[8192] = "", verb[256] = "", text[1400];
    int lineNo = 0, sync = 0, delivered = 0;
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return 0;
    while (fgets(line, sizeof line, f) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        if (strcmp(line, "SYNC") == 0)
            sync = 1;
        else if (lineNo == 0)
            strncat(busObj, line, sizeof busObj - 1);
        else if (lineNo == 1) {
            snprintf(verb, sizeof verb, "%s", line);
            strncat(busObj, "\001", sizeof busObj - strlen(busObj) - 1);
            strncat(busObj, line, sizeof busObj - strlen(busObj) - 1);
        }
        else if (strchr(line, '=') != NULL) {
            *strchr(line, '=') = '\001';
            strncat(busObj, "\001", sizeof busObj - strlen(busObj) - 1);
            strncat(busObj, line, sizeof busObj - strlen(busObj) - 1);
        }
        if (strcmp(line, "SYNC") != 0)
            lineNo++;
    }
    fclose(f);
    jclass cls = (*env)->GetObjectClass(env, self);
    char spec[256];
    snprintf(spec, sizeof spec, "%.*s", (int) strcspn(busObj, "\001"), busObj);
    if (sync) {
        jclass bucketClass = (*env)->FindClass(env, "JalvoDor/StringBucket");
        jmethodID newBucket = (*env)->GetMethodID(env, bucketClass, "<init>", "(Ljava/lang/String;)V");
        jmethodID consume = (*env)->GetMethodID(env, cls, "consumeSync",
            "(Ljava/lang/String;LJalvoDor/StringBucket;LJalvoDor/StringBucket;)V");
        jobject statusBucket = (*env)->NewObject(env, bucketClass, newBucket, (*env)->NewStringUTF(env, "0\004"));
        (*env)->CallVoidMethod(env, self, consume, (*env)->NewStringUTF(env, verb),
            (*env)->NewObject(env, bucketClass, newBucket, (*env)->NewStringUTF(env, busObj)), statusBucket);
        jfieldID contentField = (*env)->GetFieldID(env, bucketClass, "content", "Ljava/lang/String;");
        char *status = copyString(env, (jstring) (*env)->GetObjectField(env, statusBucket, contentField));
        delivered = atoi(status) == SUCCESS;
        if (strchr(status, '\004') != NULL)
            *strchr(status, '\004') = ' ';
        snprintf(text, sizeof text, delivered ? "Event %s %s delivered through consumeSync"
            : "Event %s %s not delivered through consumeSync, status %s", spec, verb, status);
        free(status);
        traceWrite(env, self, text);
        return delivered;
    }
    else if (isSubscribed(spec, verb)) {
        jmethodID got = (*env)->GetMethodID(env, cls, "GotEventFromApp", "(Ljava/lang/String;)I");
        int status = (*env)->CallIntMethod(env, self, got, (*env)->NewStringUTF(env, busObj));
        snprintf(text, sizeof text, "Event %s %s delivered, status %d", spec, verb, status);
        delivered = status == 0;
    }
    else
        snprintf(text, sizeof text, "No subscription for event %s %s", spec, verb);
    traceWrite(env, self, text);
    return delivered || !isSubscribed(spec, verb);
}

JNIEXPORT jint JNICALL Java_JalvoDor_BusObjNativeInterface_n_1poll(JNIEnv *env, jobject self)
{
    if (suspended)
        return SUCCESS;
    char *folder = configProp(env, self, "EventDirectory");
    DIR *dir = folder == NULL ? NULL : opendir(folder);
    char *names[256];
    int count = 0;
    struct dirent *entry;
    while (dir != NULL && count < 256 && (entry = readdir(dir)) != NULL) {
        size_t n = strlen(entry->d_name);
        if (n > 4 && strcmp(entry->d_name + n - 4, ".evt") == 0)
            names[count++] = strdup(entry->d_name);
    }
    if (dir != NULL)
        closedir(dir);
    qsort(names, count, sizeof(char *), compareNames);
    for (int i = 0; i < count; i++) {
        char path[4096], done[4200];
        snprintf(path, sizeof path, "%s/%s", folder, names[i]);
        if (deliverEvent(env, self, path)) {
            snprintf(done, sizeof done, "%s.done", path);
            rename(path, done);
        }
        free(names[i]);
    }
    free(folder);
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_JalvoDor_BusObjNativeInterface_n_1terminate(JNIEnv *env, jobject self)
{
    traceWrite(env, self, "Application part terminated");
    return SUCCESS;
}

JNIEXPORT void JNICALL Java_JalvoDor_BusObjNativeInterface_n_1suspend(JNIEnv *env, jobject self)
{
    suspended = 1;
    logAppMsg(env, self, 20002, "n_suspend", NULL);
}

JNIEXPORT void JNICALL Java_JalvoDor_BusObjNativeInterface_n_1resume(JNIEnv *env, jobject self)
{
    suspended = 0;
    logAppMsg(env, self, 20003, "n_resume", NULL);
}

JNIEXPORT void JNICALL Java_JalvoDor_BusObjNativeInterface_n_1setTraceLevel(JNIEnv *env, jobject self, jint level)
{
    traceLevel = level;
}
