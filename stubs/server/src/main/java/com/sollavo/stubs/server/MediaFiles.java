/*
 * Builds the media of the station server's /media/ path on each request rather than reading stored
 * files: handle picks the kind by the file name, sendWav streams a 44-byte WAV header and then
 * sine samples computed byte by byte, png builds a one-colour image, and send writes fixed bodies.
 * Each exchange is closed at the end, and an IOException raised while sending is dropped.
 */
package com.sollavo.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * STAND-IN media of the station's server, made when asked for rather than stored: under /media/,
 * "live*.wav" is a live stream (an hour of a tone of its own), "episode-N.wav" an episode (N times ten
 * seconds of tone, and a tone of its own), any "NAME.png" a small image of one colour
 * taken from its name, and "about.html" the small web page of the home screen's web tile. Audio is
 * 8 kHz mono 16-bit PCM WAV; a Range request gets that part.
 */
final class MediaFiles {

    static final String PATH = "/media/";

    private static final int SAMPLE_RATE = 8000;
    private static final int LIVE_SECONDS = 3600;
    private static final String ABOUT_PAGE = "<!DOCTYPE html><html><head><title>About us</title></head>"
            + "<body><h1>About us</h1><p>The station's music, news and talk, day and night.</p></body></html>";

    private MediaFiles() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        try {
            if (name.matches("live[-\\w]*\\.wav")) {
                sendWav(exchange, LIVE_SECONDS, 330 + Math.floorMod(name.hashCode(), 200));
            } else if (name.matches("episode-\\d+\\.wav")) {
                int number = Integer.parseInt(name.replaceAll("\\D", ""));
                sendWav(exchange, 10 * number, 220 + 110 * number);
            } else if (name.endsWith(".png")) {
                send(exchange, 200, "image/png", png(name.hashCode()));
            } else if (name.equals("about.html")) {
                send(exchange, 200, "text/html; charset=utf-8", ABOUT_PAGE.getBytes("UTF-8"));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (IOException e) {
            // the player went away while the stream was sent
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Sends a WAV of a sine tone, from the Range's first byte when there is one.
     */
    private static void sendWav(HttpExchange exchange, int seconds, int frequency) throws IOException {
        long dataLength = 2L * SAMPLE_RATE * seconds;
        long total = 44 + dataLength;
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // Only the Range's first byte is read. So "bytes=100-199" sends from byte 100 to the
            // end with 206, unlike an HTTP range, which stops at its stated last byte. "bytes=0-"
            // gets a plain 200 with the whole file.
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, total - from);
        byte[] header = wavHeader(dataLength);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] chunk = new byte[4096];
            for (long position = from; position < total; ) {
                int n = (int) Math.min(chunk.length, total - position);
                for (int i = 0; i < n; i++) {
                    long at = position + i;
                    chunk[i] = at < 44 ? header[(int) at] : sampleByte(at - 44, frequency);
                }
                out.write(chunk, 0, n);
                position += n;
            }
        }
    }

    private static byte sampleByte(long dataOffset, int frequency) {
        long sample = dataOffset / 2;
        short value = (short) (8000 * Math.sin(2 * Math.PI * frequency * sample / SAMPLE_RATE));
        return (byte) (dataOffset % 2 == 0 ? value : value >> 8);
    }

    private static byte[] wavHeader(long dataLength) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeLittle(out, 36 + dataLength, 4);
        writeAscii(out, "WAVEfmt ");
        writeLittle(out, 16, 4);
        writeLittle(out, 1, 2);
        writeLittle(out, 1, 2);
        writeLittle(out, SAMPLE_RATE, 4);
        writeLittle(out, 2L * SAMPLE_RATE, 4);
        writeLittle(out, 2, 2);
        writeLittle(out, 16, 2);
        writeAscii(out, "data");
        writeLittle(out, dataLength, 4);
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        for (char c : text.toCharArray()) {
            out.write(c);
        }
    }

    private static void writeLittle(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }

    /** A 64x64 PNG of one colour. */
    private static byte[] png(int seed) throws IOException {
        int size = 64;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) {
            int row = y * (1 + size * 3);
            for (int x = 0; x < size; x++) {
                raw[row + 1 + x * 3] = (byte) (seed >> 16);
                raw[row + 2 + x * 3] = (byte) (seed >> 8);
                raw[row + 3 + x * 3] = (byte) seed;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeBig(ihdr, size);
        writeBig(ihdr, size);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeBig(out, data.length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeBig(out, (int) crc.getValue());
    }

    private static void writeBig(ByteArrayOutputStream out, int value) {
        for (int i = 3; i >= 0; i--) {
            out.write((value >> (8 * i)) & 0xFF);
        }
    }
}
