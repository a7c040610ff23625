// Stand-in for the app's backend, for tests and the start command: the small files it serves (PDF, PNG, video).
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import javax.imageio.ImageIO;

final class StandInFiles {
    private StandInFiles() { }

    /** A 24-byte MP4 header ("ftyp" box only): enough for a link that must download a video file. */
    static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'};

    /** A one-page PDF 1.4 showing the text, with a correct xref table. */
    static byte[] pdf(String text) {
        String t = text.replaceAll("[^ -~]", "?").replaceAll("[()\\\\]", "");
        String content = "BT /F1 16 Tf 50 740 Td (" + t + ") Tj ET";
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] off = new int[objs.length];
        for (int k = 0; k < objs.length; k++) {
            off[k] = sb.length();
            sb.append(k + 1).append(" 0 obj\n").append(objs[k]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : off) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A 84x84 PNG: a square pattern drawn from the name, with three corner marks like a QR code. */
    static byte[] png(String name) {
        BufferedImage im = new BufferedImage(84, 84, BufferedImage.TYPE_INT_RGB);
        Random rnd = new Random(name.hashCode());
        for (int y = 0; y < 21; y++)
            for (int x = 0; x < 21; x++) {
                boolean corner = (x < 7 || x > 13) && y < 7 || x < 7 && y > 13;
                boolean dark = corner ? (Math.max(Math.abs(x % 14 - 3), Math.abs(y % 14 - 3)) != 2) : rnd.nextBoolean();
                int rgb = (dark ? Color.BLACK : Color.WHITE).getRGB();
                for (int dy = 0; dy < 4; dy++) for (int dx = 0; dx < 4; dx++) im.setRGB(x * 4 + dx, y * 4 + dy, rgb);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(im, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }
}
