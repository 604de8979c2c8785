// Uplink worker: a WebSocket from the app is joined to a TCP connection to
// ?host=&port= (the Telegram data centre the proxy engine asks for).
// Any other request gets a short status answer, used by the app's health check.
import { connect } from "cloudflare:sockets";

export default {
  async fetch(request) {
    if (request.headers.get("Upgrade") !== "websocket") {
      return new Response("ok\n", { status: 200 });
    }
    const url = new URL(request.url);
    const host = url.searchParams.get("host");
    const port = Number(url.searchParams.get("port") || "443");
    if (!host) return new Response("host required\n", { status: 400 });

    const [client, server] = Object.values(new WebSocketPair());
    server.accept();
    const socket = connect({ hostname: host, port });
    const writer = socket.writable.getWriter();

    server.addEventListener("message", (event) => {
      const data = typeof event.data === "string" ? new TextEncoder().encode(event.data) : event.data;
      writer.write(data).catch(() => server.close(1011, "write failed"));
    });
    server.addEventListener("close", () => socket.close());

    socket.readable
      .pipeTo(new WritableStream({ write(chunk) { server.send(chunk); } }))
      .catch(() => {})
      .finally(() => server.close(1000, "done"));

    return new Response(null, { status: 101, webSocket: client });
  },
};
