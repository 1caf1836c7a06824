/*
 * Part of the binlog service stand-in (BinlogServiceStandIn): a minimal MySQL wire-protocol server. It speaks
 * handshake v10 with mysql_native_password and accepts any login, then answers COM_QUERY with a text result
 * set, OK or ERR as its QueryHandler says, and COM_PING, COM_INIT_DB, COM_RESET_CONNECTION and COM_QUIT. EOF
 * packets are used (CLIENT_DEPRECATE_EOF is not offered), and so is neither SSL nor compression.
 */
package com.veldevel.stubs.binlog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accepts sockets on a daemon thread and serves each on a pooled thread: one handshake, then a
 * loop that reads a command packet and writes its reply. No session state is kept, so the handler
 * sees only SQL text.
 */
public class MysqlWireServer implements AutoCloseable {

    /** What a query gives: rows (a result set) or an update count (OK). */
    public static final class Result {
        final List<String> columns;
        final List<List<String>> rows;
        final long affected;

        private Result(List<String> columns, List<List<String>> rows, long affected) {
            this.columns = columns;
            this.rows = rows;
            this.affected = affected;
        }

        public static Result rows(List<String> columns, List<List<String>> rows) {
            return new Result(columns, rows, 0);
        }

        public static Result ok(long affected) {
            return new Result(null, null, affected);
        }
    }

    /** A statement the server rejects; answered with an ERR packet. */
    public static class SqlError extends RuntimeException {
        final int code;

        public SqlError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Answers one statement of one connection. */
    public interface QueryHandler {
        Result query(String sql);

        /** False refuses the connection (the server behind it is down). */
        default boolean accepting() {
            return true;
        }
    }

    private static final int CLIENT_LONG_PASSWORD = 1;
    private static final int CLIENT_FOUND_ROWS = 2;
    private static final int CLIENT_LONG_FLAG = 4;
    private static final int CLIENT_CONNECT_WITH_DB = 8;
    private static final int CLIENT_PROTOCOL_41 = 0x200;
    private static final int CLIENT_TRANSACTIONS = 0x2000;
    private static final int CLIENT_SECURE_CONNECTION = 0x8000;
    private static final int CLIENT_MULTI_STATEMENTS = 0x10000;
    private static final int CLIENT_MULTI_RESULTS = 0x20000;
    private static final int CLIENT_PLUGIN_AUTH = 0x80000;
    private static final int CAPABILITIES = CLIENT_LONG_PASSWORD | CLIENT_FOUND_ROWS | CLIENT_LONG_FLAG
            | CLIENT_CONNECT_WITH_DB | CLIENT_PROTOCOL_41 | CLIENT_TRANSACTIONS | CLIENT_SECURE_CONNECTION
            | CLIENT_MULTI_STATEMENTS | CLIENT_MULTI_RESULTS | CLIENT_PLUGIN_AUTH;
    private static final int STATUS_AUTOCOMMIT = 0x0002;
    private static final int UTF8MB4_GENERAL_CI = 45;
    private static final int TYPE_VAR_STRING = 0xfd;

    private final ServerSocket serverSocket;
    private final QueryHandler handler;
    private final String serverVersion;
    private final ExecutorService connections = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "binlog-standin-conn");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger nextConnectionId = new AtomicInteger(1);
    private final SecureRandom random = new SecureRandom();
    private volatile boolean closed;

    public MysqlWireServer(String address, int port, String serverVersion, QueryHandler handler) throws IOException {
        this.handler = handler;
        this.serverVersion = serverVersion;
        this.serverSocket = new ServerSocket();
        this.serverSocket.setReuseAddress(true);
        this.serverSocket.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        Thread acceptor = new Thread(this::acceptLoop, "binlog-standin-" + address + ":" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                // A refusing handler gets the socket closed before any handshake, where a stopped
                // MySQL server would refuse the TCP connection itself.
                if (!handler.accepting()) {
                    socket.close();
                    continue;
                }
                connections.submit(() -> serve(socket));
            } catch (IOException e) {
                if (closed) {
                    return;
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            socket.setTcpNoDelay(true);
            Channel ch = new Channel(in, out);
            ch.write(0, handshake());
            // The login packet is read only for its sequence number. User, auth data and any
            // requested database are ignored.
            ch.read();
            ch.write(ch.seq + 1, ok(0));
            while (!closed) {
                byte[] packet;
                try {
                    packet = ch.read();
                } catch (EOFException e) {
                    return;
                }
                if (packet.length == 0) {
                    continue;
                }
                int seq = ch.seq + 1;
                switch (packet[0]) {
                    case 0x01: // COM_QUIT
                        return;
                    // No database name is read, so an unknown database never fails here as it
                    // would on MySQL.
                    case 0x02: // COM_INIT_DB
                    case 0x0e: // COM_PING
                    case 0x1f: // COM_RESET_CONNECTION
                        ch.write(seq, ok(0));
                        break;
                    case 0x03: // COM_QUERY
                        // Several statements in one query reach the handler as one call with one
                        // reply, though CLIENT_MULTI_STATEMENTS is offered and MySQL answers each
                        // statement.
                        query(ch, seq, new String(packet, 1, packet.length - 1, StandardCharsets.UTF_8));
                        break;
                    default:
                        ch.write(seq, err(1047, "08S01", "Unknown command"));
                }
                ch.out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void query(Channel ch, int seq, String sql) throws IOException {
        Result result;
        try {
            if (!handler.accepting()) {
                // 2013 is a client-side lost-connection code that MySQL itself never sends in an
                // ERR packet.
                ch.write(seq, err(2013, "HY000", "Lost connection: server is not running"));
                throw new IOException("server down");
            }
            result = handler.query(sql);
        } catch (SqlError e) {
            ch.write(seq, err(e.code, "HY000", e.getMessage()));
            return;
        } catch (RuntimeException e) {
            ch.write(seq, err(1105, "HY000", String.valueOf(e.getMessage())));
            return;
        }
        if (result.columns == null) {
            ch.write(seq, ok(result.affected));
            return;
        }
        ch.write(seq++, lenencInt(new Buf(), result.columns.size()).bytes());
        for (String column : result.columns) {
            Buf b = new Buf();
            lenencStr(b, "def");
            lenencStr(b, "");
            lenencStr(b, "");
            lenencStr(b, "");
            lenencStr(b, column);
            lenencStr(b, column);
            b.u8(0x0c);
            b.u16(UTF8MB4_GENERAL_CI);
            b.u32(1 << 20);
            // Every column is typed utf8mb4 VAR_STRING of length 1 MiB with no flags, where MySQL
            // reports each column's real type.
            b.u8(TYPE_VAR_STRING);
            b.u16(0);
            b.u8(0);
            b.u16(0);
            ch.write(seq++, b.bytes());
        }
        ch.write(seq++, eof());
        for (List<String> row : result.rows) {
            Buf b = new Buf();
            for (String value : row) {
                if (value == null) {
                    b.u8(0xfb);
                } else {
                    lenencStr(b, value);
                }
            }
            ch.write(seq++, b.bytes());
        }
        ch.write(seq, eof());
    }

    private byte[] handshake() {
        byte[] scramble = new byte[20];
        for (int i = 0; i < scramble.length; i++) {
            scramble[i] = (byte) (33 + random.nextInt(90));
        }
        Buf b = new Buf();
        b.u8(10);
        b.raw(serverVersion.getBytes(StandardCharsets.UTF_8)).u8(0);
        b.u32(nextConnectionId.getAndIncrement());
        b.raw(java.util.Arrays.copyOfRange(scramble, 0, 8)).u8(0);
        b.u16(CAPABILITIES & 0xffff);
        b.u8(UTF8MB4_GENERAL_CI);
        b.u16(STATUS_AUTOCOMMIT);
        b.u16(CAPABILITIES >>> 16);
        b.u8(21);
        b.raw(new byte[10]);
        b.raw(java.util.Arrays.copyOfRange(scramble, 8, 20)).u8(0);
        b.raw("mysql_native_password".getBytes(StandardCharsets.UTF_8)).u8(0);
        return b.bytes();
    }

    private static byte[] ok(long affected) {
        Buf b = new Buf();
        b.u8(0);
        lenencInt(b, affected);
        lenencInt(b, 0);
        b.u16(STATUS_AUTOCOMMIT);
        b.u16(0);
        return b.bytes();
    }

    private static byte[] eof() {
        return new Buf().u8(0xfe).u16(0).u16(STATUS_AUTOCOMMIT).bytes();
    }

    private static byte[] err(int code, String state, String message) {
        Buf b = new Buf();
        b.u8(0xff);
        b.u16(code);
        b.raw(("#" + state).getBytes(StandardCharsets.US_ASCII));
        b.raw(message.getBytes(StandardCharsets.UTF_8));
        return b.bytes();
    }

    private static Buf lenencInt(Buf b, long v) {
        if (v < 251) {
            b.u8((int) v);
        } else if (v < 0x10000) {
            b.u8(0xfc).u16((int) v);
        } else if (v < 0x1000000) {
            b.u8(0xfd).u8((int) (v & 0xff)).u16((int) (v >>> 8));
        } else {
            b.u8(0xfe).u32((int) v).u32((int) (v >>> 32));
        }
        return b;
    }

    private static void lenencStr(Buf b, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        lenencInt(b, bytes.length);
        b.raw(bytes);
    }

    @Override
    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // ignore
        }
        connections.shutdownNow();
    }

    private static final class Buf {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Buf u8(int v) {
            out.write(v & 0xff);
            return this;
        }

        Buf u16(int v) {
            return u8(v).u8(v >>> 8);
        }

        Buf u32(int v) {
            return u16(v & 0xffff).u16(v >>> 16);
        }

        Buf raw(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    private static final class Channel {
        final InputStream in;
        final OutputStream out;
        int seq;

        Channel(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        byte[] read() throws IOException {
            // Payloads of 0xffffff bytes or more, which the protocol splits over several frames,
            // are neither joined here nor split by write.
            byte[] header = in.readNBytes(4);
            if (header.length < 4) {
                throw new EOFException();
            }
            int length = (header[0] & 0xff) | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16;
            seq = header[3] & 0xff;
            byte[] payload = in.readNBytes(length);
            if (payload.length < length) {
                throw new EOFException();
            }
            return payload;
        }

        void write(int sequence, byte[] payload) throws IOException {
            byte[] header = {(byte) payload.length, (byte) (payload.length >>> 8), (byte) (payload.length >>> 16),
                    (byte) sequence};
            out.write(header);
            out.write(payload);
            out.flush();
        }
    }
}
