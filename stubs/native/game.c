/*
 * Stand-in for the game engine (libgame), the native code that can't be had here. It has the JNI
 * functions of every method the Java side declares native; each prints one line naming the call
 * and its arguments. The line goes through the JVM's System.out, so it lands in order with the
 * Java side's output and a test can read it there.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jclass printStream = (*env)->FindClass(env, "java/io/PrintStream");
	jobject out = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");

	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static void sayTouch(JNIEnv *env, const char *name, jint pointerId, jfloat x, jfloat y)
{
	char line[128];

	snprintf(line, sizeof line, "engine: %s(%d, %g, %g)", name, (int) pointerId, x, y);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onBackButton(JNIEnv *env, jclass cls)
{
	say(env, "engine: onBackButton()");
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onMenuButton(JNIEnv *env, jclass cls)
{
	say(env, "engine: onMenuButton()");
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onSearchButton(JNIEnv *env, jclass cls)
{
	say(env, "engine: onSearchButton()");
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onTouchBegin(JNIEnv *env, jclass cls,
	jint pointerId, jfloat x, jfloat y)
{
	sayTouch(env, "onTouchBegin", pointerId, x, y);
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onTouchMove(JNIEnv *env, jclass cls,
	jint pointerId, jfloat x, jfloat y)
{
	sayTouch(env, "onTouchMove", pointerId, x, y);
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onTouchEnd(JNIEnv *env, jclass cls,
	jint pointerId, jfloat x, jfloat y)
{
	sayTouch(env, "onTouchEnd", pointerId, x, y);
}

JNIEXPORT void JNICALL Java_com_telvinix_TwistedLandsShadowTown_InAppBilling_onPurchaseEvent(JNIEnv *env,
	jclass cls, jstring itemId, jint type)
{
	char line[256];
	const char *item = (*env)->GetStringUTFChars(env, itemId, NULL);

	snprintf(line, sizeof line, "engine: onPurchaseEvent(%s, %d)", item, (int) type);
	(*env)->ReleaseStringUTFChars(env, itemId, item);
	say(env, line);
}
