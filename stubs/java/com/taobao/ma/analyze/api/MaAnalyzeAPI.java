/*
 * Stand-in for the Taobao MA code-scanning SDK's decode entry (not served by any registry we reach).
 * Decodes with zxing core, reading the formats that the registered parsers stand for.
 */
package com.taobao.ma.analyze.api;

import android.graphics.Rect;
import android.graphics.YuvImage;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.taobao.ma.bar.parser.MaBarParSer;
import com.taobao.ma.common.result.MaResult;
import com.taobao.ma.qr.parser.MaQrParSer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MaAnalyzeAPI {
    private static final Set<Class<?>> parsers = new HashSet<>();

    public static synchronized void registerResultParser(Object parser) {
        parsers.add(parser.getClass());
    }

    /** Returns null when no code of a registered kind is found in the region. */
    public static MaResult decode(YuvImage image, Rect region) {
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        synchronized (MaAnalyzeAPI.class) {
            if (parsers.contains(MaBarParSer.class)) {
                formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_8,
                        BarcodeFormat.EAN_13, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                        BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED));
            }
            if (parsers.contains(MaQrParSer.class)) {
                formats.add(BarcodeFormat.QR_CODE);
            }
        }
        Rect crop = new Rect(region);
        if (formats.isEmpty() || !crop.intersect(0, 0, image.getWidth(), image.getHeight())) {
            return null;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getYuvData(), image.getWidth(),
                image.getHeight(), crop.left, crop.top, crop.width(), crop.height(), false);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MaResult(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints)
                    .getText());
        } catch (NotFoundException e) {
            return null;
        }
    }
}
