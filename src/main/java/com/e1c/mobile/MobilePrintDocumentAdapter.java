/*
 * Runs a platform print job whose pagination and drawing are done by native code. doPrint starts
 * the job with optional landscape and monochrome attributes. The framework then calls onLayout,
 * which converts media size and margins to 72-dpi points and asks native code for a page count.
 * Next comes onWrite, which renders the requested pages into a PDF through GraphicsImpl and writes
 * it to the destination. completePrint, reached from onFinish or when an exception escapes either
 * callback, notifies native code once; after that, layouts fail and writes are cancelled.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import androidx.annotation.Keep;

import java.io.FileOutputStream;
import java.io.IOException;

class MobilePrintDocumentAdapter extends PrintDocumentAdapter {
    Context context;
    /**
     * Page count from the latest layout; it bounds the page loop in onWrite.
     */
    private int pageCount;
    /**
     * Created in onLayout and recreated in onWrite if missing. Every write path closes it and sets
     * it to null.
     */
    PrintedPdfDocument pdfDocument;
    PrintAttributes attributes;
    long nativeHandle;
    /**
     * Printable size in points, which is the media size minus the minimum margins.
     */
    int contentWidth;
    int contentHeight;
    /**
     * True until completePrint runs. It ensures nativeOnComplete fires at most once and blocks
     * later layouts and writes.
     */
    boolean printing;

    private static native int nativeOnPaginatePage(int mediaWidth, int mediaHeight, int marginLeft, int marginTop, int dpi, long nativeHandle);

    private static native void nativeOnDrawPage(GraphicsImpl canvas, int pageNumber, long nativeHandle);

    private static native void nativeOnComplete(long nativeHandle);

    @Keep
    public static void doPrint(long nativeHandle, boolean landscape, boolean monochrome) {
        PrintManager printManager = (PrintManager) App.sActivity.getSystemService(Context.PRINT_SERVICE);
        String jobName = " Document";

        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        System.out.println("/1C landscape=" + landscape + " momochrome=" + monochrome);
        if (landscape) {
            // UNKNOWN_LANDSCAPE presets the orientation but leaves the paper size for the user to
            // choose.
            builder.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE);
        }
        if (monochrome) {
            builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        }

        printManager.print(jobName, new MobilePrintDocumentAdapter(App.sActivity, nativeHandle), builder.build());
    }

    public MobilePrintDocumentAdapter(Context context, long nativeHandle) {
        super();
        this.nativeHandle = nativeHandle;
        this.context = context.getApplicationContext();
        printing = true;
    }
    
    /**
     * True when any of the ranges holds the page.
     */
    private boolean isPageInRange(PageRange[] pageRanges, int page) {
        // Both bounds are inclusive, so the range 2..2 holds only page 2, and an empty array holds
        // no page.
        for (PageRange range : pageRanges) {
            if ((range.getStart() <= page) &&
                    (range.getEnd() >= page)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata) {
        // Once the job has completed, every later relayout fails immediately.
        if (!printing) {
            callback.onLayoutFailed("Page count calculation failed.");
            return;
        }

        try {
            attributes = newAttributes;
            pdfDocument = new PrintedPdfDocument(context, newAttributes);

            // Respond to cancellation request 
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            // Compute the expected number of printed pages 
            int dpi = 72;
            // Sizes come in mils (thousandths of an inch) and are converted to points with integer
            // division. For example, A4 width 8268 mils × 72 / 1000 = 595, and a 250-mil margin
            // becomes 18.
            int mediawidth = newAttributes.getMediaSize().getWidthMils() * dpi / 1000;
            int mediaheight = newAttributes.getMediaSize().getHeightMils() * dpi / 1000;
            System.out.println("/1C getMediaSize w=" + newAttributes.getMediaSize().getWidthMils() + " h=" + newAttributes.getMediaSize().getHeightMils());
            int left = newAttributes.getMinMargins().getLeftMils() * dpi / 1000;
            int top = newAttributes.getMinMargins().getTopMils() * dpi / 1000;
            int right = newAttributes.getMinMargins().getRightMils() * dpi / 1000;
            int bottom = newAttributes.getMinMargins().getBottomMils() * dpi / 1000;
            System.out.println("/1C getMinMargins l=" + newAttributes.getMinMargins().getLeftMils() + " t=" + newAttributes.getMinMargins().getTopMils());
            System.out.println("/1C getMinMargins r=" + newAttributes.getMinMargins().getRightMils() + " b=" + newAttributes.getMinMargins().getBottomMils());
            contentWidth = mediawidth - left - right;
            contentHeight = mediaheight - top - bottom;
            // Native code receives the media size, the left and top margins and the dpi; the right
            // and bottom margins affect only the content size. A returned count of zero or less
            // fails the layout.
            int result = nativeOnPaginatePage(mediawidth, mediaheight, left, top, dpi, nativeHandle);

            pageCount = result;
            if (result > 0) {
                // Passing true tells the framework the content changed, so it will request a new
                // write.
                callback.onLayoutFinished(new PrintDocumentInfo
                        .Builder("print_output.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(result)
                        .build(), true);
            } else {
                // Otherwise report an error to the print framework 
                callback.onLayoutFailed("Page count calculation failed.");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // Native code is told the job ended before the exception propagates to the framework.
            completePrint(ex.getMessage());
            throw ex;
        }
    }

    @Override
    public void onWrite(final PageRange[] pages,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {
        try {

            if (!printing) {
                callback.onWriteCancelled();
                return;
            }
            // Each write closes its document, so a later write without a new layout starts a
            // fresh one with the same attributes.
            if (pdfDocument == null)
                pdfDocument = new PrintedPdfDocument(context, attributes);
            // Iterate over each page of the document,
            // check if it's in the output range. 
            for (int i = 0; i < pageCount; i++) {
                // Framework pages are zero-based and native pages are one-based. For example, the
                // range 0..1 draws native pages 1 and 2.
                if (isPageInRange(pages, i)) {

                    // Start and finish drawing the page. For each call to
                    // START page you must call FINISH page.
                    PdfDocument.Page page = pdfDocument.startPage(i);

                    // Check for cancellation.
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        // A started page must be finished before the document can be closed.
                        pdfDocument.finishPage(page);
                        pdfDocument.close();
                        pdfDocument = null;
                        return;
                    }

                    // draw page content on the canvas
                    float scaleX = (float) pdfDocument.getPageContentRect().width() / contentWidth;
                    float scaleY = (float) pdfDocument.getPageContentRect().height() / contentHeight;
                    float scale = Math.min(scaleX, scaleY);
                    Canvas canvas = page.getCanvas();
                    System.out.println("/1C canvas scale=" + scale + " w=" + canvas.getWidth() + " " + canvas.getHeight());
                    // Wraps the page canvas so that native code can draw on it through
                    // GraphicsImpl.
                    GraphicsImpl gc = GraphicsImpl.fromCanvas(canvas);
                    nativeOnDrawPage(gc, i + 1, nativeHandle);

                    // Rendering is complete, so page can be finalized.
                    pdfDocument.finishPage(page);
                }
            }

            // Write PDF document to the output
            try {
                // The finally block closes and clears the document whether writing succeeds or
                // fails, so a failed write also needs a fresh document next time.
                pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                pdfDocument.close();
                pdfDocument = null;
            }

            // Signal the print framework the document is complete
            callback.onWriteFinished(pages);
        } catch (Exception ex) {
            ex.printStackTrace();
            completePrint(ex.getMessage());
            throw ex;
        }
    }

    @Override
    public void onFinish() {
        // Called once the framework is done with the job, whether it succeeded or not.
        completePrint("");
    }

    public void completePrint(String errorMessage) {
        // Only the first call reaches native code; later calls, such as an exception after
        // onFinish, do nothing.
        if (printing) {
            printing = false;
            nativeOnComplete(nativeHandle);
        }
    }
}
