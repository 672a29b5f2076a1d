// A small working replacement for the barcode scanner's result (dm77 barcodescanner over zxing's Result), which no registry here serves.
package barcode;

/** The text read from one barcode. */
public class ScanResult {
    private final String text;

    public ScanResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
