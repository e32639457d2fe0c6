/*
 * libUCMAP: the native part of cn.braverex.gridgis.display.NewDisplayTransformation.
 * Map points (x, y pairs) become screen points the way DisplayTransformation.fromMapPoint maps
 * them: ((x - originX) / zoom, (originY - y) / zoom), turned about the centre when rotated, or
 * moved first by the filter's fromMapPoint. The result goes into the caller's buffer:
 * buffer[0] = point count, then x, y pairs. A point that falls on the same pixel as the one
 * before it is left out.
 */
#include <jni.h>

static double originX, originY, centerX, centerY;
static float zoom, sinAngle, cosAngle;

JNIEXPORT void JNICALL Java_cn_braverex_gridgis_display_NewDisplayTransformation_init(JNIEnv *env,
		jobject self, jdouble ox, jdouble oy, jfloat z, jfloat s, jfloat c, jdouble cx, jdouble cy)
{
	originX = ox;
	originY = oy;
	zoom = z;
	sinAngle = s;
	cosAngle = c;
	centerX = cx;
	centerY = cy;
}

/* mode 0 plain, 1 rotated, 2 filtered */
static jfloatArray convert(JNIEnv *env, jdoubleArray points, jfloatArray buffer, jobject filter, int mode)
{
	jsize n = (*env)->GetArrayLength(env, points) / 2;
	jsize max = ((*env)->GetArrayLength(env, buffer) - 1) / 2;
	jclass pointClass = NULL;
	jmethodID newPoint = NULL, getX = NULL, getY = NULL, fromMapPoint = NULL;
	if (mode == 2) {
		pointClass = (*env)->FindClass(env, "cn/braverex/gridgis/geometry/Point");
		jclass iPoint = (*env)->FindClass(env, "cn/braverex/gridgis/geometry/IPoint");
		if (pointClass == NULL || iPoint == NULL)
			return NULL;
		newPoint = (*env)->GetMethodID(env, pointClass, "<init>", "(DD)V");
		getX = (*env)->GetMethodID(env, iPoint, "getX", "()D");
		getY = (*env)->GetMethodID(env, iPoint, "getY", "()D");
		fromMapPoint = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, filter), "fromMapPoint",
				"(Lcn/braverex/gridgis/geometry/IPoint;Lcn/braverex/gridgis/geometry/IPoint;)Lcn/braverex/gridgis/geometry/IPoint;");
		if (newPoint == NULL || getX == NULL || getY == NULL || fromMapPoint == NULL)
			return NULL;
	}
	jdouble *xy = (*env)->GetDoubleArrayElements(env, points, NULL);
	jfloat *out = (*env)->GetFloatArrayElements(env, buffer, NULL);
	int count = 0;
	for (jsize i = 0; i < n && count < max; i++) {
		double x = xy[i * 2], y = xy[i * 2 + 1];
		if (mode == 2) {
			jobject src = (*env)->NewObject(env, pointClass, newPoint, x, y);
			jobject dest = (*env)->NewObject(env, pointClass, newPoint, 0.0, 0.0);
			jobject moved = (*env)->CallObjectMethod(env, filter, fromMapPoint, src, dest);
			if ((*env)->ExceptionCheck(env))
				break;
			if (moved != NULL) {
				x = (*env)->CallDoubleMethod(env, moved, getX);
				y = (*env)->CallDoubleMethod(env, moved, getY);
				(*env)->DeleteLocalRef(env, moved);
			}
			(*env)->DeleteLocalRef(env, src);
			(*env)->DeleteLocalRef(env, dest);
		}
		double sx = (x - originX) / zoom;
		double sy = (originY - y) / zoom;
		if (mode == 1) {
			double dx = sx - centerX, dy = sy - centerY;
			sx = cosAngle * dx - sinAngle * dy + centerX;
			sy = sinAngle * dx + cosAngle * dy + centerY;
		}
		if (count > 0 && (int) sx == (int) out[count * 2 - 1] && (int) sy == (int) out[count * 2])
			continue;
		out[count * 2 + 1] = (jfloat) sx;
		out[count * 2 + 2] = (jfloat) sy;
		count++;
	}
	out[0] = (jfloat) count;
	(*env)->ReleaseFloatArrayElements(env, buffer, out, 0);
	(*env)->ReleaseDoubleArrayElements(env, points, xy, JNI_ABORT);
	return buffer;
}

JNIEXPORT jfloatArray JNICALL Java_cn_braverex_gridgis_display_NewDisplayTransformation_toScreen(JNIEnv *env,
		jobject self, jdoubleArray points, jfloatArray buffer)
{
	return convert(env, points, buffer, NULL, 0);
}

JNIEXPORT jfloatArray JNICALL Java_cn_braverex_gridgis_display_NewDisplayTransformation_toScreenWithRotate(JNIEnv *env,
		jobject self, jdoubleArray points, jfloatArray buffer)
{
	return convert(env, points, buffer, NULL, 1);
}

JNIEXPORT jfloatArray JNICALL Java_cn_braverex_gridgis_display_NewDisplayTransformation_toScreenWithFilter(JNIEnv *env,
		jobject self, jdoubleArray points, jfloatArray buffer, jobject filter)
{
	return convert(env, points, buffer, filter, 2);
}
