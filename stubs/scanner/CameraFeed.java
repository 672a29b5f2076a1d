// Stand-in for the device camera behind scanner.BarcodeScannerView (a small working replacement for the dm77 barcodescanner, which no registry here serves): a run or test hands it the frames the camera would see.
package scanner;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

/**
 * The camera. A BarcodeScannerView opens it with startCamera and closes it with stopCamera; while
 * it is open, every frame handed to deliverFrame goes to that view, which looks for a barcode in it.
 */
public final class CameraFeed {
    private static BarcodeScannerView openView;

    private CameraFeed() {
    }

    static synchronized void open(BarcodeScannerView view) {
        openView = view;
    }

    static synchronized void close(BarcodeScannerView view) {
        if (openView == view) openView = null;
    }

    /** True while a scanner view has the camera open. */
    public static synchronized boolean isOpen() {
        return openView != null;
    }

    /** Hands one colour frame to the open scanner. Returns true when a barcode was read from it. */
    public static boolean deliverFrame(Bitmap frame) {
        int width = frame.getWidth(), height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        return deliver(new RGBLuminanceSource(width, height, pixels), frame);
    }

    /** Hands one greyscale frame (one byte per pixel, row by row, like a camera's Y plane) to the open scanner. */
    public static boolean deliverFrame(byte[] luminance, int width, int height) {
        return deliver(new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false), null);
    }

    private static boolean deliver(LuminanceSource source, Bitmap preview) {
        BarcodeScannerView view;
        synchronized (CameraFeed.class) {
            view = openView;
        }
        return view != null && view.onFrame(source, preview);
    }
}
