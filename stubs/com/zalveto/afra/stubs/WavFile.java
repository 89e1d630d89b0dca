package com.zalveto.afra.stubs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-ins of stubs/: reads what a RIFF WAVE file says of itself, its byte rate,
 * length and LIST/INFO tags (INAM title, IART artist, IPRD album, ICRD year), for the stand-in
 * server and for the host's registration of the tracks with Robolectric's media shadows.
 */
public final class WavFile {
    public final int byteRate;
    public final int dataBytes;
    public final Map<String, String> tags = new HashMap<String, String>();

    private WavFile(int byteRate, int dataBytes) {
        this.byteRate = byteRate;
        this.dataBytes = dataBytes;
    }

    public static WavFile read(Path path) throws IOException {
        final ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(path)).order(ByteOrder.LITTLE_ENDIAN);
        if (b.remaining() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
            throw new IOException(path + " is not a WAVE file");
        }
        int byteRate = 0;
        int dataBytes = 0;
        final Map<String, String> tags = new HashMap<String, String>();
        for (int at = 12; at + 8 <= b.limit(); ) {
            final String id = new String(b.array(), at, 4, StandardCharsets.US_ASCII);
            final int size = b.getInt(at + 4);
            final int body = at + 8;
            if ("fmt ".equals(id)) {
                byteRate = b.getInt(body + 8);
            } else if ("data".equals(id)) {
                dataBytes = size;
            } else if ("LIST".equals(id) && "INFO".equals(new String(b.array(), body, 4, StandardCharsets.US_ASCII))) {
                for (int t = body + 4; t + 8 <= body + size; ) {
                    final int length = b.getInt(t + 4);
                    tags.put(new String(b.array(), t, 4, StandardCharsets.US_ASCII),
                            new String(b.array(), t + 8, length, StandardCharsets.UTF_8).replace("\0", ""));
                    t += 8 + length + (length & 1);
                }
            }
            at = body + size + (size & 1);
        }
        final WavFile file = new WavFile(byteRate, dataBytes);
        file.tags.putAll(tags);
        return file;
    }

    public int durationMillis() {
        return byteRate == 0 ? 0 : (int) (dataBytes * 1000L / byteRate);
    }

    public String tag(String id) {
        return tags.get(id);
    }
}
