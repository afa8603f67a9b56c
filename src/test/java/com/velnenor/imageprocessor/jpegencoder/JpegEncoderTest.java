/*
 * Checks under Robolectric that the encoder turns a YUV frame into a JPEG of the same size and
 * colours. Each test gets a fresh encoder that is released afterwards, and bad data, bad
 * dimensions, an unsupported format or a released encoder must each give a null buffer.
 */
package com.velnenor.imageprocessor.jpegencoder;

import static android.graphics.ImageFormat.NV21;
import static android.graphics.ImageFormat.YV12;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JpegEncoderTest {
    private final JpegEncoder encoder = JpegEncoder.create();
    /**
     * One 48x16 NV21 frame holds 768 luma bytes followed by 384 interleaved chroma bytes.
     */
    private final byte[] frame = new byte[48 * 16 * 3 / 2];

    private byte[] encode(byte[] data, int width, int height, int format) {
        return encoder.process(data, new JpegEncoder.Parameters(width, height, format, 90)).imageBuffer;
    }

    @After
    public void release() {
        encoder.release();
    }

    @Test
    public void encodesNv21Frame() throws Exception {
        int[][] yuv = {{76, 85, 255}, {150, 44, 21}, {29, 255, 107}}; // red, green, blue
        for (int i = 0; i < frame.length; i++) {
            // The band comes from column i%48/16, and chroma rows are also 48 bytes wide, so i=800
            // falls in column 32 (blue) and, being even, takes V.
            frame[i] = (byte) yuv[i % 48 / 16][i < 48 * 16 ? 0 : 2 - i % 2];
        }
        var image = ImageIO.read(new ByteArrayInputStream(encode(frame, 48, 16, NV21)));
        assertEquals(48, image.getWidth());
        assertEquals(16, image.getHeight());
        // The mask keeps each channel's top three bits, so the centre of each band must read as
        // pure red, then green, then blue.
        for (int i = 0; i < 3; i++) {
            // each channel within 31
            assertEquals(0xE00000 >> 8 * i, image.getRGB(16 * i + 8, 8) & 0xE0E0E0);
        }
        assertEquals("create():[IN]", ShadowLog.getLogsForTag(JpegEncoder.TAG).get(0).msg);
    }

    @Test
    public void badInputOrReleaseGivesNoBuffer() {
        assertNull(encode(null, 48, 16, NV21));
        assertNull(encode(new byte[frame.length - 1], 48, 16, NV21));
        assertNull(encode(frame, 0, 16, NV21));
        assertNull(encode(frame, 48, 0, NV21));
        assertNull(encode(frame, 48, 16, YV12));
        encoder.release();
        assertNull(encode(frame, 48, 16, NV21));
    }
}
