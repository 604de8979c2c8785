/*
 * Stand-in for the VPN part of libmirrlyengine, the app's native engine (core/ProxyLibrary.kt,
 * loaded through JNA; the proxy part is engine.c). It is NOT WireGuard or AmneziaWG: there is no
 * Noise handshake and no encryption. What it does for real:
 *   - SetAwgConfig checks the INI it gets: an [Interface] with a 32-byte base64 PrivateKey and an
 *     Address, a [Peer] with a 32-byte base64 PublicKey and an Endpoint host:port, numeric
 *     Jc/Jmin/Jmax/S1/S2/H1-H4 with Jmin <= Jmax. 0 = accepted, -1 = refused (reason in
 *     GetVpnStatusJson's last_error).
 *   - StartVpn(tunFd) reads packets from the TUN descriptor it is given and counts them and their
 *     bytes (a stream is split into packets by the IPv4/IPv6 length fields). It sends a
 *     handshake-initiation-sized datagram to the Endpoint at start and every 5 s; any datagram
 *     coming back counts as a response, is counted as downstream bytes and marks the session
 *     established.
 *   - GetVpnStatusJson / GetAwgStatus report those counters.
 *   - ProbeWarpEndpoints sends the same datagram to each endpoint of the list and times the first
 *     reply (rtt_ms -1 when none comes within the timeout).
 * Strings are returned malloc'd (FreeString in engine.c frees them).
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define INIT_LEN 148

static pthread_mutex_t vlock = PTHREAD_MUTEX_INITIALIZER;
static char awg_ini[16384] = "";
static char endpoint[300] = "";
static char vpn_error[512] = "";
static int vpn_uplink_mode = 0, keepalive_secs = 25;
static int tun_fd = -1, udp_fd = -1, running = 0, established = 0, reconnect_asked = 0;
static pthread_t tun_thread, net_thread;
static long long started_ms = 0, packets_up = 0, bytes_up = 0, bytes_down = 0, init_sent = 0, resp_received = 0;

static long long vnow_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static char *vdup(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    char *out = NULL;
    if (vasprintf(&out, fmt, ap) < 0) out = NULL;
    va_end(ap);
    return out;
}

static void trim(char *s) {
    char *p = s;
    while (isspace((unsigned char)*p)) p++;
    memmove(s, p, strlen(p) + 1);
    size_t n = strlen(s);
    while (n > 0 && isspace((unsigned char)s[n - 1])) s[--n] = 0;
}

/* Length of the base64 text decoded, or -1 when it is not base64. */
static int b64_len(const char *s) {
    size_t n = strlen(s), pad = 0;
    if (n == 0 || n % 4) return -1;
    for (size_t i = 0; i < n; i++) {
        char c = s[i];
        if (c == '=') { if (i < n - 2) return -1; pad++; continue; }
        if (!isalnum((unsigned char)c) && c != '+' && c != '/') return -1;
    }
    return (int)(n / 4 * 3 - pad);
}

static int split_endpoint(const char *ep, char *host, size_t hl, char *port, size_t pl) {
    const char *colon = strrchr(ep, ':');
    if (!colon || colon == ep) return -1;
    const char *h = ep, *he = colon;
    if (*h == '[') { h++; if (he[-1] == ']') he--; }
    if ((size_t)(he - h) >= hl || strlen(colon + 1) >= pl) return -1;
    memcpy(host, h, he - h);
    host[he - h] = 0;
    strcpy(port, colon + 1);
    int p = atoi(port);
    return (p >= 1 && p <= 65535) ? 0 : -1;
}

static int refuse(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(vpn_error, sizeof vpn_error, fmt, ap);
    va_end(ap);
    return -1;
}

static int check_ini(const char *ini, char *ep_out) {
    char *copy = strdup(ini), *save = NULL, *line;
    int section = 0, has_iface = 0, has_peer = 0, has_priv = 0, has_addr = 0, has_pub = 0, rc = 0;
    long jmin = -1, jmax = -1;
    ep_out[0] = 0;
    for (line = strtok_r(copy, "\n", &save); line && rc == 0; line = strtok_r(NULL, "\n", &save)) {
        char *hash = strchr(line, '#');
        if (hash) *hash = 0;
        trim(line);
        if (!*line) continue;
        if (*line == '[') {
            if (!strcasecmp(line, "[Interface]")) { section = 1; has_iface = 1; }
            else if (!strcasecmp(line, "[Peer]")) { section = 2; has_peer = 1; }
            else rc = refuse("unknown section %s", line);
            continue;
        }
        char *eq = strchr(line, '=');
        if (!eq || !section) { rc = refuse("line outside a section or without '=': %s", line); break; }
        *eq = 0;
        char *key = line, *val = eq + 1;
        trim(key);
        trim(val);
        if (section == 1 && !strcasecmp(key, "PrivateKey")) {
            if (b64_len(val) != 32) rc = refuse("PrivateKey is not a 32-byte base64 key");
            has_priv = 1;
        } else if (section == 1 && !strcasecmp(key, "Address")) {
            has_addr = *val != 0;
        } else if (section == 1 && (!strcasecmp(key, "Jc") || !strcasecmp(key, "Jmin") || !strcasecmp(key, "Jmax") ||
                                    !strcasecmp(key, "S1") || !strcasecmp(key, "S2") || (toupper((unsigned char)key[0]) == 'H' &&
                                    key[1] >= '1' && key[1] <= '4' && !key[2]))) {
            char *end;
            long v = strtol(val, &end, 10);
            if (!*val || *end) rc = refuse("%s is not a number: %s", key, val);
            if (!strcasecmp(key, "Jmin")) jmin = v;
            if (!strcasecmp(key, "Jmax")) jmax = v;
        } else if (section == 2 && !strcasecmp(key, "PublicKey")) {
            if (b64_len(val) != 32) rc = refuse("PublicKey is not a 32-byte base64 key");
            has_pub = 1;
        } else if (section == 2 && !strcasecmp(key, "Endpoint")) {
            char h[256], p[16];
            if (split_endpoint(val, h, sizeof h, p, sizeof p)) rc = refuse("bad Endpoint: %s", val);
            else snprintf(ep_out, 300, "%s", val);
        }
    }
    free(copy);
    if (rc) return rc;
    if (!has_iface) return refuse("no [Interface] section");
    if (!has_peer) return refuse("no [Peer] section");
    if (!has_priv) return refuse("no PrivateKey");
    if (!has_addr) return refuse("no Address");
    if (!has_pub) return refuse("no PublicKey");
    if (!ep_out[0]) return refuse("no Endpoint");
    if (jmin >= 0 && jmax >= 0 && jmin > jmax) return refuse("Jmin > Jmax");
    return 0;
}

int SetAwgConfig(const char *ini) {
    char ep[300];
    pthread_mutex_lock(&vlock);
    int rc = ini ? check_ini(ini, ep) : refuse("no config");
    if (rc == 0) {
        snprintf(awg_ini, sizeof awg_ini, "%s", ini);
        snprintf(endpoint, sizeof endpoint, "%s", ep);
        vpn_error[0] = 0;
    }
    pthread_mutex_unlock(&vlock);
    return rc;
}

void SetAwgKeepalive(int secs) { keepalive_secs = secs; }
int SetVpnUplinkMode(int mode) { vpn_uplink_mode = mode; return 0; }

static int udp_connect(const char *ep) {
    char host[256], port[16];
    struct addrinfo hints = {0}, *res = NULL;
    if (split_endpoint(ep, host, sizeof host, port, sizeof port)) return -1;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(host, port, &hints, &res) || !res) return -1;
    int fd = socket(res->ai_family, SOCK_DGRAM, 0);
    if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen)) { close(fd); fd = -1; }
    freeaddrinfo(res);
    return fd;
}

static void send_init(int fd) {
    unsigned char pkt[INIT_LEN] = {1};
    for (int i = 4; i < INIT_LEN; i++) pkt[i] = (unsigned char)rand();
    if (send(fd, pkt, sizeof pkt, 0) == (ssize_t)sizeof pkt) __sync_fetch_and_add(&init_sent, 1);
}

/* Counts the packets of one read: a TUN read is one packet; a stream is split by IP lengths. */
static void count_packets(const unsigned char *b, long n) {
    long off = 0;
    while (off < n) {
        long len = n - off;
        int ver = b[off] >> 4;
        if (ver == 4 && len >= 20) len = (b[off + 2] << 8) | b[off + 3];
        else if (ver == 6 && len >= 40) len = 40 + ((b[off + 4] << 8) | b[off + 5]);
        if (len <= 0 || len > n - off) len = n - off;
        __sync_fetch_and_add(&packets_up, 1);
        __sync_fetch_and_add(&bytes_up, len);
        off += len;
    }
}

static void *tun_main(void *arg) {
    (void)arg;
    unsigned char buf[65536];
    while (running) {
        struct pollfd p = {tun_fd, POLLIN, 0};
        if (poll(&p, 1, 200) <= 0) continue;
        long n = read(tun_fd, buf, sizeof buf);
        if (n > 0) count_packets(buf, n);
        else if (n == 0 || errno == EAGAIN) usleep(50000);
        else break;
    }
    return NULL;
}

static void *net_main(void *arg) {
    (void)arg;
    unsigned char buf[2048];
    long long last_init = vnow_ms();
    send_init(udp_fd);
    while (running) {
        if (reconnect_asked) {
            reconnect_asked = 0;
            int fd = udp_connect(endpoint);
            if (fd >= 0) { int old = udp_fd; udp_fd = fd; close(old); }
            send_init(udp_fd);
            last_init = vnow_ms();
        }
        struct pollfd p = {udp_fd, POLLIN, 0};
        if (poll(&p, 1, 200) > 0) {
            long n = recv(udp_fd, buf, sizeof buf, 0);
            if (n > 0) {
                __sync_fetch_and_add(&resp_received, 1);
                __sync_fetch_and_add(&bytes_down, n);
                established = 1;
            }
        }
        if (vnow_ms() - last_init >= 5000) { send_init(udp_fd); last_init = vnow_ms(); }
    }
    return NULL;
}

int StopVpn(void) {
    pthread_mutex_lock(&vlock);
    int was = running;
    running = 0;
    pthread_mutex_unlock(&vlock);
    if (was) {
        pthread_join(tun_thread, NULL);
        pthread_join(net_thread, NULL);
        close(udp_fd);
        udp_fd = -1;
        tun_fd = -1;
    }
    established = 0;
    return 0;
}

int StartVpn(int tunFd, int verbose) {
    (void)verbose;
    StopVpn();
    pthread_mutex_lock(&vlock);
    int rc = 0;
    if (!awg_ini[0]) rc = refuse("StartVpn without an accepted config");
    else if (tunFd < 0 || fcntl(tunFd, F_GETFD) < 0) rc = refuse("bad TUN descriptor %d", tunFd);
    else if ((udp_fd = udp_connect(endpoint)) < 0) rc = refuse("cannot resolve or reach endpoint %s", endpoint);
    if (rc == 0) {
        tun_fd = tunFd;
        packets_up = bytes_up = bytes_down = init_sent = resp_received = 0;
        established = 0;
        vpn_error[0] = 0;
        started_ms = vnow_ms();
        running = 1;
        pthread_create(&tun_thread, NULL, tun_main, NULL);
        pthread_create(&net_thread, NULL, net_main, NULL);
    }
    pthread_mutex_unlock(&vlock);
    return rc;
}

char *GetVpnStatusJson(void) {
    pthread_mutex_lock(&vlock);
    char *s = vdup("{\"is_running\":%s,\"is_established\":%s,\"last_error\":\"%s\",\"tun_fd\":%d,"
                   "\"packets_up\":%lld,\"bytes_up\":%lld,\"bytes_down\":%lld,\"awg_init_sent\":%lld,"
                   "\"awg_resp_received\":%lld,\"circuit_breaker_open\":false,\"circuit_breaker_failures\":0,"
                   "\"awg_endpoint\":\"%s\",\"uplink_mode\":%d,\"uptime_ms\":%lld}",
                   running ? "true" : "false", established ? "true" : "false", running ? "" : vpn_error,
                   tun_fd, packets_up, bytes_up, bytes_down, init_sent, resp_received, endpoint,
                   vpn_uplink_mode, running ? vnow_ms() - started_ms : 0LL);
    pthread_mutex_unlock(&vlock);
    return s;
}

char *GetAwgStatus(void) {
    pthread_mutex_lock(&vlock);
    char *s = vdup("{\"configured\":%s,\"endpoint\":\"%s\",\"keepalive\":%d,\"handshake_ok\":%s,\"error\":\"%s\"}",
                   awg_ini[0] ? "true" : "false", endpoint, keepalive_secs, established ? "true" : "false", vpn_error);
    pthread_mutex_unlock(&vlock);
    return s;
}

void NotifyVpnReconnect(void) { reconnect_asked = 1; }
void ResetVpnSockets(void) { reconnect_asked = 1; }

static long long probe_one(const char *ep, int timeout_ms) {
    int fd = udp_connect(ep);
    if (fd < 0) return -1;
    long long t0 = vnow_ms(), rtt = -1;
    unsigned char pkt[INIT_LEN] = {1}, buf[2048];
    if (send(fd, pkt, sizeof pkt, 0) == (ssize_t)sizeof pkt) {
        struct pollfd p = {fd, POLLIN, 0};
        if (poll(&p, 1, timeout_ms) > 0 && recv(fd, buf, sizeof buf, 0) > 0) {
            rtt = vnow_ms() - t0;
            if (rtt < 1) rtt = 1;
        }
    }
    close(fd);
    return rtt;
}

char *ProbeWarpEndpoints(const char *csv, int protocol, int timeoutMs) {
    (void)protocol;
    size_t cap = 64, len = 0;
    char *out = malloc(cap);
    len += sprintf(out, "[");
    char *copy = strdup(csv ? csv : ""), *save = NULL, *ep;
    int first = 1;
    for (ep = strtok_r(copy, ",", &save); ep; ep = strtok_r(NULL, ",", &save)) {
        trim(ep);
        if (!*ep) continue;
        long long rtt = probe_one(ep, timeoutMs);
        char item[400];
        int n = snprintf(item, sizeof item, "%s{\"endpoint\":\"%s\",\"rtt_ms\":%lld}", first ? "" : ",", ep, rtt);
        first = 0;
        if (len + n + 2 > cap) { cap = (len + n + 2) * 2; out = realloc(out, cap); }
        memcpy(out + len, item, n);
        len += n;
    }
    out[len++] = ']';
    out[len] = 0;
    free(copy);
    return out;
}
