/*
 * Replaces PdfRenderer and PdfRenderer.Page under Robolectric with pure-Java shadows. The
 * renderer's constructor reads the whole file and scans it for page objects whose MediaBox starts
 * at 0 0, keeping each width and height in file order. openPage builds a shadowed Page that looks
 * up its size in that list through the renderer's shadow. render strokes a black frame on the
 * bitmap it is given, and both close methods do nothing, so pages and renderer can be closed in
 * any order.
 */
package com.xc.payment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's PDF renderer, whose native part Robolectric lacks: it finds the pages
 * of the file and their MediaBox sizes, and renders each page as a black frame on white.
 */
@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
    /**
     * One {width, height} pair per page found, in file order; the list index is the page index
     * that openPage receives.
     */
    private final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // ISO-8859-1 maps every byte to exactly one char, so binary stream data cannot break
        // decoding and the regex sees the raw bytes.
        String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        // "\b" keeps "/Pages" from matching, and "[^>]*?" stops the search at the end of the
        // dictionary, so only a MediaBox in the same page dictionary counts; example: "/Type /Page
        // /MediaBox [0 0 595 842]" adds {595, 842}, while a box not starting at "0 0" is skipped.
        Matcher m = Pattern.compile("/Type\\s*/Page\\b[^>]*?/MediaBox\\s*\\[\\s*0 0 (\\d+) (\\d+)").matcher(text);
        while (m.find()) pages.add(new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))});
        // A file with no matching page fails the way an unreadable PDF does, with an IOException
        // from the constructor.
        if (pages.isEmpty()) throw new IOException("no page in the file");
    }

    @Implementation
    protected int getPageCount() {
        return pages.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Shadow.newInstance runs Page's (PdfRenderer, int) constructor, which the Page shadow's
        // __constructor__ intercepts; passing the real renderer lets that page reach this shadow's
        // list.
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{realRenderer, index});
    }

    @RealObject
    private PdfRenderer realRenderer;

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // An index past the last page throws IndexOutOfBoundsException here, during openPage.
            size = ((PdfRendererStandIn) Shadow.extract(renderer)).pages.get(index);
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
            Paint frame = new Paint();
            frame.setColor(Color.BLACK);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(4);
            // The rectangle is inset by 2 so that the 4-pixel stroke, centred on its edge, covers
            // pixels 0 to 4 and stays inside the bitmap; clip, transform and mode are ignored.
            new Canvas(bitmap).drawRect(2, 2, bitmap.getWidth() - 2, bitmap.getHeight() - 2, frame);
        }

        @Implementation
        protected void close() {
        }
    }
}
