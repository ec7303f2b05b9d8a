/*
 * Stand-in for the VM's native library orii: Sockets Direct Protocol sockets
 * (com.oracle.net.Sdp) and the bytes waiting on a descriptor (OSInfo).
 *
 * SDP runs over InfiniBand, a device these machines lack. A socket is
 * converted by putting a socket of the SDP address family in place of its
 * descriptor where the kernel offers that family; else the stream socket of
 * the family the kernel has is kept.
 */
#include <jni.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>

#ifndef AF_INET_SDP
#define AF_INET_SDP 27
#endif

static jint fd_of(JNIEnv *env, jobject fdobj) {
    if (!fdobj)
        return -1;
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fdobj), "fd", "I");
    return (*env)->GetIntField(env, fdobj, f);
}

static void convert(JNIEnv *env, jobject fdobj) {
    int fd = fd_of(env, fdobj);
    if (fd < 0)
        return;
    int s = socket(AF_INET_SDP, SOCK_STREAM, 0);
    if (s < 0)
        return; /* no SDP here: the stream socket stays */
    dup2(s, fd);
    close(s);
}

/* The descriptor of a socket's impl, created by the socket's own getImpl(). */
static jobject impl_fd(JNIEnv *env, jobject socket) {
    jclass c = (*env)->GetObjectClass(env, socket);
    jmethodID get_impl = (*env)->GetMethodID(env, c, "getImpl", "()Ljava/net/SocketImpl;");
    jobject impl = get_impl ? (*env)->CallObjectMethod(env, socket, get_impl) : NULL;
    if (!impl)
        return NULL;
    jclass si = (*env)->FindClass(env, "java/net/SocketImpl");
    jmethodID get_fd = (*env)->GetMethodID(env, si, "getFileDescriptor", "()Ljava/io/FileDescriptor;");
    return (*env)->CallObjectMethod(env, impl, get_fd);
}

static jobject channel_fd(JNIEnv *env, jobject channel) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, channel), "fd", "Ljava/io/FileDescriptor;");
    return f ? (*env)->GetObjectField(env, channel, f) : NULL;
}

JNIEXPORT void JNICALL Java_com_oracle_net_Sdp_convertSocket(JNIEnv *env, jclass cls, jobject socket) {
    convert(env, impl_fd(env, socket));
}

JNIEXPORT void JNICALL Java_com_oracle_net_Sdp_convertServerSocket(JNIEnv *env, jclass cls, jobject socket) {
    convert(env, impl_fd(env, socket));
}

JNIEXPORT void JNICALL Java_com_oracle_net_Sdp_convertSocketChannel(JNIEnv *env, jclass cls, jobject channel) {
    convert(env, channel_fd(env, channel));
}

JNIEXPORT void JNICALL Java_com_oracle_net_Sdp_convertServerSocketChannel(JNIEnv *env, jclass cls, jobject channel) {
    convert(env, channel_fd(env, channel));
}

/* Bytes waiting to be read on the descriptor, -1 on failure. */
JNIEXPORT jint JNICALL Java_jrockit_ext_io_OSInfo_getBytesAvailable0(JNIEnv *env, jobject self, jlong fd) {
    int n;
    return ioctl((int)fd, FIONREAD, &n) == 0 ? n : -1;
}
