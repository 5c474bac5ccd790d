/*
 * Turns the format bit set into the POSSIBLE_FORMATS hint of a MultiFormatReader. Each
 * createReader call builds and configures a new reader, so callers never share one.
 */
package lib.shared.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the readers that decode the camera frames. The formats are a bit set over the order of
 * zxing's BarcodeFormat: bit n stands for BarcodeFormat.values()[n] (2052 = CODE_39 and QR_CODE).
 */
public class DecoderFactory {

    private final int formats;

    public DecoderFactory(int formats) {
        this.formats = formats;
    }

    public MultiFormatReader createReader() {
        List<BarcodeFormat> possible = new ArrayList<>();
        for (BarcodeFormat format : BarcodeFormat.values()) {
            // Example: formats 5 has bits 0 and 2 set, so it keeps values()[0] and values()[2];
            // formats 0 leaves the list empty.
            if ((formats & (1 << format.ordinal())) != 0) {
                possible.add(format);
            }
        }
        // EnumMap keyed by DecodeHintType, the map type setHints takes.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        return reader;
    }
}
