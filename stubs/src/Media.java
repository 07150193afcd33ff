// Stand-in for the app's server, for development and tests: makes the media the stub serves
// (WAV sine tones, solid-colour PNG covers, a silent MP3, an audio-only MP4 clip, ZIP archives)
// and recognises uploaded files by their first bytes. Nothing is downloaded.
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class Media {
    private Media() {}

    static final int RATE = 22050;

    /** 16-bit little-endian mono PCM of a sine tone with short fades at both ends. */
    static byte[] pcm(double hz, double seconds) {
        int frames = (int) (RATE * seconds);
        int fade = RATE / 50;
        byte[] out = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            double env = Math.min(1.0, Math.min(i, frames - 1 - i) / (double) fade);
            int v = (int) (Math.sin(2 * Math.PI * hz * i / RATE) * 0.3 * env * Short.MAX_VALUE);
            out[2 * i] = (byte) v;
            out[2 * i + 1] = (byte) (v >> 8);
        }
        return out;
    }

    static byte[] wav(double hz, double seconds) {
        byte[] data = pcm(hz, seconds);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le32(b, 36 + data.length);
        b.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le32(b, 16);
        le16(b, 1);           // PCM
        le16(b, 1);           // mono
        le32(b, RATE);
        le32(b, RATE * 2);    // byte rate
        le16(b, 2);           // block align
        le16(b, 16);          // bits per sample
        b.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le32(b, data.length);
        b.writeBytes(data);
        return b.toByteArray();
    }

    private static void le32(ByteArrayOutputStream b, int v) {
        b.write(v); b.write(v >> 8); b.write(v >> 16); b.write(v >> 24);
    }

    private static void le16(ByteArrayOutputStream b, int v) {
        b.write(v); b.write(v >> 8);
    }

    /** A square PNG with a two-colour diagonal gradient. */
    static byte[] png(Color color, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, color, size, size, color.darker().darker()));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono): a valid MP3 file. */
    static byte[] silentMp3(double seconds) {
        int frames = (int) Math.ceil(seconds * 44100 / 1152);
        byte[] out = new byte[frames * 417];
        for (int f = 0; f < frames; f++) {
            int o = f * 417;
            out[o] = (byte) 0xFF; out[o + 1] = (byte) 0xFB; out[o + 2] = (byte) 0x90; out[o + 3] = (byte) 0xC0;
        }
        return out;
    }

    /** An MP4 (ISO BMFF) file with one raw PCM ('sowt') audio track: the clips' stand-in video. */
    static byte[] mp4(double hz, double seconds) {
        byte[] data = pcm(hz, seconds);
        int frames = data.length / 2;
        byte[] ftyp = box("ftyp", ascii("isom"), be32(512), ascii("isomiso2mp41"));
        byte[] moov = moov(frames, 0);
        moov = moov(frames, ftyp.length + moov.length + 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ftyp);
        out.writeBytes(moov);
        out.writeBytes(box("mdat", data));
        return out.toByteArray();
    }

    private static byte[] moov(int frames, int offset) {
        byte[] matrix = cat(be32(0x00010000), be32(0), be32(0), be32(0), be32(0x00010000), be32(0), be32(0), be32(0), be32(0x40000000));
        byte[] mvhd = box("mvhd", be32(0), be32(0), be32(0), be32(RATE), be32(frames), be32(0x00010000), be16(0x0100),
                new byte[10], matrix, new byte[24], be32(2));
        byte[] tkhd = box("tkhd", be32(7), be32(0), be32(0), be32(1), be32(0), be32(frames), new byte[8], be16(0), be16(0),
                be16(0x0100), be16(0), matrix, be32(0), be32(0));
        byte[] mdhd = box("mdhd", be32(0), be32(0), be32(0), be32(RATE), be32(frames), be16(0x55C4), be16(0));
        byte[] hdlr = box("hdlr", be32(0), be32(0), ascii("soun"), new byte[12], ascii("SoundHandler\0"));
        byte[] smhd = box("smhd", be32(0), be16(0), be16(0));
        byte[] dinf = box("dinf", box("dref", be32(0), be32(1), box("url ", be32(1))));
        byte[] sowt = box("sowt", new byte[6], be16(1), be16(0), be16(0), be32(0), be16(1), be16(16), be16(0), be16(0), be32(RATE << 16));
        byte[] stbl = box("stbl",
                box("stsd", be32(0), be32(1), sowt),
                box("stts", be32(0), be32(1), be32(frames), be32(1)),
                box("stsc", be32(0), be32(1), be32(1), be32(frames), be32(1)),
                box("stsz", be32(0), be32(2), be32(frames)),
                box("stco", be32(0), be32(1), be32(offset)));
        byte[] mdia = box("mdia", mdhd, hdlr, box("minf", smhd, dinf, stbl));
        return box("moov", mvhd, box("trak", tkhd, mdia));
    }

    private static byte[] box(String type, byte[]... payload) {
        byte[] body = cat(payload);
        return cat(be32(body.length + 8), ascii(type), body);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

    private static byte[] be32(int v) { return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }

    private static byte[] be16(int v) { return new byte[] {(byte) (v >> 8), (byte) v}; }

    /** A ZIP archive of the given file names and contents, in order. */
    static byte[] zip(Map<String, byte[]> files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The audio MIME type of an uploaded file (MP3 or WAV), or null when it is neither. */
    static String audioType(byte[] d) {
        if (d.length >= 3 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') return "audio/mpeg";
        if (d.length >= 2 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xE0) == 0xE0) return "audio/mpeg";
        if (d.length >= 12 && new String(d, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                && new String(d, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE")) return "audio/wav";
        return null;
    }

    /** The image MIME type (JPEG, PNG, WebP) from the first bytes, or null. */
    static String imageType(byte[] d) {
        if (d.length >= 3 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8 && (d[2] & 0xFF) == 0xFF) return "image/jpeg";
        if (d.length >= 8 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        if (d.length >= 12 && new String(d, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                && new String(d, 8, 4, StandardCharsets.ISO_8859_1).equals("WEBP")) return "image/webp";
        return null;
    }

    /** Width and height of a JPEG or PNG, or null when the JDK cannot read it (e.g. WebP). */
    static int[] imageSize(byte[] d) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(d));
            return img == null ? null : new int[] {img.getWidth(), img.getHeight()};
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static String extension(String mime) {
        return switch (mime == null ? "" : mime) {
            case "audio/mpeg" -> "mp3";
            case "audio/wav" -> "wav";
            case "image/jpeg" -> "jpg";
            case "image/webp" -> "webp";
            case "video/mp4" -> "mp4";
            default -> "png";
        };
    }
}
