/*
 * Stand-in for the RDMA device and its native library: the JNI natives of RDMASocketImpl,
 * RDMASocketInputStream and RDMASocketOutputStream, loaded with -agentpath:.
 *
 * The fabric is this one machine. Each RDMA endpoint is a Unix-domain stream socket in the
 * abstract namespace named after its port ("rdma:7000"), so RDMA has a port space of its own
 * beside TCP's; the bytes move through the kernel between processes.
 */
#include <errno.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <jni.h>

/* java.net.SocketOptions */
#define J_TCP_NODELAY  0x0001
#define J_SO_REUSEADDR 0x0004
#define J_SO_KEEPALIVE 0x0008
#define J_SO_BINDADDR  0x000F
#define J_SO_LINGER    0x0080
#define J_SO_SNDBUF    0x1001
#define J_SO_RCVBUF    0x1002
#define J_SO_OOBINLINE 0x1003

/* The native data of one socket */
typedef struct {
  int fd;         /* the endpoint */
  int port;       /* its port in the RDMA port space, 0 until bound */
  int nodelay;    /* TCP_NODELAY, kept here: a Unix socket has none */
  jobject addr;   /* the local address, for SO_BINDADDR */
} rdma_t;

/* The connect request a client sends first: the address it connected to and its port */
typedef struct {
  jint port;
  jint len;
  jbyte addr[16];
} request_t;

static jfieldID addressID, portID, localportID, containerAddrID;
static jmethodID getAddressID, getByAddressID, intValueID;
static jclass inetAddressClass;

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
  (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

static void throwErrno(JNIEnv *env, int err) {
  if (err == ECONNRESET)
    throwNew(env, "sun/net/ConnectionResetException", "Connection reset");
  else
    throwNew(env, "java/net/SocketException", strerror(err));
}

static rdma_t *socketData(JNIEnv *env, jlong ptr) {
  if (!ptr)
    throwNew(env, "java/net/SocketException", "Socket closed");
  return (rdma_t *)(intptr_t)ptr;
}

static struct sockaddr *name(struct sockaddr_un *sa, int port) {
  memset(sa, 0, sizeof *sa);
  sa->sun_family = AF_UNIX;
  snprintf(sa->sun_path + 1, sizeof sa->sun_path - 1, "rdma:%d", port);
  return (struct sockaddr *)sa;
}

static void setAddr(JNIEnv *env, rdma_t *d, jobject addr) {
  if (d->addr)
    (*env)->DeleteGlobalRef(env, d->addr);
  d->addr = (*env)->NewGlobalRef(env, addr);
}

/* Waits up to timeout ms (0: no limit) for the events; 0 when the time ran out */
static int await(rdma_t *d, short events, jint timeout) {
  struct pollfd p = { d->fd, events, 0 };
  return poll(&p, 1, timeout ? timeout : -1);
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
  return JNI_OK;
}

JNIEXPORT void JNICALL Java_java_net_RDMASocketImpl_initProtoRDMA(JNIEnv *env, jclass cls) {
  jclass c = (*env)->FindClass(env, "java/net/SocketImpl");
  addressID = (*env)->GetFieldID(env, c, "address", "Ljava/net/InetAddress;");
  portID = (*env)->GetFieldID(env, c, "port", "I");
  localportID = (*env)->GetFieldID(env, c, "localport", "I");
  c = (*env)->FindClass(env, "java/net/InetAddressContainer");
  containerAddrID = (*env)->GetFieldID(env, c, "addr", "Ljava/net/InetAddress;");
  inetAddressClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/net/InetAddress"));
  getAddressID = (*env)->GetMethodID(env, inetAddressClass, "getAddress", "()[B");
  getByAddressID = (*env)->GetStaticMethodID(env, inetAddressClass, "getByAddress", "([B)Ljava/net/InetAddress;");
  intValueID = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Integer"), "intValue", "()I");
}

JNIEXPORT jlong JNICALL Java_java_net_RDMASocketImpl_socketCreateRDMA(JNIEnv *env, jobject this, jobject fdObj) {
  rdma_t *d = calloc(1, sizeof *d);
  if (d && (d->fd = socket(AF_UNIX, SOCK_STREAM, 0)) >= 0)
    return (jlong)(intptr_t)d;
  throwNew(env, "java/io/IOException", strerror(errno));
  free(d);
  return 0;
}

JNIEXPORT void JNICALL Java_java_net_RDMASocketImpl_socketBindRDMA(JNIEnv *env, jobject this, jobject addr, jint port, jlong ptr) {
  rdma_t *d = socketData(env, ptr);
  struct sockaddr_un sa;
  if (!d)
    return;
  /* Port 0 takes the port the plain bind chose, so both port spaces agree */
  if (!port)
    port = (*env)->GetIntField(env, this, localportID);
  if (bind(d->fd, name(&sa, port), sizeof sa) < 0) {
    throwNew(env, errno == EADDRINUSE ? "java/net/BindException" : "java/net/SocketException", strerror(errno));
    return;
  }
  d->port = port;
  setAddr(env, d, addr);
}

JNIEXPORT void JNICALL Java_java_net_RDMASocketImpl_socketListenRDMA(JNIEnv *env, jobject this, jint count, jlong ptr) {
  rdma_t *d = socketData(env, ptr);
  if (d && listen(d->fd, count) < 0)
    throwNew(env, "java/net/SocketException", strerror(errno));
}

JNIEXPORT void JNICALL Java_java_net_RDMASocketImpl_socketConnectRDMA(JNIEnv *env, jobject this, jobject addr, jint port, jlong ptr, jint timeout) {
  static int next = 0;
  rdma_t *d = socketData(env, ptr);
  struct sockaddr_un sa;
  struct timeval tv = { timeout / 1000, timeout % 1000 * 1000 };
  request_t rq = { 0 };
  jbyteArray bytes;
  int i, err;
  if (!d)
    return;
  /* Take a free port in the ephemeral range of the RDMA port space */
  if (!next)
    next = 32768 + getpid() % 28232;
  for (i = 0; !d->port && i < 28232; i++, next = (next < 60999) ? next + 1 : 32768) {
    if (bind(d->fd, name(&sa, next), sizeof sa) == 0)
      d->port = next;
  }
  setsockopt(d->fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
  err = connect(d->fd, name(&sa, port), sizeof sa) < 0 ? errno : 0;
  tv.tv_sec = tv.tv_usec = 0;
  setsockopt(d->fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
  if (err == EAGAIN) {
    throwNew(env, "java/net/SocketTimeoutException", "Connection timed out");
  } else if (err == ECONNREFUSED || err == ENOENT) {
    throwNew(env, "java/net/ConnectException", "Connection refused");
  } else if (err) {
    throwNew(env, "java/net/SocketException", strerror(err));
  } else {
    /* Every endpoint lives on this machine: the address connected to is our own */
    bytes = (*env)->CallObjectMethod(env, addr, getAddressID);
    rq.port = d->port;
    rq.len = (*env)->GetArrayLength(env, bytes);
    (*env)->GetByteArrayRegion(env, bytes, 0, rq.len, rq.addr);
    if (send(d->fd, &rq, sizeof rq, MSG_NOSIGNAL) != sizeof rq) {
      throwErrno(env, errno);
      return;
    }
    setAddr(env, d, addr);
    (*env)->SetIntField(env, this, localportID, d->port);
  }
}

JNIEXPORT jlong JNICALL Java_java_net_RDMASocketImpl_socketAcceptRDMA(JNIEnv *env, jobject this, jobject s, jlong ptr, jint timeout) {
  rdma_t *d = socketData(env, ptr), *c;
  request_t rq;
  jbyteArray bytes;
  int fd;
  if (!d)
    return 0;
  if (await(d, POLLIN, timeout) == 0) {
    throwNew(env, "java/net/SocketTimeoutException", "Accept timed out");
    return 0;
  }
  if ((fd = accept(d->fd, NULL, NULL)) < 0) {
    throwErrno(env, errno);
    return 0;
  }
  if (recv(fd, &rq, sizeof rq, MSG_WAITALL) != sizeof rq || !(c = calloc(1, sizeof *c))) {
    close(fd);
    throwNew(env, "java/net/SocketException", "No connect request");
    return 0;
  }
  c->fd = fd;
  c->port = d->port;
  bytes = (*env)->NewByteArray(env, rq.len);
  (*env)->SetByteArrayRegion(env, bytes, 0, rq.len, rq.addr);
  setAddr(env, c, (*env)->CallStaticObjectMethod(env, inetAddressClass, getByAddressID, bytes));
  (*env)->SetObjectField(env, s, addressID, c->addr);
  (*env)->SetIntField(env, s, portID, rq.port);
  (*env)->SetIntField(env, s, localportID, d->port);
  return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL Java_java_net_RDMASocketImpl_socketCloseRDMA(JNIEnv *env, jobject this, jboolean rundown, jlong ptr) {
  rdma_t *d = socketData(env, ptr);
  if (!d)
    return;
  /* A deferred close only wakes the threads blocked on the endpoint; the data stays */
  if (rundown) {
    shutdown(d->fd, SHUT_RDWR);
    return;
  }
  close(d->fd);
  if (d->addr)
    (*env)->DeleteGlobalRef(env, d->addr);
  free(d);
}

JNIEXPORT void JNICALL Java_java_net_RDMASocketImpl_socketShutdownRDMA(JNIEnv *env, jobject this, jint howto, jlong ptr) {
  rdma_t *d = socketData(env, ptr);
  if (d && shutdown(d->fd, howto == 0 ? SHUT_RD : howto == 1 ? SHUT_WR : SHUT_RDWR) < 0)
    throwErrno(env, errno);
}

JNIEXPORT void JNICALL Java_java_net_RDMASocketImpl_socketSendUrgentDataRDMA(JNIEnv *env, jobject this, jint data, jlong ptr) {
  rdma_t *d = socketData(env, ptr);
  char b = (char)data;
  if (d && send(d->fd, &b, 1, MSG_OOB | MSG_NOSIGNAL) < 0)
    throwErrno(env, errno);
}

/* The SOL_SOCKET option a Unix socket has for a java.net.SocketOptions one, else -1 */
static int optionName(jint opt) {
  switch (opt) {
    case J_SO_REUSEADDR: return SO_REUSEADDR;
    case J_SO_KEEPALIVE: return SO_KEEPALIVE;
    case J_SO_LINGER:    return SO_LINGER;
    case J_SO_SNDBUF:    return SO_SNDBUF;
    case J_SO_RCVBUF:    return SO_RCVBUF;
    case J_SO_OOBINLINE: return SO_OOBINLINE;
  }
  return -1;
}

JNIEXPORT void JNICALL Java_java_net_RDMASocketImpl_socketSetOptionRDMA(JNIEnv *env, jobject this, jint opt, jboolean on, jobject value, jlong ptr) {
  rdma_t *d = socketData(env, ptr);
  struct linger l = { on, 0 };
  int optname = optionName(opt), v = on, r = 0;
  if (!d)
    return;
  if (opt == J_TCP_NODELAY) {
    d->nodelay = on;
  } else if (optname >= 0) {
    if (opt == J_SO_LINGER || opt == J_SO_SNDBUF || opt == J_SO_RCVBUF)
      v = on ? (*env)->CallIntMethod(env, value, intValueID) : 0;
    l.l_linger = v;
    r = (opt == J_SO_LINGER) ? setsockopt(d->fd, SOL_SOCKET, optname, &l, sizeof l)
                             : setsockopt(d->fd, SOL_SOCKET, optname, &v, sizeof v);
  }
  if (r < 0)
    throwErrno(env, errno);
}

JNIEXPORT jint JNICALL Java_java_net_RDMASocketImpl_socketGetOptionRDMA(JNIEnv *env, jobject this, jint opt, jobject container, jlong ptr) {
  rdma_t *d = socketData(env, ptr);
  struct linger l = { 0, 0 };
  socklen_t len = sizeof l;
  int optname = optionName(opt), v = 0;
  if (!d)
    return -1;
  if (opt == J_TCP_NODELAY)
    return d->nodelay ? 1 : -1;
  if (opt == J_SO_BINDADDR) {
    (*env)->SetObjectField(env, container, containerAddrID, d->addr);
    return 0;
  }
  if (optname < 0)
    return -1;
  if (opt == J_SO_LINGER) {
    if (getsockopt(d->fd, SOL_SOCKET, optname, &l, &len) < 0)
      throwErrno(env, errno);
    return l.l_onoff ? l.l_linger : -1;
  }
  len = sizeof v;
  if (getsockopt(d->fd, SOL_SOCKET, optname, &v, &len) < 0)
    throwErrno(env, errno);
  return (opt == J_SO_SNDBUF || opt == J_SO_RCVBUF) ? v : (v ? 1 : -1);
}

JNIEXPORT jint JNICALL Java_java_net_RDMASocketImpl_socketAvailableRDMA(JNIEnv *env, jobject this, jlong ptr) {
  rdma_t *d = socketData(env, ptr);
  int n = 0;
  if (d && ioctl(d->fd, FIONREAD, &n) < 0)
    throwErrno(env, errno);
  return n;
}

/* The streams need no lookups of their own: initProtoRDMA has run before any stream exists */
JNIEXPORT void JNICALL Java_java_net_RDMASocketInputStream_init(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_java_net_RDMASocketOutputStream_init(JNIEnv *env, jclass cls) {
}

/* Reads up to len bytes; direct receives straight into the Java array */
static jint readSome(JNIEnv *env, jlong ptr, jbyteArray b, jint off, jint len, jint timeout, int direct) {
  rdma_t *d = socketData(env, ptr);
  char buf[8192];
  jbyte *a;
  int n, err;
  if (!d)
    return -1;
  do {
    if (await(d, POLLIN, timeout) == 0) {
      throwNew(env, "java/net/SocketTimeoutException", "Read timed out");
      return -1;
    }
    if (direct) {
      a = (*env)->GetPrimitiveArrayCritical(env, b, NULL);
      n = recv(d->fd, a + off, len, MSG_DONTWAIT);
      err = errno;
      (*env)->ReleasePrimitiveArrayCritical(env, b, a, 0);
    } else {
      n = recv(d->fd, buf, len < (jint)sizeof buf ? len : (jint)sizeof buf, MSG_DONTWAIT);
      err = errno;
      if (n > 0)
        (*env)->SetByteArrayRegion(env, b, off, n, (jbyte *)buf);
    }
  } while (n < 0 && err == EAGAIN);
  if (n < 0)
    throwErrno(env, err);
  return n > 0 ? n : -1;
}

/* Writes all len bytes; direct sends from the Java array itself */
static void writeAll(JNIEnv *env, jlong ptr, jbyteArray b, jint off, jint len, int direct) {
  rdma_t *d = socketData(env, ptr);
  char buf[8192];
  jbyte *a;
  int n, err, pending;
  socklen_t sl = sizeof pending;
  while (d && len > 0) {
    await(d, POLLOUT, 0);
    if (direct) {
      a = (*env)->GetPrimitiveArrayCritical(env, b, NULL);
      n = send(d->fd, a + off, len, MSG_DONTWAIT | MSG_NOSIGNAL);
      err = errno;
      (*env)->ReleasePrimitiveArrayCritical(env, b, a, JNI_ABORT);
    } else {
      n = len < (jint)sizeof buf ? len : (jint)sizeof buf;
      (*env)->GetByteArrayRegion(env, b, off, n, (jbyte *)buf);
      n = send(d->fd, buf, n, MSG_DONTWAIT | MSG_NOSIGNAL);
      err = errno;
    }
    /* A reset the endpoint holds is reported before the broken pipe, as TCP does */
    if (n < 0 && err == EPIPE && !getsockopt(d->fd, SOL_SOCKET, SO_ERROR, &pending, &sl) && pending)
      err = pending;
    if (n < 0 && err != EAGAIN) {
      throwErrno(env, err);
      return;
    }
    if (n > 0) {
      off += n;
      len -= n;
    }
  }
}

JNIEXPORT jint JNICALL Java_java_net_RDMASocketInputStream_socketRead0(JNIEnv *env, jobject this, jlong ptr, jbyteArray b, jint off, jint len, jint timeout) {
  return readSome(env, ptr, b, off, len, timeout, 0);
}

JNIEXPORT jint JNICALL Java_java_net_RDMASocketInputStream_socketRead0Direct(JNIEnv *env, jobject this, jlong ptr, jbyteArray b, jint off, jint len, jint timeout) {
  return readSome(env, ptr, b, off, len, timeout, 1);
}

JNIEXPORT void JNICALL Java_java_net_RDMASocketOutputStream_socketWrite0(JNIEnv *env, jobject this, jlong ptr, jbyteArray b, jint off, jint len) {
  writeAll(env, ptr, b, off, len, 0);
}

JNIEXPORT void JNICALL Java_java_net_RDMASocketOutputStream_socketWrite0Direct(JNIEnv *env, jobject this, jlong ptr, jbyteArray b, jint off, jint len) {
  writeAll(env, ptr, b, off, len, 1);
}
