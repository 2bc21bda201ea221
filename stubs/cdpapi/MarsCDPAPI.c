/*
 * Stand-in for the native CDP library, libMarsCDPAPI.so, the API of the CDP kernel driver, which
 * drives a device that no machine here has. It is not the driver: it keeps snapshot objects (disk
 * groups), partitions (disks), snapshots, log index entries, queries, rollback tasks and events in
 * memory for the life of the process, so that MarsCDPServer runs with debug mode off. It holds the
 * natives of com.evtavan.marscdp.server.cdpapi.MarsCDPAPI that MarsCDPServer calls, and takes each
 * argument in the meaning that MarsCDPServer passes it. Every refusal stores its message in
 * MarsCDPAPI.m_strError.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>

#define TEXT 1024
#define MAX_OBJECTS 256
#define MAX_PARTITIONS 1024
#define MAX_QUERIES 1024
#define SECTORS_PER_ENTRY 8
#define ROLLBACK_RUNNING 1
#define ROLLBACK_CANCELED 4
#define CDP_STATUS_UNINIT 1
#define CDP_STATUS_INITED 3
#define PKG "com/evtavan/marscdp/server/cdpapi/def/"

#include "../jni_beans.h"

typedef struct {
    long long id, time, size, agent, indexEnd;
    char name[TEXT], host[TEXT];
    int zfs, mode;
} Snapshot;

typedef struct {
    long long partition, time, offset;
} LogIndex;

typedef struct {
    int status, order;
    long long time, start, end, total;
} Task;

typedef struct {
    int used, exported, logging, events, hasTask;
    char guid[40], name[TEXT], path[TEXT];
    long long logSize, lastSnapshotID;
    int keepTime, fullOption;
    Snapshot *snapshots;
    int snapshotCount;
    LogIndex *index;
    int indexCount;
    Task task;
} Object;

typedef struct {
    int used, object;
    char guid[40], name[TEXT], file[TEXT];
    long long size, nextOffset;
} Partition;

typedef struct {
    int used, object, cursor, ofSnapshots;
} Query;

static Object objects[MAX_OBJECTS];
static int objectCount;
static Partition partitions[MAX_PARTITIONS];
static int partitionCount;
static Query queries[MAX_QUERIES];
static int queryCount;
static int cdpStatus = CDP_STATUS_UNINIT;

static void fail(JNIEnv *env, jclass cls, const char *format, ...)
{
    char message[TEXT];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jfieldID field = (*env)->GetStaticFieldID(env, cls, "m_strError", "Ljava/lang/String;");
    (*env)->SetStaticObjectField(env, cls, field, (*env)->NewStringUTF(env, message));
}

static long long now(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void newGuid(char *out)
{
    unsigned char b[16];
    FILE *random = fopen("/dev/urandom", "rb");
    if (!random || fread(b, 1, sizeof b, random) != sizeof b)
        for (int i = 0; i < 16; i++)
            b[i] = (unsigned char)rand();
    if (random)
        fclose(random);
    sprintf(out, "%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
            b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
}

/* An object in the list: created or imported, and neither deleted nor exported. */
static int liveObject(int index)
{
    return objects[index].used && !objects[index].exported;
}

static int livePartition(int index)
{
    return partitions[index].used && liveObject(partitions[index].object);
}

static Object *object(JNIEnv *env, jclass cls, jint handle)
{
    if (handle < 1 || handle > objectCount || !liveObject(handle - 1)) {
        fail(env, cls, "Snapshot object handle not found. Handle=%d", handle);
        return NULL;
    }
    return &objects[handle - 1];
}

static Partition *partition(JNIEnv *env, jclass cls, jint handle)
{
    if (handle < 1 || handle > partitionCount || !livePartition(handle - 1)) {
        fail(env, cls, "Partition handle not found. Handle=%d", handle);
        return NULL;
    }
    return &partitions[handle - 1];
}

static int exportedObject(JNIEnv *env, jclass cls, jstring path)
{
    char wanted[TEXT];
    text(env, path, wanted);
    for (int i = 0; i < objectCount; i++)
        if (objects[i].used && objects[i].exported && strcmp(objects[i].path, wanted) == 0)
            return i;
    fail(env, cls, "Exported snapshot object not found. Path=%s", wanted);
    return -1;
}

static Snapshot *snapshot(JNIEnv *env, jclass cls, Object *o, jlong id)
{
    for (int i = 0; i < o->snapshotCount; i++)
        if (o->snapshots[i].id == id)
            return &o->snapshots[i];
    fail(env, cls, "Snapshot ID not found. SnapshotID=%lld", (long long)id);
    return NULL;
}

static long long totalSize(int index)
{
    long long size = 0;
    for (int i = 0; i < partitionCount; i++)
        if (partitions[i].used && partitions[i].object == index)
            size += partitions[i].size;
    return size;
}

static int newPartition(JNIEnv *env, jclass cls, int index, const char *name, const char *file, long long size)
{
    if (partitionCount == MAX_PARTITIONS) {
        fail(env, cls, "Too many partitions.");
        return -1;
    }
    Partition *p = &partitions[partitionCount];
    memset(p, 0, sizeof *p);
    p->used = 1;
    p->object = index;
    newGuid(p->guid);
    snprintf(p->name, TEXT, "%s", name);
    snprintf(p->file, TEXT, "%s", file);
    p->size = size;
    return partitionCount++;
}

/* Frees each bean's local reference once it is in the array, as a long array would outgrow them. */
static void store(JNIEnv *env, jobjectArray array, int index, jobject bean)
{
    (*env)->SetObjectArrayElement(env, array, index, bean);
    (*env)->DeleteLocalRef(env, bean);
}

static jobjectArray newArray(JNIEnv *env, const char *name, int length)
{
    return (*env)->NewObjectArray(env, length, (*env)->FindClass(env, name), NULL);
}

static jobject snapshotBean(JNIEnv *env, Snapshot *s)
{
    jobject bean = newBean(env, PKG "CDPAPI_SNAPSHOT_INFO");
    setLong(env, bean, "dwSnapshotID", s->id);
    setText(env, bean, "szSnapshotName", s->name);
    setBool(env, bean, "bZFSSnapshot", s->zfs);
    setLong(env, bean, "llLogTime", s->time);
    setLong(env, bean, "llLogSize", s->size);
    setText(env, bean, "szAgentHost", s->host);
    setLong(env, bean, "dwAgentID", s->agent);
    setLong(env, bean, "dwSnapshotMode", s->mode);
    return bean;
}

static jobject indexBean(JNIEnv *env, LogIndex *e)
{
    jobject bean = newBean(env, PKG "CDPAPI_LOG_INDEX_INFO");
    setLong(env, bean, "llPartitionID", e->partition);
    setLong(env, bean, "llLogTime", e->time);
    setLong(env, bean, "llOriginalOffset", e->offset);
    setInt(env, bean, "dwUsedSectorCount", SECTORS_PER_ENTRY);
    return bean;
}

#define API(type, name) JNIEXPORT type JNICALL Java_com_evtavan_marscdp_server_cdpapi_MarsCDPAPI_IOCTL_1##name

API(jstring, CreateSnapshotObject)(JNIEnv *env, jclass cls, jstring name, jstring path)
{
    if (objectCount == MAX_OBJECTS) {
        fail(env, cls, "Too many snapshot objects.");
        return NULL;
    }
    Object *o = &objects[objectCount++];
    memset(o, 0, sizeof *o);
    o->used = 1;
    newGuid(o->guid);
    text(env, name, o->name);
    text(env, path, o->path);
    return (*env)->NewStringUTF(env, o->guid);
}

API(jint, OpenSnapshotObject)(JNIEnv *env, jclass cls, jstring guid)
{
    char wanted[TEXT];
    text(env, guid, wanted);
    for (int i = 0; i < objectCount; i++)
        if (liveObject(i) && strcmp(objects[i].guid, wanted) == 0)
            return i + 1;
    fail(env, cls, "Snapshot object guid not found. Guid=%s", wanted);
    return -1;
}

API(jboolean, DeleteSnapshotObject)(JNIEnv *env, jclass cls, jint handle)
{
    Object *o = object(env, cls, handle);
    if (!o)
        return JNI_FALSE;
    for (int i = 0; i < partitionCount; i++)
        if (partitions[i].object == handle - 1)
            partitions[i].used = 0;
    free(o->snapshots);
    free(o->index);
    o->used = 0;
    return JNI_TRUE;
}

API(jboolean, SetupLogPolicy)(JNIEnv *env, jclass cls, jint handle, jobject policy)
{
    Object *o = object(env, cls, handle);
    if (!o)
        return JNI_FALSE;
    jclass policyClass = (*env)->GetObjectClass(env, policy);
    o->logSize = (*env)->GetLongField(env, policy, (*env)->GetFieldID(env, policyClass, "llLogFileSize", "J"));
    o->keepTime = (*env)->GetIntField(env, policy, (*env)->GetFieldID(env, policyClass, "dwLogKeepTime", "I"));
    o->fullOption = (*env)->GetIntField(env, policy, (*env)->GetFieldID(env, policyClass, "dwLogFullOption", "I"));
    return JNI_TRUE;
}

API(jstring, ImportSnapshotObject)(JNIEnv *env, jclass cls, jstring path)
{
    int index = exportedObject(env, cls, path);
    if (index == -1)
        return NULL;
    objects[index].exported = 0;
    return (*env)->NewStringUTF(env, objects[index].guid);
}

API(jboolean, ExportSnapshotObject)(JNIEnv *env, jclass cls, jint handle)
{
    Object *o = object(env, cls, handle);
    if (!o)
        return JNI_FALSE;
    o->exported = 1;
    return JNI_TRUE;
}

API(jobjectArray, GetSnapshotObject)(JNIEnv *env, jclass cls)
{
    int count = 0;
    for (int i = 0; i < objectCount; i++)
        count += liveObject(i);
    jobjectArray array = newArray(env, PKG "CDPAPI_SNAPSHOT_OBJECT_INFO", count);
    for (int i = 0, n = 0; i < objectCount; i++) {
        Object *o = &objects[i];
        if (!liveObject(i))
            continue;
        int partitionsOfObject = 0;
        for (int j = 0; j < partitionCount; j++)
            partitionsOfObject += partitions[j].used && partitions[j].object == i;
        jobject bean = newBean(env, PKG "CDPAPI_SNAPSHOT_OBJECT_INFO");
        setText(env, bean, "ObjectGuid", o->guid);
        setText(env, bean, "szObjectName", o->name);
        setText(env, bean, "szObjectPath", o->path);
        setInt(env, bean, "dwPartitionCount", partitionsOfObject);
        setInt(env, bean, "dwSnapshotCount", o->snapshotCount);
        setInt(env, bean, "dwLogIndexCount", o->indexCount);
        setLong(env, bean, "llLogIndexCount", o->indexCount);
        setLong(env, bean, "llTotalSize", totalSize(i));
        setBool(env, bean, "bStartLog", o->logging);
        setBool(env, bean, "bStartRollback", o->hasTask && o->task.status == ROLLBACK_RUNNING);
        jclass beanClass = (*env)->GetObjectClass(env, bean);
        jobject policy = (*env)->GetObjectField(env, bean, (*env)->GetFieldID(env, beanClass,
                "LogPolicy", "L" PKG "CDPAPI_LOG_POLICY_INFO;"));
        setLong(env, policy, "llLogFileSize", o->logSize);
        setInt(env, policy, "dwLogKeepTime", o->keepTime);
        setInt(env, policy, "dwLogFullOption", o->fullOption);
        (*env)->DeleteLocalRef(env, policy);
        (*env)->DeleteLocalRef(env, beanClass);
        store(env, array, n++, bean);
    }
    return array;
}

API(jstring, CreatePartition)(JNIEnv *env, jclass cls, jstring objectGuid, jstring name, jstring file)
{
    jint handle = Java_com_evtavan_marscdp_server_cdpapi_MarsCDPAPI_IOCTL_1OpenSnapshotObject(env, cls, objectGuid);
    if (handle == -1)
        return NULL;
    char partitionName[TEXT], fileName[TEXT];
    struct stat st;
    text(env, name, partitionName);
    text(env, file, fileName);
    int index = newPartition(env, cls, handle - 1, partitionName, fileName, stat(fileName, &st) == 0 ? st.st_size : 0);
    return index == -1 ? NULL : (*env)->NewStringUTF(env, partitions[index].guid);
}

API(jint, OpenPartition)(JNIEnv *env, jclass cls, jstring guid)
{
    char wanted[TEXT];
    text(env, guid, wanted);
    for (int i = 0; i < partitionCount; i++)
        if (livePartition(i) && strcmp(partitions[i].guid, wanted) == 0)
            return i + 1;
    fail(env, cls, "Partition guid not found. Guid=%s", wanted);
    return -1;
}

API(jboolean, DeletePartition)(JNIEnv *env, jclass cls, jint handle)
{
    Partition *p = partition(env, cls, handle);
    if (!p)
        return JNI_FALSE;
    p->used = 0;
    return JNI_TRUE;
}

API(jboolean, RestorePartitionSign)(JNIEnv *env, jclass cls, jint handle)
{
    return partition(env, cls, handle) ? JNI_TRUE : JNI_FALSE;
}

API(jobjectArray, GetPartitionInfo)(JNIEnv *env, jclass cls)
{
    int count = 0;
    for (int i = 0; i < partitionCount; i++)
        count += livePartition(i);
    jobjectArray array = newArray(env, PKG "CDPAPI_PARTITION_INFO", count);
    for (int i = 0, n = 0; i < partitionCount; i++) {
        Partition *p = &partitions[i];
        if (!livePartition(i))
            continue;
        jobject bean = newBean(env, PKG "CDPAPI_PARTITION_INFO");
        setText(env, bean, "PartitionGuid", p->guid);
        setLong(env, bean, "llPartitionID", i + 1);
        setText(env, bean, "szPartitionName", p->name);
        setText(env, bean, "szPartitionFileName", p->file);
        setLong(env, bean, "llPartititonFileSize", p->size);
        setText(env, bean, "ObjectGuid", objects[p->object].guid);
        store(env, array, n++, bean);
    }
    return array;
}

API(jboolean, ReplicateSnapshotObject)(JNIEnv *env, jclass cls, jstring path, jstring name)
{
    int source = exportedObject(env, cls, path);
    if (source == -1)
        return JNI_FALSE;
    if (objectCount == MAX_OBJECTS) {
        fail(env, cls, "Too many snapshot objects.");
        return JNI_FALSE;
    }
    int copy = objectCount++;
    Object *o = &objects[copy];
    memset(o, 0, sizeof *o);
    o->used = o->exported = 1;
    newGuid(o->guid);
    text(env, name, o->name);
    memmove(o->path, objects[source].path, TEXT);
    o->logSize = objects[source].logSize;
    o->keepTime = objects[source].keepTime;
    o->fullOption = objects[source].fullOption;
    for (int i = 0, end = partitionCount; i < end; i++)
        if (partitions[i].used && partitions[i].object == source &&
            newPartition(env, cls, copy, partitions[i].name, partitions[i].file, partitions[i].size) == -1)
            return JNI_FALSE;
    return JNI_TRUE;
}

API(jboolean, ReplicatePartition)(JNIEnv *env, jclass cls, jstring path, jstring oldName, jstring newName)
{
    int index = exportedObject(env, cls, path);
    if (index == -1)
        return JNI_FALSE;
    char wanted[TEXT];
    text(env, oldName, wanted);
    for (int i = 0; i < partitionCount; i++)
        if (partitions[i].used && partitions[i].object == index && strcmp(partitions[i].name, wanted) == 0) {
            text(env, newName, partitions[i].name);
            return JNI_TRUE;
        }
    fail(env, cls, "Partition name not found. Name=%s", wanted);
    return JNI_FALSE;
}

API(jboolean, ChangeVolumeGroup)(JNIEnv *env, jclass cls, jstring path, jstring volumeGroup)
{
    char wanted[TEXT];
    text(env, path, wanted);
    for (int i = 0; i < objectCount; i++)
        if (objects[i].used && strcmp(objects[i].path, wanted) == 0) {
            text(env, volumeGroup, objects[i].path);
            return JNI_TRUE;
        }
    fail(env, cls, "Snapshot object path not found. Path=%s", wanted);
    return JNI_FALSE;
}

API(jboolean, StartLog)(JNIEnv *env, jclass cls, jint handle, jboolean resume, jboolean start)
{
    Object *o = object(env, cls, handle);
    if (!o)
        return JNI_FALSE;
    o->logging = 1;
    return JNI_TRUE;
}

API(jboolean, StopLog)(JNIEnv *env, jclass cls, jint handle)
{
    Object *o = object(env, cls, handle);
    if (!o)
        return JNI_FALSE;
    o->logging = 0;
    return JNI_TRUE;
}

/* As no writes reach the stand-in, each snapshot records one log index entry per partition. */
API(jlong, CreateSnapshot)(JNIEnv *env, jclass cls, jint handle, jstring name, jboolean zfs, jlong time,
                           jstring host, jlong agent, jboolean automatic)
{
    Object *o = object(env, cls, handle);
    if (!o)
        return -1;
    if (!o->logging) {
        fail(env, cls, "Log of snapshot object is not started. Handle=%d", handle);
        return -1;
    }
    Snapshot *s = realloc(o->snapshots, (o->snapshotCount + 1) * sizeof *s);
    o->snapshots = s;
    s = &s[o->snapshotCount++];
    memset(s, 0, sizeof *s);
    s->id = ++o->lastSnapshotID;
    s->time = time ? time : now();
    s->zfs = zfs;
    s->agent = agent;
    s->mode = automatic ? 1 : 2;
    text(env, name, s->name);
    text(env, host, s->host);
    for (int i = 0; i < partitionCount; i++) {
        if (!partitions[i].used || partitions[i].object != handle - 1)
            continue;
        o->index = realloc(o->index, (o->indexCount + 1) * sizeof *o->index);
        o->index[o->indexCount++] = (LogIndex){ i + 1, s->time, partitions[i].nextOffset };
        partitions[i].nextOffset += SECTORS_PER_ENTRY;
        s->size += SECTORS_PER_ENTRY * 512;
    }
    s->indexEnd = o->indexCount;
    return s->id;
}

static jlong findSnapshot(JNIEnv *env, jclass cls, jint handle, jlong time, int zfsOnly)
{
    Object *o = object(env, cls, handle);
    if (!o)
        return -1;
    for (int i = o->snapshotCount - 1; i >= 0; i--)
        if ((time == 0 || o->snapshots[i].time <= time) && (!zfsOnly || o->snapshots[i].zfs))
            return o->snapshots[i].id;
    fail(env, cls, "Snapshot not found. Time=%lld", (long long)time);
    return -1;
}

API(jlong, GetSnapshotID)(JNIEnv *env, jclass cls, jint handle, jlong time)
{
    return findSnapshot(env, cls, handle, time, 0);
}

API(jlong, GetZFSSnapshotID)(JNIEnv *env, jclass cls, jint handle, jlong time)
{
    return findSnapshot(env, cls, handle, time, 1);
}

API(jlong, GetFirstSnapshotID)(JNIEnv *env, jclass cls, jint handle)
{
    Object *o = object(env, cls, handle);
    if (!o)
        return -1;
    if (o->snapshotCount == 0) {
        fail(env, cls, "Snapshot object has no snapshots. Handle=%d", handle);
        return -1;
    }
    return o->snapshots[0].id;
}

static int inRange(Snapshot *s, jlong start, jlong end)
{
    return (start == 0 || s->time >= start) && (end == 0 || s->time <= end);
}

API(jint, GetSnapshotCount)(JNIEnv *env, jclass cls, jint handle, jlong start, jlong end)
{
    Object *o = object(env, cls, handle);
    if (!o)
        return -1;
    int count = 0;
    for (int i = 0; i < o->snapshotCount; i++)
        count += inRange(&o->snapshots[i], start, end);
    return count;
}

API(jobjectArray, GetSnapshotInfos)(JNIEnv *env, jclass cls, jint handle, jlong start, jlong end)
{
    jint count = Java_com_evtavan_marscdp_server_cdpapi_MarsCDPAPI_IOCTL_1GetSnapshotCount(env, cls, handle, start, end);
    if (count == -1)
        return NULL;
    Object *o = &objects[handle - 1];
    jobjectArray array = newArray(env, PKG "CDPAPI_SNAPSHOT_INFO", count);
    for (int i = 0, n = 0; i < o->snapshotCount; i++)
        if (inRange(&o->snapshots[i], start, end))
            store(env, array, n++, snapshotBean(env, &o->snapshots[i]));
    return array;
}

/*
 * A query's cursor stands between two items: forward gives the older ones below it, backward the
 * newer ones above it, and each call moves the cursor past what it gives.
 */
static jint openQuery(JNIEnv *env, jclass cls, jint handle, jlong snapshotID, int ofSnapshots)
{
    Object *o = object(env, cls, handle);
    if (!o)
        return -1;
    int cursor = ofSnapshots ? o->snapshotCount : o->indexCount;
    if (snapshotID != 0) {
        Snapshot *s = snapshot(env, cls, o, snapshotID);
        if (!s)
            return -1;
        cursor = ofSnapshots ? (int)(s - o->snapshots) + 1 : (int)s->indexEnd;
    }
    if (queryCount == MAX_QUERIES) {
        fail(env, cls, "Too many queries.");
        return -1;
    }
    queries[queryCount] = (Query){ 1, handle - 1, cursor, ofSnapshots };
    return ++queryCount;
}

static Query *query(JNIEnv *env, jclass cls, jint queryHandle, int ofSnapshots)
{
    if (queryHandle < 1 || queryHandle > queryCount || !queries[queryHandle - 1].used ||
        queries[queryHandle - 1].ofSnapshots != ofSnapshots || !objects[queries[queryHandle - 1].object].used) {
        fail(env, cls, "Query handle not found. QueryHandle=%d", queryHandle);
        return NULL;
    }
    return &queries[queryHandle - 1];
}

static jobjectArray queryItems(JNIEnv *env, jclass cls, jint queryHandle, jint count, jboolean forward, int ofSnapshots)
{
    Query *q = query(env, cls, queryHandle, ofSnapshots);
    if (!q)
        return NULL;
    Object *o = &objects[q->object];
    int total = ofSnapshots ? o->snapshotCount : o->indexCount;
    int available = forward ? q->cursor : total - q->cursor;
    int n = count < available ? (count < 0 ? 0 : count) : available;
    jobjectArray array = newArray(env, ofSnapshots ? PKG "CDPAPI_SNAPSHOT_INFO" : PKG "CDPAPI_LOG_INDEX_INFO", n);
    for (int i = 0; i < n; i++) {
        int item = forward ? q->cursor - 1 - i : q->cursor + i;
        store(env, array, i, ofSnapshots ? snapshotBean(env, &o->snapshots[item]) : indexBean(env, &o->index[item]));
    }
    q->cursor += forward ? -n : n;
    return array;
}

static jboolean closeQuery(JNIEnv *env, jclass cls, jint queryHandle, int ofSnapshots)
{
    Query *q = query(env, cls, queryHandle, ofSnapshots);
    if (!q)
        return JNI_FALSE;
    q->used = 0;
    return JNI_TRUE;
}

API(jint, OpenSnapshotQuery)(JNIEnv *env, jclass cls, jint handle, jlong snapshotID)
{
    return openQuery(env, cls, handle, snapshotID, 1);
}

API(jobjectArray, QuerySnapshotInfo)(JNIEnv *env, jclass cls, jint queryHandle, jint count, jboolean forward)
{
    return queryItems(env, cls, queryHandle, count, forward, 1);
}

API(jboolean, CloseSnapshotQuery)(JNIEnv *env, jclass cls, jint queryHandle)
{
    return closeQuery(env, cls, queryHandle, 1);
}

API(jint, OpenIndexQuery)(JNIEnv *env, jclass cls, jint handle, jlong snapshotID)
{
    return openQuery(env, cls, handle, snapshotID, 0);
}

API(jobjectArray, QueryIndexInfo)(JNIEnv *env, jclass cls, jint queryHandle, jint count, jboolean forward)
{
    return queryItems(env, cls, queryHandle, count, forward, 0);
}

API(jboolean, CloseIndexQuery)(JNIEnv *env, jclass cls, jint queryHandle)
{
    return closeQuery(env, cls, queryHandle, 0);
}

/* The task ID is the object's handle, as MarsCDPServer cancels and reads a task by that handle. */
API(jlong, CreateRollbackTask)(JNIEnv *env, jclass cls, jint handle, jlong time, jint order)
{
    Object *o = object(env, cls, handle);
    if (!o)
        return -1;
    if (o->logging) {
        fail(env, cls, "Log of snapshot object is started. Handle=%d", handle);
        return -1;
    }
    if (o->hasTask && o->task.status == ROLLBACK_RUNNING) {
        fail(env, cls, "Rollback task is running. Handle=%d", handle);
        return -1;
    }
    o->hasTask = 1;
    o->task = (Task){ ROLLBACK_RUNNING, order, time, now(), 0, totalSize(handle - 1) };
    return handle;
}

API(jboolean, CancelRollbackTask)(JNIEnv *env, jclass cls, jint handle)
{
    Object *o = object(env, cls, handle);
    if (!o)
        return JNI_FALSE;
    if (!o->hasTask || o->task.status != ROLLBACK_RUNNING) {
        fail(env, cls, "No running rollback task. Handle=%d", handle);
        return JNI_FALSE;
    }
    o->task.status = ROLLBACK_CANCELED;
    o->task.end = now();
    return JNI_TRUE;
}

API(jobject, GetRollbackTaskInfo)(JNIEnv *env, jclass cls, jint handle)
{
    Object *o = object(env, cls, handle);
    if (!o)
        return NULL;
    if (!o->hasTask) {
        fail(env, cls, "No rollback task. Handle=%d", handle);
        return NULL;
    }
    jobject bean = newBean(env, PKG "CDPAPI_ROLLBACK_TASK_INFO");
    setLong(env, bean, "dwTaskID", handle);
    setInt(env, bean, "dwTaskStatus", o->task.status);
    setInt(env, bean, "dwErrorCode", 0);
    setText(env, bean, "ObjectGuid", o->guid);
    setLong(env, bean, "llRollbackTime", o->task.time);
    setInt(env, bean, "dwRollbackTimeOrder", o->task.order);
    setLong(env, bean, "llStartTime", o->task.start);
    setLong(env, bean, "llEndTime", o->task.end);
    setLong(env, bean, "llTotalRollbackSize", o->task.total);
    setLong(env, bean, "llRollbackSize", 0);
    return bean;
}

API(jboolean, SetEvent)(JNIEnv *env, jclass cls, jint handle, jint type)
{
    Object *o = object(env, cls, handle);
    if (!o)
        return JNI_FALSE;
    o->events |= 1 << (type & 31);
    return JNI_TRUE;
}

/* Returns at once: true, clearing the mark, when the event is marked. */
API(jboolean, WaitEvent)(JNIEnv *env, jclass cls, jint handle, jint type)
{
    Object *o = object(env, cls, handle);
    if (!o)
        return JNI_FALSE;
    if (!(o->events & (1 << (type & 31)))) {
        fail(env, cls, "Event not set. Handle=%d EventType=%d", handle, type);
        return JNI_FALSE;
    }
    o->events &= ~(1 << (type & 31));
    return JNI_TRUE;
}

API(jboolean, InitCDP)(JNIEnv *env, jclass cls, jboolean force)
{
    cdpStatus = CDP_STATUS_INITED;
    return JNI_TRUE;
}

API(jint, GetCDPStatus)(JNIEnv *env, jclass cls)
{
    return cdpStatus;
}

/* The stand-in's own version 1.1: major in the high 16 bits, minor in the low ones. */
API(jint, GetVersion)(JNIEnv *env, jclass cls)
{
    return (1 << 16) | 1;
}
