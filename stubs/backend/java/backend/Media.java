// Backend stand-in: makes the binary answers (placeholder images, zips, device-encrypted HTML, protected PDFs).
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

final class Media {
    private Media() {
    }

    /** A solid-colour image; the colour follows the name, so each cover keeps its own. JPEG for .jpg names, else PNG. */
    static byte[] image(String name, int width) throws IOException {
        return image(name, width, width * 4 / 3);
    }

    static byte[] image(String name, int width, int height) throws IOException {
        int w = Math.max(8, Math.min(width, 1200));
        int h = Math.max(8, height * w / Math.max(1, width));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int hash = name.hashCode();
        Color color = Color.getHSBColor((hash & 0xffff) / 65535f, 0.55f, 0.8f);
        int[] row = new int[w];
        Arrays.fill(row, color.getRGB());
        for (int y = 0; y < h; y++) {
            img.setRGB(0, y, w, 1, row, 0, w);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String lower = name.toLowerCase();
        ImageIO.write(img, lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "jpeg" : "png", out);
        return out.toByteArray();
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * Inverse of the app's CryptoTools.decrypt: AES/ECB/NoPadding with the key SHA-256(udid[3,24) +
     * basename(filename)[2,16)); the text is padded with '\0' to a multiple of 16 bytes.
     */
    static byte[] encrypt(String udid, String filename, String text) throws GeneralSecurityException {
        String base = filename.substring(filename.lastIndexOf('/') + 1).substring(2, 16);
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest((udid.substring(3, 24) + base).getBytes(StandardCharsets.UTF_8));
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] padded = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(padded);
    }

    /** Same computation as the app's PdfContentActivity.generatePassword. */
    static String pdfPassword(String issueId, String productId) {
        String id = productId;
        if (id.startsWith("de.heise.mc_")) {
            id = id.replace("de.heise.mc_", "de.heise.cc_");
        } else if (id.startsWith("de.heise.cm_")) {
            id = id.replace("de.heise.cm_", "de.heise.mi_");
        } else if (id.startsWith("de.heise.cc_")) {
            id = id.replace("de.heise.cc_2011_20", "de.heise.ch_2011_20");
        }
        return md5Hex(issueId + " " + id + " shared_secret\n");
    }

    static String md5Hex(String text) {
        return md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One page per line; the first line is the title, each page shows its lines. Protected when password is set. */
    static byte[] pdf(List<String> pageTexts, String userPassword) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (String text : pageTexts) {
                PDPage page = new PDPage(PDRectangle.A5);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA_BOLD, 16);
                    cs.setLeading(22);
                    cs.newLineAtOffset(40, page.getMediaBox().getHeight() - 60);
                    for (String line : text.split("\n")) {
                        cs.showText(line);
                        cs.newLine();
                    }
                    cs.endText();
                }
            }
            if (userPassword != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy(
                        md5Hex("owner " + userPassword), userPassword, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }
}
