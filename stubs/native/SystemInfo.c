/*
 * Stand-in for SystemInfo.dll, the Windows native library behind
 * com.quavovel.common.util.systemInfo.SystemInfo. Linux figures are read
 * from /proc/meminfo, /proc/stat, statvfs() and uname().
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <sys/statvfs.h>
#include <sys/utsname.h>

static long meminfo(const char *key)
{
	char line[256];
	long kb = -1;
	size_t n = strlen(key);
	FILE *f = fopen("/proc/meminfo", "r");
	if (!f)
		return -1;
	while (fgets(line, sizeof line, f))
		if (!strncmp(line, key, n) && line[n] == ':') {
			sscanf(line + n + 1, "%ld", &kb);
			break;
		}
	fclose(f);
	return kb;
}

static int cpu_times(unsigned long long *busy, unsigned long long *total)
{
	unsigned long long v[8] = {0};
	FILE *f = fopen("/proc/stat", "r");
	int i, n;
	if (!f)
		return -1;
	n = fscanf(f, "cpu %llu %llu %llu %llu %llu %llu %llu %llu",
		   &v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7]);
	fclose(f);
	if (n < 4)
		return -1;
	*total = 0;
	for (i = 0; i < 8; i++)
		*total += v[i];
	*busy = *total - v[3] - v[4];	/* minus idle and iowait */
	return 0;
}

JNIEXPORT jlong JNICALL
Java_com_quavovel_common_util_systemInfo_SystemInfo_totalPhysicalMemory(JNIEnv *env, jclass cls)
{
	return meminfo("MemTotal");
}

JNIEXPORT jlong JNICALL
Java_com_quavovel_common_util_systemInfo_SystemInfo_availPhysicalMemory(JNIEnv *env, jclass cls)
{
	return meminfo("MemAvailable");
}

/* share of busy CPU time over a 100 ms window, 0..1 */
JNIEXPORT jfloat JNICALL
Java_com_quavovel_common_util_systemInfo_SystemInfo_cpuUtilization(JNIEnv *env, jclass cls)
{
	unsigned long long b1, t1, b2, t2;
	if (cpu_times(&b1, &t1))
		return 0;
	usleep(100000);
	if (cpu_times(&b2, &t2) || t2 == t1)
		return 0;
	return (jfloat) (b2 - b1) / (jfloat) (t2 - t1);
}

JNIEXPORT jlong JNICALL
Java_com_quavovel_common_util_systemInfo_SystemInfo_availDiskSpace(JNIEnv *env, jclass cls, jstring path)
{
	struct statvfs s;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int rc = statvfs(p, &s);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (rc)
		return -1;
	return (jlong) ((unsigned long long) s.f_bavail * s.f_frsize / 1024);
}

JNIEXPORT jstring JNICALL
Java_com_quavovel_common_util_systemInfo_SystemInfo_osName(JNIEnv *env, jclass cls)
{
	struct utsname u;
	char buf[sizeof u.sysname + sizeof u.release + 2];
	if (uname(&u))
		return (*env)->NewStringUTF(env, "Linux");
	snprintf(buf, sizeof buf, "%s %s", u.sysname, u.release);
	return (*env)->NewStringUTF(env, buf);
}
