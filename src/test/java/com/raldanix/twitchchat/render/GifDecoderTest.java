/*
 * Builds GIFs in memory with the ImageIO GIF writer and checks what GifDecoder.decode returns for
 * them. Each frame is a solid square, and its position, delay and disposal method go into its
 * native metadata. Pixels are read back with getRGB from the composed frames, so colours compare
 * as ARGB ints. The cases cover disposal methods, delays in milliseconds, merging of short frames,
 * a still PNG, asking for one frame only, and bytes that are no image.
 */
package com.raldanix.twitchchat.render;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

class GifDecoderTest {
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, WHITE = 0xFFFFFFFF;

    @Test
    void animatedGifIsComposedFrameByFrame() throws Exception {
        // x, y, size, colour, delay (1/100 s), disposal
        byte[] gif = gif(new Object[][] {{0, 0, 2, RED, 10, "none"}, {1, 1, 1, BLUE, 20, "restoreToBackgroundColor"},
                {0, 0, 1, GREEN, 0, "restoreToPrevious"}, {0, 1, 1, WHITE, 5, "doNotDispose"}});
        // Expected canvas per frame: the first paints all four pixels red. The second adds blue at
        // (1,1), then its restore-to-background disposal clears that pixel to 0. The third draws
        // green at (0,0), and restore-to-previous puts red back there while the cleared 0 stays.
        // The fourth adds white at (0,1).
        GifDecoder.DecodedImage decoded = GifDecoder.decode(gif, true, 60);
        // Delays are written in hundredths of a second, so 10, 20 and 5 give 100, 200 and 50 ms;
        // the third frame's zero delay is expected back as 100 ms, and with 60 as the last
        // argument no frame is merged.
        assertArrayEquals(new int[] {100, 200, 100, 50}, decoded.delaysMs());
        // pixels (0,0), (1,0), (0,1), (1,1) of each frame
        assertEquals(List.of(List.of(RED, RED, RED, RED), List.of(RED, RED, RED, BLUE), List.of(GREEN, RED, RED, 0),
                List.of(RED, RED, WHITE, 0)), decoded.frames().stream().map(GifDecoderTest::pixels).toList());
    }

    @Test
    void framesFasterThanTheLimitAreMerged() throws Exception {
        Object[][] frames = new Object[6][];
        for (int i = 0; i < 6; i++) frames[i] = new Object[] {0, 0, 2, i % 2 == 0 ? RED : BLUE, 2, "none"};
        GifDecoder.DecodedImage decoded = GifDecoder.decode(gif(frames), true, 20);
        // Each source frame lasts 2/100 s = 20 ms; with 20 as the last argument the expected
        // result sums three of them into each of two 60 ms frames.
        assertArrayEquals(new int[] {60, 60}, decoded.delaysMs());
        assertEquals(2, decoded.frames().size());
    }

    @Test
    void stillImagesGiveOneFrameAndNonImagesThrow() throws Exception {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(2, 1, BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // A PNG goes through the same call and must come back as one frame with one delay, its
        // blue pixel at (2,1) intact.
        GifDecoder.DecodedImage decoded = GifDecoder.decode(png.toByteArray(), true, 20);
        assertEquals(1, decoded.frames().size());
        assertEquals(1, decoded.delaysMs().length);
        assertEquals(BLUE, decoded.frames().getFirst().getRGB(2, 1));
        byte[] gif = gif(new Object[][] {{0, 0, 2, RED, 10, "none"}, {0, 0, 2, BLUE, 10, "none"}});
        // With false as the second argument a two-frame GIF yields one frame.
        assertEquals(1, GifDecoder.decode(gif, false, 20).frames().size());
        assertThrows(Exception.class, () -> GifDecoder.decode("no image".getBytes(), true, 20));
    }

    private static List<Integer> pixels(BufferedImage frame) {
        return List.of(frame.getRGB(0, 0), frame.getRGB(1, 0), frame.getRGB(0, 1), frame.getRGB(1, 1));
    }

    private static byte[] gif(Object[][] frames) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (Object[] frame : frames) {
                int size = (int) frame[2];
                BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
                int[] colour = new int[size * size];
                Arrays.fill(colour, (int) frame[3]);
                image.setRGB(0, 0, size, size, colour, 0, size);
                // Only the descriptor and graphic control values given here are merged over the
                // writer's defaults; transparentColorFlag FALSE keeps every drawn pixel opaque, so
                // each 0 pixel expected above comes from disposal.
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
                IIOMetadataNode root = new IIOMetadataNode("javax_imageio_gif_image_1.0");
                root.appendChild(node("ImageDescriptor", "imageLeftPosition", frame[0], "imageTopPosition", frame[1],
                        "imageWidth", size, "imageHeight", size, "interlaceFlag", "FALSE"));
                root.appendChild(node("GraphicControlExtension", "disposalMethod", frame[5], "userInputFlag", "FALSE",
                        "transparentColorFlag", "FALSE", "delayTime", frame[4], "transparentColorIndex", 0));
                metadata.mergeTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(image, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        return out.toByteArray();
    }

    private static IIOMetadataNode node(String name, Object... attributes) {
        IIOMetadataNode node = new IIOMetadataNode(name);
        // Attributes come as name, value pairs, each value stored through String.valueOf; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < attributes.length; i += 2) node.setAttribute((String) attributes[i], String.valueOf(attributes[i + 1]));
        return node;
    }
}
