/*
 * Stand-in for the native VTL library, libvtljni.so, which drives a virtual tape library, a device
 * that no machine here has. It is not the library: it keeps tape libraries, vaults and tapes in
 * memory for the life of the process, so that the calls of com.evtavan.msa.jni.Vtl, and
 * Pool.GetFileSpaceSize, run. Calls that change something return 0, or -1 when refused; calls that
 * create something return the new ID; calls that fill a list return how many they added.
 * getLastError returns the code of the last refusal. Sign-in is not rebuilt: any non-empty user
 * and password are taken.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/statvfs.h>

#define TEXT 256
#define MAX_LIBRARIES 64
#define MAX_VAULTS 256
#define MAX_TAPES 4096
#define MAX_DRIVES 16
/* Each library numbers its elements from its ID times this block, so that a number names one element. */
#define ELEMENT_BLOCK 1000
/* Element types as SCSI media changers number them. */
#define STORAGE_ELEMENT 2
#define IMPORT_EXPORT_ELEMENT 3
#define DATA_TRANSFER_ELEMENT 4
#define ERROR_ARGUMENT 1
#define ERROR_NOT_FOUND 2
#define ERROR_IN_USE 3
#define ERROR_FULL 4
#define BEANS "com/evtavan/msa/bean/"

#include "../jni_beans.h"

typedef struct {
    int id;
    const char *vendor, *product, *revision;
    int firstDrive, firstSlot, firstPort, firstChanger, maxDrives, maxSlots, maxPorts;
} LibraryType;

static const LibraryType libraryTypes[] = {
    { 1, "VIRTUAL", "TAPE LIBRARY", "0100", 1, 100, 900, 0, MAX_DRIVES, 500, 16 },
};
static const char *driveTypes[] = { "LTO-5", "LTO-6" };

typedef struct {
    int used, drives, slots, ports;
    const LibraryType *type;
    char name[TEXT], serial[TEXT], guid[TEXT], driveNames[MAX_DRIVES][TEXT];
} Library;

typedef struct {
    int used, vault, element, ltfs, spanning, worm;
    char barcode[TEXT], type[TEXT];
} Tape;

static Library libraries[MAX_LIBRARIES];
static int libraryCount;
static struct { int used; char name[TEXT]; } vaults[MAX_VAULTS];
static int vaultCount;
static Tape tapes[MAX_TAPES];
static int tapeCount;
static int lastError;

static int refuse(int code)
{
    lastError = code;
    return -1;
}

static Library *library(int id)
{
    return id >= 1 && id <= libraryCount && libraries[id - 1].used ? &libraries[id - 1] : NULL;
}

static int vaultExists(int id)
{
    return id >= 1 && id <= vaultCount && vaults[id - 1].used;
}

static Tape *tape(int id)
{
    return id >= 1 && id <= tapeCount && tapes[id - 1].used ? &tapes[id - 1] : NULL;
}

/* The type of the element with that number, or 0 when no library has it. */
static int elementType(int number)
{
    Library *l = library(number / ELEMENT_BLOCK);
    int offset = number % ELEMENT_BLOCK;
    if (!l)
        return 0;
    if (offset >= l->type->firstDrive && offset < l->type->firstDrive + l->drives)
        return DATA_TRANSFER_ELEMENT;
    if (offset >= l->type->firstSlot && offset < l->type->firstSlot + l->slots)
        return STORAGE_ELEMENT;
    if (offset >= l->type->firstPort && offset < l->type->firstPort + l->ports)
        return IMPORT_EXPORT_ELEMENT;
    return 0;
}

static int tapeAt(int element)
{
    for (int i = 0; i < tapeCount; i++)
        if (tapes[i].used && tapes[i].element == element)
            return i + 1;
    return 0;
}

static int newTape(const char *barcode, const char *type, int vault)
{
    Tape *t = &tapes[tapeCount];
    memset(t, 0, sizeof *t);
    t->used = 1;
    t->vault = vault;
    snprintf(t->barcode, TEXT, "%s", barcode);
    snprintf(t->type, TEXT, "%s", type);
    return ++tapeCount;
}

/* Adds the item to the ArrayList and frees its local reference. */
static void add(JNIEnv *env, jobject list, jobject item)
{
    jclass cls = (*env)->GetObjectClass(env, list);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z"), item);
    (*env)->ExceptionCheck(env);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, item);
}

#define VTL(type, name) JNIEXPORT type JNICALL Java_com_evtavan_msa_jni_Vtl_##name

VTL(jint, getLastError)(JNIEnv *env, jobject self)
{
    return lastError;
}

VTL(jint, userLogin)(JNIEnv *env, jobject self, jstring user, jstring password)
{
    char name[TEXT], secret[TEXT];
    text(env, user, name);
    text(env, password, secret);
    return name[0] && secret[0] ? 0 : refuse(ERROR_ARGUMENT);
}

VTL(jint, getTapeLibraryTypes)(JNIEnv *env, jobject self, jobject list)
{
    int count = sizeof libraryTypes / sizeof libraryTypes[0];
    for (int i = 0; i < count; i++) {
        const LibraryType *t = &libraryTypes[i];
        jobject bean = newBean(env, BEANS "TapeLibraryTypeInformation");
        setInt(env, bean, "id", t->id);
        setText(env, bean, "vendorID", t->vendor);
        setText(env, bean, "productID", t->product);
        setText(env, bean, "revision", t->revision);
        setInt(env, bean, "firstDriveNumber", t->firstDrive);
        setInt(env, bean, "firstSlotNumber", t->firstSlot);
        setInt(env, bean, "firstPortNumber", t->firstPort);
        setInt(env, bean, "firstChangerNumber", t->firstChanger);
        setInt(env, bean, "maxNumberOfDrive", t->maxDrives);
        setInt(env, bean, "maxNumberOfSlot", t->maxSlots);
        setInt(env, bean, "maxNumberOfPort", t->maxPorts);
        add(env, list, bean);
    }
    return count;
}

VTL(jint, getDriveTypes)(JNIEnv *env, jobject self, jobject list)
{
    int count = sizeof driveTypes / sizeof driveTypes[0];
    for (int i = 0; i < count; i++)
        add(env, list, (*env)->NewStringUTF(env, driveTypes[i]));
    return count;
}

VTL(jint, createTapeLibrary)(JNIEnv *env, jobject self, jstring name, jint typeId, jint drives, jint slots, jint ports)
{
    const LibraryType *type = NULL;
    for (size_t i = 0; i < sizeof libraryTypes / sizeof libraryTypes[0]; i++)
        if (libraryTypes[i].id == typeId)
            type = &libraryTypes[i];
    if (!type)
        return refuse(ERROR_NOT_FOUND);
    if (drives < 0 || slots < 0 || ports < 0 || drives > type->maxDrives || slots > type->maxSlots || ports > type->maxPorts)
        return refuse(ERROR_ARGUMENT);
    if (libraryCount == MAX_LIBRARIES)
        return refuse(ERROR_FULL);
    Library *l = &libraries[libraryCount++];
    memset(l, 0, sizeof *l);
    l->used = 1;
    l->type = type;
    l->drives = drives;
    l->slots = slots;
    l->ports = ports;
    text(env, name, l->name);
    snprintf(l->serial, TEXT, "VTL%07d", libraryCount);
    snprintf(l->guid, TEXT, "00000000-0000-0000-0000-%012d", libraryCount);
    for (int i = 0; i < MAX_DRIVES; i++)
        snprintf(l->driveNames[i], TEXT, "Drive %d", i + 1);
    return libraryCount;
}

VTL(jint, getTapeLibraryInfo)(JNIEnv *env, jobject self, jint id, jobject bean)
{
    Library *l = library(id);
    if (!l)
        return refuse(ERROR_NOT_FOUND);
    int base = id * ELEMENT_BLOCK, count = 0;
    for (int i = 0; i < tapeCount; i++)
        count += tapes[i].used && tapes[i].element / ELEMENT_BLOCK == id;
    setInt(env, bean, "id", id);
    setText(env, bean, "name", l->name);
    setText(env, bean, "vendorID", l->type->vendor);
    setText(env, bean, "productID", l->type->product);
    setText(env, bean, "revision", l->type->revision);
    setText(env, bean, "serialNumber", l->serial);
    setText(env, bean, "GUID", l->guid);
    setInt(env, bean, "firstDriveNumber", base + l->type->firstDrive);
    setInt(env, bean, "numberOfDrives", l->drives);
    setInt(env, bean, "firstSlotNumber", base + l->type->firstSlot);
    setInt(env, bean, "numberOfSlots", l->slots);
    setInt(env, bean, "firstPortNumber", base + l->type->firstPort);
    setInt(env, bean, "numberOfPorts", l->ports);
    setInt(env, bean, "firstChangerNumber", base + l->type->firstChanger);
    setInt(env, bean, "numberOfChangers", 1);
    setInt(env, bean, "numberOfTapes", count);
    return 0;
}

VTL(jint, getTapeLibrarysInfo)(JNIEnv *env, jobject self, jobject list)
{
    int count = 0;
    for (int id = 1; id <= libraryCount; id++) {
        if (!library(id))
            continue;
        jobject bean = newBean(env, BEANS "TapeLibraryInformation");
        Java_com_evtavan_msa_jni_Vtl_getTapeLibraryInfo(env, self, id, bean);
        add(env, list, bean);
        count++;
    }
    return count;
}

/* Tapes in the library go back to their vaults. */
VTL(jint, deleteTapeLibrary)(JNIEnv *env, jobject self, jint id)
{
    Library *l = library(id);
    if (!l)
        return refuse(ERROR_NOT_FOUND);
    for (int i = 0; i < tapeCount; i++)
        if (tapes[i].element / ELEMENT_BLOCK == id)
            tapes[i].element = 0;
    l->used = 0;
    return 0;
}

VTL(jint, getTapeLibraryDrivesInfo)(JNIEnv *env, jobject self, jint id, jobject list)
{
    Library *l = library(id);
    if (!l)
        return refuse(ERROR_NOT_FOUND);
    for (int i = 0; i < l->drives; i++)
        add(env, list, newBean(env, BEANS "DriveInformation"));
    return l->drives;
}

VTL(jint, renameDrive)(JNIEnv *env, jobject self, jint driveId, jint driveAddress, jstring driveName)
{
    if (elementType(driveId) != DATA_TRANSFER_ELEMENT)
        return refuse(ERROR_NOT_FOUND);
    Library *l = library(driveId / ELEMENT_BLOCK);
    text(env, driveName, l->driveNames[driveId % ELEMENT_BLOCK - l->type->firstDrive]);
    return 0;
}

static void addElements(JNIEnv *env, jobject list, int id, int first, int count, const char *label, Library *l)
{
    for (int i = 0; i < count; i++) {
        int number = id * ELEMENT_BLOCK + first + i, tapeId = tapeAt(number);
        char name[TEXT];
        snprintf(name, TEXT, "%s %d", label, i + 1);
        jobject bean = newBean(env, BEANS "PortInformation");
        setText(env, bean, "name", l ? l->driveNames[i] : name);
        setInt(env, bean, "nubmer", number);
        setBool(env, bean, "full", tapeId != 0);
        setInt(env, bean, "tapeID", tapeId);
        setInt(env, bean, "tapeLibraryID", id);
        add(env, list, bean);
    }
}

VTL(jint, getTapeLibraryElementsInfo)(JNIEnv *env, jobject self, jint id, jobject list)
{
    Library *l = library(id);
    if (!l)
        return refuse(ERROR_NOT_FOUND);
    addElements(env, list, id, l->type->firstSlot, l->slots, "Slot", NULL);
    addElements(env, list, id, l->type->firstDrive, l->drives, "Drive", l);
    addElements(env, list, id, l->type->firstPort, l->ports, "I/O", NULL);
    return l->slots + l->drives + l->ports;
}

VTL(jint, modifyTapeLibraryElement)(JNIEnv *env, jobject self, jint type, jint id, jint capacity)
{
    Library *l = library(id);
    if (!l)
        return refuse(ERROR_NOT_FOUND);
    int *count = NULL, max = 0;
    switch (type) {
    case STORAGE_ELEMENT: count = &l->slots; max = l->type->maxSlots; break;
    case DATA_TRANSFER_ELEMENT: count = &l->drives; max = l->type->maxDrives; break;
    case IMPORT_EXPORT_ELEMENT: count = &l->ports; max = l->type->maxPorts; break;
    }
    if (!count || capacity < 0 || capacity > max)
        return refuse(ERROR_ARGUMENT);
    *count = capacity;
    return 0;
}

VTL(jint, createVault)(JNIEnv *env, jobject self, jstring name)
{
    if (vaultCount == MAX_VAULTS)
        return refuse(ERROR_FULL);
    vaults[vaultCount].used = 1;
    text(env, name, vaults[vaultCount].name);
    return ++vaultCount;
}

static int tapesOf(int vault)
{
    int count = 0;
    for (int i = 0; i < tapeCount; i++)
        count += tapes[i].used && tapes[i].vault == vault;
    return count;
}

VTL(jint, getVaults)(JNIEnv *env, jobject self, jobject list)
{
    int count = 0;
    for (int id = 1; id <= vaultCount; id++) {
        if (!vaultExists(id))
            continue;
        jobject bean = newBean(env, BEANS "VaultInformation");
        setInt(env, bean, "id", id);
        setText(env, bean, "name", vaults[id - 1].name);
        setInt(env, bean, "numberOfTapes", tapesOf(id));
        add(env, list, bean);
        count++;
    }
    return count;
}

VTL(jint, deleteVault)(JNIEnv *env, jobject self, jint id)
{
    if (!vaultExists(id))
        return refuse(ERROR_NOT_FOUND);
    if (tapesOf(id) > 0)
        return refuse(ERROR_IN_USE);
    vaults[id - 1].used = 0;
    return 0;
}

VTL(jstring, createTape)(JNIEnv *env, jobject self, jstring prefix, jstring tapeType, jint count, jint vault,
                         jboolean ltfs, jboolean spanning)
{
    if (!vaultExists(vault) || count < 1 || tapeCount + count > MAX_TAPES) {
        refuse(vaultExists(vault) ? ERROR_ARGUMENT : ERROR_NOT_FOUND);
        return NULL;
    }
    char start[TEXT], type[TEXT], barcode[TEXT];
    text(env, prefix, start);
    text(env, tapeType, type);
    char *barcodes = calloc(count, TEXT + 1);
    for (int i = 0; i < count; i++) {
        snprintf(barcode, TEXT, "%.240s%06d", start, tapeCount + 1);
        Tape *t = &tapes[newTape(barcode, type, vault) - 1];
        t->ltfs = ltfs;
        t->spanning = spanning;
        strcat(strcat(barcodes, i ? "," : ""), t->barcode);
    }
    jstring result = (*env)->NewStringUTF(env, barcodes);
    free(barcodes);
    return result;
}

VTL(jint, getTapesInfo)(JNIEnv *env, jobject self, jint vault, jint start, jint limit, jobject list)
{
    if (!vaultExists(vault))
        return refuse(ERROR_NOT_FOUND);
    int skipped = 0, added = 0;
    for (int i = 0; i < tapeCount && added < limit; i++) {
        if (!tapes[i].used || tapes[i].vault != vault || skipped++ < start)
            continue;
        add(env, list, (*env)->NewStringUTF(env, tapes[i].barcode));
        added++;
    }
    return added;
}

VTL(jint, modifyTape)(JNIEnv *env, jobject self, jint tapeId, jstring barcode, jboolean ltfs, jboolean spanning,
                      jboolean worm, jint vault)
{
    Tape *t = tape(tapeId);
    if (!t || !vaultExists(vault))
        return refuse(ERROR_NOT_FOUND);
    text(env, barcode, t->barcode);
    t->ltfs = ltfs;
    t->spanning = spanning;
    t->worm = worm;
    t->vault = vault;
    return 0;
}

VTL(jint, deleteTape)(JNIEnv *env, jobject self, jint tapeId)
{
    Tape *t = tape(tapeId);
    if (!t)
        return refuse(ERROR_NOT_FOUND);
    t->used = 0;
    return 0;
}

/* Into the drive when a drive is given, else into the slot; the place must be empty. */
VTL(jint, moveMedia)(JNIEnv *env, jobject self, jint tapeId, jint slotId, jint driveId)
{
    Tape *t = tape(tapeId);
    int target = driveId > 0 ? driveId : slotId;
    if (!t || elementType(target) != (driveId > 0 ? DATA_TRANSFER_ELEMENT : STORAGE_ELEMENT))
        return refuse(ERROR_NOT_FOUND);
    if (tapeAt(target))
        return refuse(ERROR_IN_USE);
    t->element = target;
    return 0;
}

VTL(jint, dismountTape)(JNIEnv *env, jobject self, jint driveId, jint slotId)
{
    int tapeId = tapeAt(driveId);
    if (!tapeId || elementType(driveId) != DATA_TRANSFER_ELEMENT)
        return refuse(ERROR_NOT_FOUND);
    return Java_com_evtavan_msa_jni_Vtl_moveMedia(env, self, tapeId, slotId, 0);
}

VTL(jint, exportTape)(JNIEnv *env, jobject self, jint tapeId)
{
    Tape *t = tape(tapeId);
    if (!t)
        return refuse(ERROR_NOT_FOUND);
    t->element = 0;
    return 0;
}

VTL(jint, importTape)(JNIEnv *env, jobject self, jstring tapeType, jstring barcode, jint vault)
{
    if (!vaultExists(vault))
        return refuse(ERROR_NOT_FOUND);
    if (tapeCount == MAX_TAPES)
        return refuse(ERROR_FULL);
    char code[TEXT], type[TEXT];
    text(env, barcode, code);
    text(env, tapeType, type);
    return newTape(code, type, vault);
}

/* One CPUInfo per processor of /proc/cpuinfo, with the load averages of /proc/loadavg in hundredths. */
VTL(jint, getCPUInfo)(JNIEnv *env, jobject self, jobject list)
{
    double load[3] = { 0, 0, 0 };
    FILE *file = fopen("/proc/loadavg", "r");
    if (file) {
        if (fscanf(file, "%lf %lf %lf", &load[0], &load[1], &load[2]) != 3)
            load[0] = load[1] = load[2] = 0;
        fclose(file);
    }
    file = fopen("/proc/cpuinfo", "r");
    if (!file)
        return refuse(ERROR_NOT_FOUND);
    char line[TEXT];
    int count = 0, value;
    double mhz;
    jobject bean = NULL;
    while (fgets(line, sizeof line, file)) {
        char *colon = strchr(line, ':');
        if (!colon)
            continue;
        if (strncmp(line, "processor", 9) == 0 && sscanf(colon + 1, "%d", &value) == 1) {
            if (bean)
                add(env, list, bean);
            bean = newBean(env, BEANS "CPUInfo");
            count++;
            setInt(env, bean, "id", value);
            setLong(env, bean, "loadavg_1m", (long long)(load[0] * 100));
            setLong(env, bean, "loadavg_5m", (long long)(load[1] * 100));
            setLong(env, bean, "loadavg_15m", (long long)(load[2] * 100));
        } else if (bean && strncmp(line, "physical id", 11) == 0 && sscanf(colon + 1, "%d", &value) == 1) {
            setInt(env, bean, "physical_id", value);
        } else if (bean && strncmp(line, "core id", 7) == 0 && sscanf(colon + 1, "%d", &value) == 1) {
            setInt(env, bean, "core_id", value);
        } else if (bean && strncmp(line, "cpu MHz", 7) == 0 && sscanf(colon + 1, "%lf", &mhz) == 1) {
            setInt(env, bean, "freq", (int)mhz);
            setInt(env, bean, "current_freq", (int)mhz);
        }
    }
    if (bean)
        add(env, list, bean);
    fclose(file);
    return count;
}

JNIEXPORT jlong JNICALL Java_com_evtavan_msa_jni_Pool_GetFileSpaceSize(JNIEnv *env, jobject self, jstring path)
{
    char name[TEXT * 4];
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(name, sizeof name, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    struct statvfs fs;
    return statvfs(name, &fs) == 0 ? (jlong)fs.f_bavail * fs.f_frsize : -1;
}
