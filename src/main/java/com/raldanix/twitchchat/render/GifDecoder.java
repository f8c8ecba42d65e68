/*
 * Turns downloaded image bytes into frames paired with delays in milliseconds. decode uses the
 * first ImageIO reader that accepts the data. A non-GIF yields its first image with delay 0, while
 * a GIF goes through gif. That method replays each frame at its offset onto one ARGB canvas,
 * applies the frame's disposal method, and takes a snapshot of the canvas whenever enough delay
 * has built up. A still request for a GIF decodes only frame 0.
 */
package com.raldanix.twitchchat.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.w3c.dom.Node;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Decodes chat images into frames. Animated GIFs are composed on their logical screen, and frames
 * shorter than the frame-rate limit allows are merged into the next one.
 */
@Environment(EnvType.CLIENT)
public final class GifDecoder {
    private GifDecoder() {
    }

    public static DecodedImage decode(byte[] data, boolean animated, int fpsLimit) throws IOException {
        try (ImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("Not an image");
            ImageReader reader = readers.next();
            try {
                reader.setInput(input, false);
                if ("gif".equalsIgnoreCase(reader.getFormatName())) {
                    // The minimum delay per shown frame: fpsLimit 30 gives 1000 / 30 = 33 ms, and
                    // 0 or less is treated as 1, giving 1000 ms. getNumImages(true) scans the
                    // whole stream to count the frames.
                    return gif(reader, animated ? reader.getNumImages(true) : 1, 1000 / Math.max(1, fpsLimit));
                }
                return new DecodedImage(List.of(reader.read(0)), new int[] {0});
            } finally {
                // Releases the reader; the input stream is closed afterwards by
                // try-with-resources.
                reader.dispose();
            }
        }
    }

    private static DecodedImage gif(ImageReader reader, int count, int minimumDelay) throws IOException {
        IIOMetadataNode screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                "LogicalScreenDescriptor");
        BufferedImage first = reader.read(0);
        // The canvas takes the larger of the logical screen and the first frame, so a first frame
        // bigger than the declared screen is not clipped. Missing size attributes read as 0.
        BufferedImage canvas = new BufferedImage(
                Math.max(number(screen, "logicalScreenWidth"), first.getWidth()),
                Math.max(number(screen, "logicalScreenHeight"), first.getHeight()),
                BufferedImage.TYPE_INT_ARGB);
        List<BufferedImage> frames = new ArrayList<>();
        List<Integer> delays = new ArrayList<>();
        // Milliseconds gathered from frames drawn but not yet emitted.
        int pending = 0;
        for (int index = 0; index < count; index++) {
            BufferedImage image = index == 0 ? first : reader.read(index);
            Node metadata = reader.getImageMetadata(index).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode descriptor = child(metadata, "ImageDescriptor");
            IIOMetadataNode control = child(metadata, "GraphicControlExtension");
            int x = number(descriptor, "imageLeftPosition");
            int y = number(descriptor, "imageTopPosition");
            // A frame without a graphic control extension counts as disposal "none" with delay 0.
            String disposal = control == null ? "none" : control.getAttribute("disposalMethod");
            // Browsers show delays of 0 and 10 ms as 100 ms
            int delay = number(control, "delayTime");
            // delayTime counts hundredths of a second, so 5 becomes 50 ms, while 0 and 1 both
            // become 100 ms.
            pending += delay <= 1 ? 100 : delay * 10;

            // Copied before drawing, since restoreToPrevious returns the canvas to how it looked
            // before this frame.
            BufferedImage previous = "restoreToPrevious".equals(disposal) ? copy(canvas) : null;
            Graphics2D graphics = canvas.createGraphics();
            graphics.drawImage(image, x, y, null);
            // A frame is emitted once pending reaches the minimum, and the last frame is forced
            // out if none was emitted yet, so every GIF gives at least one frame. With minimum 33
            // ms and delays of 20, 20 and 50 ms, frames are emitted after the second (40 ms) and
            // the third (50 ms).
            if (pending >= minimumDelay || index == count - 1 && frames.isEmpty()) {
                frames.add(copy(canvas));
                delays.add(pending);
                pending = 0;
            }
            // Disposal runs after the snapshot, so it affects only later frames. The cleared
            // rectangle is this frame's own area, set to transparent.
            if ("restoreToBackgroundColor".equals(disposal)) {
                graphics.setBackground(new Color(0, true));
                graphics.clearRect(x, y, image.getWidth(), image.getHeight());
            } else if (previous != null) {
                // Replacing canvas leaves graphics bound to the old image, which is disposed just
                // below; the next frame draws on the restored copy.
                canvas = previous;
            }
            graphics.dispose();
        }
        // A short last frame lengthens the one before it
        if (pending > 0) delays.set(delays.size() - 1, delays.getLast() + pending);
        return new DecodedImage(frames, delays.stream().mapToInt(Integer::intValue).toArray());
    }

    private static BufferedImage copy(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        // setData copies the pixels, so later drawing on the canvas leaves emitted frames
        // unchanged.
        copy.setData(image.getRaster());
        return copy;
    }

    /**
     * Returns the first direct child with this name, or null, which number then reads as 0.
     */
    private static IIOMetadataNode child(Node parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(name)) return (IIOMetadataNode) node;
        }
        return null;
    }

    private static int number(IIOMetadataNode node, String attribute) {
        // A null node or an empty attribute reads as 0; any other non-numeric text throws
        // NumberFormatException.
        return node == null || node.getAttribute(attribute).isEmpty() ? 0 : Integer.parseInt(node.getAttribute(attribute));
    }

    @Environment(EnvType.CLIENT)
    public record DecodedImage(List<BufferedImage> frames, int[] delaysMs) {
    }
}
