/*
 * Stand-in for libmirrlyengine, the app's native proxy engine (core/ProxyLibrary.kt, loaded through
 * JNA). It is NOT the real engine: it rebuilds no MTProto, WireGuard or AmneziaWG. It exports the
 * functions the app calls and does plain, real work behind them:
 *   - StartProxy listens on host:port and accepts and counts connections and bytes (MTProto is
 *     not spoken: what a client sends is read and counted, nothing is answered);
 *   - StartSocks5Proxy listens on host:port as a SOCKS5 server (RFC 1928), with the username and
 *     password from SetSocks5Auth (RFC 1929) when set, and relays CONNECT to the asked target;
 *   - StopProxy closes the listener and every open connection;
 *   - SetUplinkMode, SetSocks5UplinkMode, SetCfProxyConfig and SetPoolSize keep what they are
 *     given, and GetStats reports it;
 *   - GetStats, GetUsefulRxSliJson, GetWarmPoolStatusJson and GetSecurityPostureReportJson return
 *     JSON computed from what happened (connections, bytes, uptime); there is no warm pool;
 *   - PingHost and PingWorker open a TCP connection and time it;
 *   - GetEngineSecurityState never reports the engine authorized.
 * Strings are returned malloc'd; FreeString frees them. Built by prepare.sh with gcc.
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define MODE_NONE 0
#define MODE_MTPROTO 1
#define MODE_SOCKS5 2
#define MAX_CONNS 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int listen_fd = -1;
static int mode = MODE_NONE;
static pthread_t accept_thread;
static int accept_running = 0;
static long long started_at_ms = 0;
static long long conns_total = 0, conns_bad = 0, auth_failures = 0, relayed = 0;
static long long rx_bytes = 0, tx_bytes = 0; /* rx: towards the client, tx: from the client */
static int active_conns = 0;
static int conn_fds[MAX_CONNS];
static char socks_user[256] = "", socks_pass[256] = "";
static int socks5_uplink_mode = 0, uplink_mode = 0;
static char last_error[512] = "";
static char secret_hex[33] = "";
static char cache_dir[512] = "";
static int pool_size = 0;
static int cf_proxy_enabled = 0;
static char cf_proxy_domain[256] = "";

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static char *jdup(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    char *out = NULL;
    if (vasprintf(&out, fmt, ap) < 0) out = NULL;
    va_end(ap);
    return out;
}

void FreeString(char *p) { free(p); }

static void add_counter(long long *c, long long v) {
    pthread_mutex_lock(&lock);
    *c += v;
    pthread_mutex_unlock(&lock);
}

static int track(int fd) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CONNS; i++) {
        if (conn_fds[i] < 0) {
            conn_fds[i] = fd;
            active_conns++;
            conns_total++;
            pthread_mutex_unlock(&lock);
            return 1;
        }
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

static void untrack(int fd) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CONNS; i++) {
        if (conn_fds[i] == fd) {
            conn_fds[i] = -1;
            active_conns--;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    close(fd);
}

static int read_full(int fd, unsigned char *buf, int n) {
    int got = 0;
    while (got < n) {
        ssize_t r = recv(fd, buf + got, n - got, 0);
        if (r <= 0) return -1;
        got += (int)r;
    }
    return got;
}

static int write_full(int fd, const unsigned char *buf, int n) {
    int put = 0;
    while (put < n) {
        ssize_t w = send(fd, buf + put, n - put, MSG_NOSIGNAL);
        if (w <= 0) return -1;
        put += (int)w;
    }
    return put;
}

/* Connects with a timeout; returns the socket or -1 and sets errno. */
static int connect_timeout(const char *host, int port, int timeout_ms) {
    struct addrinfo hints, *res = NULL, *ai;
    char portstr[16];
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(portstr, sizeof portstr, "%d", port);
    if (getaddrinfo(host, portstr, &hints, &res) != 0) { errno = EHOSTUNREACH; return -2; }
    int fd = -1;
    for (ai = res; ai; ai = ai->ai_next) {
        fd = socket(ai->ai_family, SOCK_STREAM, 0);
        if (fd < 0) continue;
        int fl = fcntl(fd, F_GETFL, 0);
        fcntl(fd, F_SETFL, fl | O_NONBLOCK);
        int rc = connect(fd, ai->ai_addr, ai->ai_addrlen);
        if (rc < 0 && errno == EINPROGRESS) {
            struct pollfd p = { fd, POLLOUT, 0 };
            rc = poll(&p, 1, timeout_ms);
            if (rc == 0) { errno = ETIMEDOUT; rc = -1; }
            else if (rc > 0) {
                int err = 0; socklen_t len = sizeof err;
                getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
                if (err) { errno = err; rc = -1; } else rc = 0;
            }
        }
        if (rc == 0) { fcntl(fd, F_SETFL, fl); break; }
        int saved = errno; close(fd); fd = -1; errno = saved;
    }
    freeaddrinfo(res);
    return fd;
}

/* Copies both ways until either side closes. */
static void relay(int client, int remote) {
    unsigned char buf[16384];
    struct pollfd p[2] = { { client, POLLIN, 0 }, { remote, POLLIN, 0 } };
    for (;;) {
        if (poll(p, 2, -1) < 0) { if (errno == EINTR) continue; break; }
        if (p[0].revents & (POLLIN | POLLHUP | POLLERR)) {
            ssize_t r = recv(client, buf, sizeof buf, 0);
            if (r <= 0 || write_full(remote, buf, (int)r) < 0) break;
            add_counter(&tx_bytes, r);
        }
        if (p[1].revents & (POLLIN | POLLHUP | POLLERR)) {
            ssize_t r = recv(remote, buf, sizeof buf, 0);
            if (r <= 0 || write_full(client, buf, (int)r) < 0) break;
            add_counter(&rx_bytes, r);
        }
    }
}

static void socks5_reply(int fd, unsigned char code) {
    unsigned char rep[10] = { 5, code, 0, 1, 0, 0, 0, 0, 0, 0 };
    write_full(fd, rep, 10);
}

static void serve_socks5(int fd) {
    unsigned char b[512];
    char user[256], pass[256];
    pthread_mutex_lock(&lock);
    strcpy(user, socks_user);
    strcpy(pass, socks_pass);
    pthread_mutex_unlock(&lock);
    int need_auth = user[0] != 0;

    if (read_full(fd, b, 2) < 0 || b[0] != 5) goto bad;
    int nmethods = b[1];
    if (read_full(fd, b, nmethods) < 0) goto bad;
    unsigned char want = need_auth ? 2 : 0, chosen = 0xFF;
    for (int i = 0; i < nmethods; i++) if (b[i] == want) chosen = want;
    unsigned char sel[2] = { 5, chosen };
    write_full(fd, sel, 2);
    if (chosen == 0xFF) { add_counter(&auth_failures, 1); goto bad; }
    if (need_auth) {
        char u[256], p[256];
        if (read_full(fd, b, 2) < 0 || b[0] != 1) goto bad;
        int ulen = b[1];
        if (read_full(fd, (unsigned char *)u, ulen) < 0) goto bad;
        u[ulen] = 0;
        if (read_full(fd, b, 1) < 0) goto bad;
        int plen = b[0];
        if (read_full(fd, (unsigned char *)p, plen) < 0) goto bad;
        p[plen] = 0;
        int ok = strcmp(u, user) == 0 && strcmp(p, pass) == 0;
        unsigned char st[2] = { 1, ok ? 0 : 1 };
        write_full(fd, st, 2);
        if (!ok) { add_counter(&auth_failures, 1); goto bad; }
    }
    if (read_full(fd, b, 4) < 0 || b[0] != 5) goto bad;
    if (b[1] != 1) { socks5_reply(fd, 7); goto bad; } /* only CONNECT */
    char host[256];
    int atyp = b[3];
    if (atyp == 1) {
        if (read_full(fd, b, 4) < 0) goto bad;
        inet_ntop(AF_INET, b, host, sizeof host);
    } else if (atyp == 4) {
        if (read_full(fd, b, 16) < 0) goto bad;
        inet_ntop(AF_INET6, b, host, sizeof host);
    } else if (atyp == 3) {
        if (read_full(fd, b, 1) < 0) goto bad;
        int n = b[0];
        if (read_full(fd, (unsigned char *)host, n) < 0) goto bad;
        host[n] = 0;
    } else { socks5_reply(fd, 8); goto bad; }
    if (read_full(fd, b, 2) < 0) goto bad;
    int port = (b[0] << 8) | b[1];
    int remote = connect_timeout(host, port, 10000);
    if (remote < 0) {
        socks5_reply(fd, errno == ECONNREFUSED ? 5 : errno == ETIMEDOUT ? 6 : 4);
        goto bad;
    }
    socks5_reply(fd, 0);
    add_counter(&relayed, 1);
    relay(fd, remote);
    close(remote);
    return;
bad:
    add_counter(&conns_bad, 1);
}

static void serve_mtproto(int fd) {
    unsigned char buf[16384];
    ssize_t r;
    while ((r = recv(fd, buf, sizeof buf, 0)) > 0) add_counter(&tx_bytes, r);
}

static void *conn_main(void *arg) {
    int fd = (int)(long)arg;
    int m;
    pthread_mutex_lock(&lock);
    m = mode;
    pthread_mutex_unlock(&lock);
    if (m == MODE_SOCKS5) serve_socks5(fd); else serve_mtproto(fd);
    untrack(fd);
    return NULL;
}

static void *accept_main(void *arg) {
    int lfd = (int)(long)arg;
    for (;;) {
        int fd = accept(lfd, NULL, NULL);
        if (fd < 0) {
            if (errno == EINTR || errno == ECONNABORTED) continue;
            break; /* listener closed by StopProxy */
        }
        int one = 1;
        setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
        if (!track(fd)) { close(fd); continue; }
        pthread_t t;
        pthread_attr_t at;
        pthread_attr_init(&at);
        pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
        if (pthread_create(&t, &at, conn_main, (void *)(long)fd) != 0) untrack(fd);
        pthread_attr_destroy(&at);
    }
    return NULL;
}

int StopProxy(void);

/* Returns 0 when listening, or a negative errno (e.g. -EADDRINUSE) when the bind failed. */
static int start_listener(const char *host, int port, int new_mode) {
    StopProxy();
    struct addrinfo hints, *res = NULL;
    char portstr[16];
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_PASSIVE | AI_NUMERICHOST;
    snprintf(portstr, sizeof portstr, "%d", port);
    const char *h = (host && host[0]) ? host : "127.0.0.1";
    int gai = getaddrinfo(h, portstr, &hints, &res);
    if (gai != 0) {
        hints.ai_flags = AI_PASSIVE;
        gai = getaddrinfo(h, portstr, &hints, &res);
    }
    int err = 0, fd = -1;
    if (gai != 0) {
        err = EADDRNOTAVAIL;
    } else {
        fd = socket(res->ai_family, SOCK_STREAM, 0);
        int one = 1;
        if (fd < 0) err = errno;
        else if (setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one),
                 bind(fd, res->ai_addr, res->ai_addrlen) < 0 || listen(fd, 128) < 0) {
            err = errno; close(fd); fd = -1;
        }
        freeaddrinfo(res);
    }
    pthread_mutex_lock(&lock);
    if (fd < 0) {
        snprintf(last_error, sizeof last_error,
                 "{\"code\":%d,\"kind\":\"%s\",\"host\":\"%s\",\"port\":%d,\"message\":\"%s\"}",
                 -err, err == EADDRINUSE ? "ADDR_IN_USE" : err == EACCES ? "PERMISSION_DENIED" : "BIND_FAILED",
                 h, port, strerror(err));
        pthread_mutex_unlock(&lock);
        return -err;
    }
    last_error[0] = 0;
    listen_fd = fd;
    mode = new_mode;
    started_at_ms = now_ms();
    conns_total = conns_bad = auth_failures = relayed = rx_bytes = tx_bytes = 0;
    accept_running = pthread_create(&accept_thread, NULL, accept_main, (void *)(long)fd) == 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

void SetSecret(const char *secret) {
    pthread_mutex_lock(&lock);
    snprintf(secret_hex, sizeof secret_hex, "%s", secret ? secret : "");
    pthread_mutex_unlock(&lock);
}

/* "dd" + the 16-byte secret in hex; a random one is made on first use when none was set. */
char *GetSecretWithPrefix(void) {
    pthread_mutex_lock(&lock);
    if (!secret_hex[0]) {
        unsigned char r[16];
        FILE *f = fopen("/dev/urandom", "rb");
        if (!f || fread(r, 1, 16, f) != 16) for (int i = 0; i < 16; i++) r[i] = (unsigned char)rand();
        if (f) fclose(f);
        for (int i = 0; i < 16; i++) sprintf(secret_hex + 2 * i, "%02x", r[i]);
    }
    char *s = jdup("dd%s", secret_hex);
    pthread_mutex_unlock(&lock);
    return s;
}

void SetCfProxyCacheDir(const char *dir) {
    pthread_mutex_lock(&lock);
    snprintf(cache_dir, sizeof cache_dir, "%s", dir ? dir : "");
    pthread_mutex_unlock(&lock);
}

int SetPoolSize(int size) {
    pthread_mutex_lock(&lock);
    pool_size = size;
    pthread_mutex_unlock(&lock);
    return 0;
}

int StartProxy(const char *host, int port, const char *dcIps, const char *secret, int verbose) {
    (void)dcIps; (void)verbose;
    if (secret && secret[0]) SetSecret(secret);
    return start_listener(host, port, MODE_MTPROTO);
}

int StartSocks5Proxy(const char *host, int port, int verbose) {
    (void)verbose;
    return start_listener(host, port, MODE_SOCKS5);
}

int StopProxy(void) {
    pthread_mutex_lock(&lock);
    int fd = listen_fd, had = accept_running;
    listen_fd = -1;
    accept_running = 0;
    mode = MODE_NONE;
    for (int i = 0; i < MAX_CONNS; i++) if (conn_fds[i] >= 0) shutdown(conn_fds[i], SHUT_RDWR);
    pthread_mutex_unlock(&lock);
    if (fd >= 0) {
        shutdown(fd, SHUT_RDWR);
        close(fd);
    }
    if (had) pthread_join(accept_thread, NULL);
    return 0;
}

__attribute__((constructor)) static void init_fds(void) {
    for (int i = 0; i < MAX_CONNS; i++) conn_fds[i] = -1;
}

void SetSocks5Auth(const char *username, const char *password) {
    pthread_mutex_lock(&lock);
    snprintf(socks_user, sizeof socks_user, "%s", username ? username : "");
    snprintf(socks_pass, sizeof socks_pass, "%s", password ? password : "");
    pthread_mutex_unlock(&lock);
}

void SetSocks5UplinkMode(int m) { pthread_mutex_lock(&lock); socks5_uplink_mode = m; pthread_mutex_unlock(&lock); }
int GetSocks5UplinkMode(void) { return socks5_uplink_mode; }
void SetUplinkMode(int m) { pthread_mutex_lock(&lock); uplink_mode = m; pthread_mutex_unlock(&lock); }

/* The MTProto uplink: through the user's worker at userDomain (enabled) or the Anycast CDN. */
void SetCfProxyConfig(int enabled, const char *userDomain) {
    pthread_mutex_lock(&lock);
    cf_proxy_enabled = enabled;
    snprintf(cf_proxy_domain, sizeof cf_proxy_domain, "%s", userDomain ? userDomain : "");
    pthread_mutex_unlock(&lock);
}

static const char *mode_name(int m) {
    return m == MODE_SOCKS5 ? "socks5" : m == MODE_MTPROTO ? "mtproto" : "none";
}

char *GetStats(void) {
    pthread_mutex_lock(&lock);
    long long up = mode == MODE_NONE ? 0 : (now_ms() - started_at_ms) / 1000;
    char *s = jdup("{\"running\":%s,\"mode\":\"%s\",\"active_connections\":%d,\"total_connections\":%lld,"
                   "\"bad_connections\":%lld,\"auth_failures\":%lld,\"relayed\":%lld,"
                   "\"bytes_received\":%lld,\"bytes_sent\":%lld,\"uptime_sec\":%lld,"
                   "\"uplink_mode\":%d,\"socks5_uplink_mode\":%d,\"pool_size\":%d,"
                   "\"cf_proxy_enabled\":%s,\"cf_proxy_domain\":\"%s\"}",
                   mode == MODE_NONE ? "false" : "true", mode_name(mode), active_conns, conns_total,
                   conns_bad, auth_failures, relayed, rx_bytes, tx_bytes, up, uplink_mode, socks5_uplink_mode, pool_size,
                   cf_proxy_enabled ? "true" : "false", cf_proxy_domain);
    pthread_mutex_unlock(&lock);
    return s;
}

char *GetUsefulRxSliJson(void) {
    pthread_mutex_lock(&lock);
    char *s = jdup("{\"transport\":\"%s\",\"tls_enabled\":false,\"active_conns\":%d,\"connections_total\":%lld,"
                   "\"connections_bad\":%lld,\"rx_bytes\":%lld,\"tx_bytes\":%lld,"
                   "\"balancer_useful_success_count\":%lld,\"vpn_established\":false}",
                   mode_name(mode), active_conns, conns_total, conns_bad, rx_bytes, tx_bytes,
                   mode == MODE_SOCKS5 ? relayed : conns_total - conns_bad);
    pthread_mutex_unlock(&lock);
    return s;
}

/* There is no warm pool in the stand-in: nothing ready, nothing targeted. */
char *GetWarmPoolStatusJson(void) {
    return jdup("{\"ready_total\":0,\"target_total\":0,\"in_flight_total\":0}");
}

/* No transport cascade runs here. */
int GetActiveCascadeStage(void) { return 0; }

char *GetLastStartError(void) {
    pthread_mutex_lock(&lock);
    char *s = jdup("%s", last_error);
    pthread_mutex_unlock(&lock);
    return s;
}

/* 0 = not authorized. The stand-in never reports the engine authorized. */
int GetEngineSecurityState(void) { return 0; }

char *GetSecurityPostureReportJson(void) {
    return jdup("{\"engine\":\"stand-in\",\"engine_authorized\":false,\"security_state\":%d}",
                GetEngineSecurityState());
}

static char *ping(const char *host, int port, int timeout_ms) {
    if (!host || !host[0]) return jdup("{\"success\":false,\"rtt_ms\":-1,\"error\":\"empty host\"}");
    long long t0 = now_ms();
    int fd = connect_timeout(host, port, timeout_ms > 0 ? timeout_ms : 3000);
    long long rtt = now_ms() - t0;
    if (fd < 0) {
        const char *e = fd == -2 ? "dns failure" : strerror(errno);
        return jdup("{\"success\":false,\"rtt_ms\":-1,\"host\":\"%s\",\"port\":%d,\"error\":\"%s\"}", host, port, e);
    }
    close(fd);
    return jdup("{\"success\":true,\"rtt_ms\":%lld,\"host\":\"%s\",\"port\":%d,\"error\":\"\"}", rtt, host, port);
}

char *PingHost(const char *host, int port, int timeoutMs) { return ping(host, port, timeoutMs); }

/* domain may carry ":port"; without it the worker is reached on 443. */
char *PingWorker(const char *domain, int timeoutMs) {
    char host[256];
    int port = 443;
    snprintf(host, sizeof host, "%s", domain ? domain : "");
    char *colon = strrchr(host, ':');
    if (colon && strchr(host, ':') == colon) { port = atoi(colon + 1); *colon = 0; }
    return ping(host, port, timeoutMs);
}
