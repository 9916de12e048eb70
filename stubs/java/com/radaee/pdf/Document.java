// Stand-in for the Radaee PDF SDK's Document (not served by any registry): opens the file with PDFBox.
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

/**
 * A PDF file opened with PDFBox. Page sizes are in PDF points, rotation applied, and read once on
 * Open.
 */
public class Document {
    /** Open result: the password does not open the file. */
    public static final int ERR_PASSWORD = -1;
    /** Open result: the file is missing, unreadable or no PDF. */
    public static final int ERR_READ = -2;

    private PDDocument doc;
    private float[] widths = new float[0];
    private float[] heights = new float[0];

    /** Returns 0 when the file opened with the password, ERR_PASSWORD or ERR_READ otherwise. */
    public int Open(String path, String password) {
        Close();
        try {
            doc = PDDocument.load(new File(path), password == null ? "" : password);
        } catch (InvalidPasswordException e) {
            return ERR_PASSWORD;
        } catch (IOException | RuntimeException e) {
            // Every read failure gives -2 here. Radaee's Open reports a damaged or non-PDF file as
            // -3 and a missing or inaccessible path as -10, and uses -2 for an unknown encryption.
            return ERR_READ;
        }
        int count = doc.getNumberOfPages();
        widths = new float[count];
        heights = new float[count];
        for (int i = 0; i < count; i++) {
            PDPage page = doc.getPage(i);
            PDRectangle box = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            widths[i] = turned ? box.getHeight() : box.getWidth();
            heights[i] = turned ? box.getWidth() : box.getHeight();
        }
        return 0;
    }

    public void Close() {
        if (doc != null) {
            try {
                doc.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
            doc = null;
        }
        widths = new float[0];
        heights = new float[0];
    }

    public int GetPageCount() {
        return widths.length;
    }

    public float GetPageWidth(int page) {
        return widths[page];
    }

    public float GetPageHeight(int page) {
        return heights[page];
    }

    /** {largest page width, largest page height}. */
    public float[] GetPagesMaxSize() {
        float[] max = {0, 0};
        for (int i = 0; i < widths.length; i++) {
            max[0] = Math.max(max[0], widths[i]);
            max[1] = Math.max(max[1], heights[i]);
        }
        return max;
    }
}
