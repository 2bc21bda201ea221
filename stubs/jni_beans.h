/*
 * Helpers that the stand-ins of the native libraries share: Java strings into C text of TEXT bytes,
 * which the including file defines, and beans made and filled through their public fields.
 */
#include <jni.h>
#include <stdio.h>

static void text(JNIEnv *env, jstring value, char *out)
{
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    snprintf(out, TEXT, "%s", chars ? chars : "");
    if (chars)
        (*env)->ReleaseStringUTFChars(env, value, chars);
}

static jobject newBean(JNIEnv *env, const char *name)
{
    jclass cls = (*env)->FindClass(env, name);
    jobject bean = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, cls);
    return bean;
}

static void setField(JNIEnv *env, jobject bean, const char *name, const char *type, jvalue value)
{
    jclass cls = (*env)->GetObjectClass(env, bean);
    jfieldID field = (*env)->GetFieldID(env, cls, name, type);
    (*env)->DeleteLocalRef(env, cls);
    switch (type[0]) {
    case 'J': (*env)->SetLongField(env, bean, field, value.j); break;
    case 'I': (*env)->SetIntField(env, bean, field, value.i); break;
    case 'Z': (*env)->SetBooleanField(env, bean, field, value.z); break;
    default: (*env)->SetObjectField(env, bean, field, value.l);
    }
}

static void setLong(JNIEnv *env, jobject bean, const char *name, long long value)
{
    setField(env, bean, name, "J", (jvalue){ .j = value });
}

static void setInt(JNIEnv *env, jobject bean, const char *name, int value)
{
    setField(env, bean, name, "I", (jvalue){ .i = value });
}

static void setBool(JNIEnv *env, jobject bean, const char *name, int value)
{
    setField(env, bean, name, "Z", (jvalue){ .z = value ? JNI_TRUE : JNI_FALSE });
}

static void setText(JNIEnv *env, jobject bean, const char *name, const char *value)
{
    jstring string = (*env)->NewStringUTF(env, value);
    setField(env, bean, name, "Ljava/lang/String;", (jvalue){ .l = string });
    (*env)->DeleteLocalRef(env, string);
}
