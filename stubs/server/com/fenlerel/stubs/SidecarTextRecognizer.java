package com.fenlerel.stubs;

import android.util.SparseArray;

import com.google.android.gms.internal.vision.zzac;
import com.google.android.gms.internal.vision.zzaj;
import com.google.android.gms.internal.vision.zzw;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the recognition Google Play services' on-device text model does (the model is
 * not on these machines, so the served TextRecognizer reports that it is not operational).
 * A Robolectric shadow of TextRecognizer: while the real recognizer is not operational, detect()
 * answers with the text that is drawn in the image ImageFileCamera shows, read from a sidecar
 * file next to it (image path + ".txt"), one text block a line: "left top right bottom text",
 * the box in image pixels. The blocks are the library's own TextBlocks, built from the line
 * records the model would hand back.
 */
@Implements(value = TextRecognizer.class, isInAndroidSdk = false)
public class SidecarTextRecognizer {
    @RealObject private TextRecognizer real;

    @Implementation
    public SparseArray<TextBlock> detect(Frame frame) {
        // While not operational, the frame's pixels are never looked at: the text comes from the
        // sidecar file of the image ImageFileCamera shows. Play services' recognizer reads the
        // text from the frame itself.
        if (real.isOperational()) {
            return reflector(RecognizerReflector.class, real).detect(frame);
        }
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File image = ImageFileCamera.image();
        if (image == null) {
            return blocks;
        }
        try {
            Constructor<TextBlock> make = TextBlock.class.getDeclaredConstructor(SparseArray.class);
            make.setAccessible(true);
            for (String line : Files.readAllLines(new File(image.getPath() + ".txt").toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.trim().split("\\s+", 5);
                if (f.length < 5) {
                    continue;
                }
                int left = Integer.parseInt(f[0]), top = Integer.parseInt(f[1]);
                zzw box = new zzw(left, top, Integer.parseInt(f[2]) - left, Integer.parseInt(f[3]) - top, 0f);
                SparseArray<zzac> lines = new SparseArray<>();
                lines.append(0, new zzac(new zzaj[0], box, box, box, f[4], 1f, "und", 0, false, 0, 0));
                blocks.append(blocks.size(), make.newInstance(lines));
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return blocks;
    }

    @ForType(TextRecognizer.class)
    interface RecognizerReflector {
        @Direct
        SparseArray<TextBlock> detect(Frame frame);
    }
}
