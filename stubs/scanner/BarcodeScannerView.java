// A small working replacement for the dm77 barcodescanner's ZXingScannerView (me.dm7.barcodescanner:zxing), which no registry here serves; frames come from scanner.CameraFeed and are decoded with zxing core.
package scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

import barcode.ScanResult;

/**
 * Camera preview that reads barcodes. startCamera opens the camera (CameraFeed) and stopCamera
 * closes it. Each frame is searched for a barcode; the first one found goes to the
 * result handler on the main thread, and the handler is then cleared until it is set again.
 */
public class BarcodeScannerView extends View {

    /** Receives the text of a barcode found in the camera's frames. */
    public interface ResultHandler {
        void onBarcodeResult(ScanResult result);
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint framePaint = new Paint();
    private volatile ResultHandler resultHandler;
    private volatile boolean cameraOpen;

    public BarcodeScannerView(Context context) {
        this(context, null);
    }

    public BarcodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.BLACK);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    public void startCamera() {
        cameraOpen = true;
        CameraFeed.open(this);
    }

    public void stopCamera() {
        cameraOpen = false;
        CameraFeed.close(this);
    }

    /** One frame from the camera; returns true when it held a barcode. */
    boolean onFrame(LuminanceSource source) {
        if (!cameraOpen) return false;
        Result result;
        synchronized (reader) {
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                return false;
            } finally {
                reader.reset();
            }
        }
        final ScanResult scanResult = new ScanResult(result.getText());
        Runnable deliver = () -> {
            ResultHandler handler = resultHandler;
            if (handler == null || !cameraOpen) return;
            resultHandler = null;
            handler.onBarcodeResult(scanResult);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) deliver.run();
        else mainHandler.post(deliver);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // viewfinder: a square in the middle of the preview
        int side = Math.min(getWidth(), getHeight()) * 2 / 3;
        int left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
        canvas.drawRect(left, top, left + side, top + side, framePaint);
    }
}
