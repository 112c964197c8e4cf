/*
 * Stand-in for porivonet.dll, the Windows native library behind
 * com.quavovel.common.modules.nativenet.ICMPSocket: sends one ICMP echo
 * request with the packet's TTL over a raw IPv4 socket (needs root or
 * CAP_NET_RAW) and fills the reply fields that ICMPPacket reads: the
 * replying address (the target, or the router whose "time exceeded"
 * came back), the ICMP type and code, and the round trip in ms.
 * A timeout returns null, which ICMPSocket.send reports as an IOException.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <poll.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/ip.h>
#include <netinet/ip_icmp.h>
#include <sys/socket.h>

static volatile unsigned short next_seq;

static void throw_io(JNIEnv *env, const char *what)
{
	char msg[256];
	jclass cls = (*env)->FindClass(env, "java/io/IOException");
	snprintf(msg, sizeof msg, "%s: %s", what, strerror(errno));
	if (cls)
		(*env)->ThrowNew(env, cls, msg);
}

static unsigned short cksum(const void *buf, int len)
{
	const unsigned short *p = buf;
	unsigned long sum = 0;
	for (; len > 1; len -= 2)
		sum += *p++;
	if (len)
		sum += *(const unsigned char *) p;
	sum = (sum >> 16) + (sum & 0xffff);
	sum += sum >> 16;
	return (unsigned short) ~sum;
}

static long long now_us(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

static int parse_addr(JNIEnv *env, jstring s, struct sockaddr_in *sa)
{
	const char *p;
	int ok;
	if (!s) {
		errno = EDESTADDRREQ;
		return 0;
	}
	p = (*env)->GetStringUTFChars(env, s, NULL);
	memset(sa, 0, sizeof *sa);
	sa->sin_family = AF_INET;
	ok = inet_pton(AF_INET, p, &sa->sin_addr) == 1;
	(*env)->ReleaseStringUTFChars(env, s, p);
	if (!ok)
		errno = EAFNOSUPPORT;
	return ok;
}

/* The socket is opened per packet, so here we only check that we may open one. */
JNIEXPORT void JNICALL
Java_com_quavovel_common_modules_nativenet_ICMPSocket_initSocket(JNIEnv *env, jobject self)
{
	int fd = socket(AF_INET, SOCK_RAW, IPPROTO_ICMP);
	if (fd < 0)
		throw_io(env, "Cannot open raw ICMP socket");
	else
		close(fd);
}

JNIEXPORT void JNICALL
Java_com_quavovel_common_modules_nativenet_ICMPSocket_closeSocket(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL
Java_com_quavovel_common_modules_nativenet_ICMPSocket_connectNative(JNIEnv *env, jobject self, jstring dest)
{
	struct sockaddr_in sa;
	if (!parse_addr(env, dest, &sa))
		throw_io(env, "Not an IPv4 address");
}

JNIEXPORT jobject JNICALL
Java_com_quavovel_common_modules_nativenet_ICMPSocket_sendPacket(JNIEnv *env, jobject self, jobject pkt)
{
	jclass scls = (*env)->GetObjectClass(env, self);
	jclass pcls = (*env)->GetObjectClass(env, pkt);
	jstring dest = (*env)->GetObjectField(env, self,
		(*env)->GetFieldID(env, scls, "destAddr", "Ljava/lang/String;"));
	int ttl = (*env)->GetIntField(env, pkt, (*env)->GetFieldID(env, pcls, "ttl", "I"));
	long long timeout = (*env)->GetLongField(env, pkt, (*env)->GetFieldID(env, pcls, "timeout", "J"));
	struct sockaddr_in to, from;
	unsigned char out[64], in[1500];
	struct icmphdr *req = (struct icmphdr *) out;
	unsigned short id = (unsigned short) getpid();
	unsigned short seq = __sync_add_and_fetch(&next_seq, 1);
	long long start, deadline;
	char addr[INET_ADDRSTRLEN];
	int fd;

	if (!parse_addr(env, dest, &to)) {
		throw_io(env, "Not connected to an IPv4 address");
		return NULL;
	}
	if ((fd = socket(AF_INET, SOCK_RAW, IPPROTO_ICMP)) < 0) {
		throw_io(env, "Cannot open raw ICMP socket");
		return NULL;
	}
	if (ttl > 0 && setsockopt(fd, IPPROTO_IP, IP_TTL, &ttl, sizeof ttl) < 0) {
		throw_io(env, "Cannot set TTL");
		close(fd);
		return NULL;
	}
	memset(out, 0, sizeof out);
	req->type = ICMP_ECHO;
	req->un.echo.id = htons(id);
	req->un.echo.sequence = htons(seq);
	req->checksum = cksum(out, sizeof out);
	start = now_us();
	deadline = start + (timeout > 0 ? timeout : 5000) * 1000;
	if (sendto(fd, out, sizeof out, 0, (struct sockaddr *) &to, sizeof to) < 0) {
		throw_io(env, "Cannot send ICMP echo");
		close(fd);
		return NULL;
	}
	for (;;) {
		struct pollfd pfd = { fd, POLLIN, 0 };
		socklen_t flen = sizeof from;
		long long left = (deadline - now_us()) / 1000;
		struct iphdr *ip = (struct iphdr *) in;
		struct icmphdr *rep, *orig;
		ssize_t n;
		int hl;

		if (left <= 0 || poll(&pfd, 1, (int) left) <= 0)
			break;
		if ((n = recvfrom(fd, in, sizeof in, 0, (struct sockaddr *) &from, &flen)) <= 0)
			continue;
		hl = ip->ihl * 4;
		if (n < hl + 8)
			continue;
		rep = (struct icmphdr *) (in + hl);
		if (rep->type == ICMP_ECHOREPLY) {
			if (rep->un.echo.id != htons(id) || rep->un.echo.sequence != htons(seq))
				continue;
		} else if (rep->type == ICMP_TIME_EXCEEDED || rep->type == ICMP_DEST_UNREACH) {
			/* the router quotes our IP header and the first 8 bytes of our echo */
			struct iphdr *oip = (struct iphdr *) (in + hl + 8);
			if (n < hl + 8 + 20 || n < hl + 8 + oip->ihl * 4 + 8)
				continue;
			orig = (struct icmphdr *) ((unsigned char *) oip + oip->ihl * 4);
			if (orig->type != ICMP_ECHO || orig->un.echo.id != htons(id)
			    || orig->un.echo.sequence != htons(seq))
				continue;
		} else
			continue;

		close(fd);
		inet_ntop(AF_INET, &from.sin_addr, addr, sizeof addr);
		(*env)->SetObjectField(env, pkt, (*env)->GetFieldID(env, pcls, "srcAddr", "Ljava/lang/String;"),
				       (*env)->NewStringUTF(env, addr));
		(*env)->SetIntField(env, pkt, (*env)->GetFieldID(env, pcls, "type", "I"), rep->type);
		(*env)->SetIntField(env, pkt, (*env)->GetFieldID(env, pcls, "headerCode", "I"), rep->code);
		(*env)->SetLongField(env, pkt, (*env)->GetFieldID(env, pcls, "responseTime", "J"),
				     (now_us() - start + 500) / 1000);
		return pkt;
	}
	close(fd);
	return NULL;
}
