package bririza.camerastreamer.shadows;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Robolectric shadow standing in for YuvImage's native JPEG encoder, which Robolectric lacks: it
 * encodes the NV21 data inside the rectangle at the given quality with javax.imageio.
 */
@Implements(YuvImage.class)
public class JpegYuvImageShadow {
    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // All data is read as NV21 with rows of exactly width bytes: YUY2 input and any strides
        // passed to the constructor are ignored, unlike YuvImage.
        byte[] nv21 = realImage.getYuvData();
        int width = realImage.getWidth(), height = realImage.getHeight();
        BufferedImage picture = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = nv21[y * width + x] & 0xff;
                int vu = width * height + y / 2 * width + (x & ~1);
                int v = (nv21[vu] & 0xff) - 128, u = (nv21[vu + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402 * v), g = clamp(luma - 0.344 * u - 0.714 * v), b = clamp(luma + 1.772 * u);
                picture.setRGB(x - rectangle.left, y - rectangle.top, r << 16 | g << 8 | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam parameters = writer.getDefaultWriteParam();
        parameters.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Quality goes to javax.imageio's encoder scaled to 0 to 1, so its output bytes differ
        // from Android's native encoder.
        parameters.setCompressionQuality(quality / 100f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(picture, null, null), parameters);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
