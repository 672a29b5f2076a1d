// Stand-in for the device camera behind scanner.BarcodeScannerView (a small working replacement for the dm77 barcodescanner, which no registry here serves): a run or test hands it the frames the camera would see.
package scanner;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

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

    /**
     * Hands one greyscale frame (one byte per pixel, row by row, like a camera's Y plane) to the open
     * scanner. Returns true when a barcode was read from it.
     */
    public static boolean deliverFrame(byte[] luminance, int width, int height) {
        LuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        BarcodeScannerView view;
        synchronized (CameraFeed.class) {
            view = openView;
        }
        return view != null && view.onFrame(source);
    }
}
