// Stand-in for the pictures on Twitch's, 7TV's, BetterTTV's and FrankerFaceZ's image hosts: drawn with ImageIO.
package tv.twitch.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Each picture is drawn here rather than being the hosts' real artwork: a square in a colour taken
 * from the address, with a white dot. A still picture is a PNG, and an animated one is a
 * four-frame GIF.
 */
final class Images {
	private static final String GIF_FORMAT = "javax_imageio_gif_image_1.0";
	private static final int FRAMES = 4;

	private Images() {}

	static byte[] png(String key, int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(frame(key, size, 0), "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	static byte[] gif(String key, int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(stream);
			writer.prepareWriteSequence(null);
			for (int i = 0; i < FRAMES; i++) {
				BufferedImage image = frame(key, size, i);
				IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
				IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(GIF_FORMAT);
				IIOMetadataNode control = child(root, "GraphicControlExtension");
				control.setAttribute("disposalMethod", "none");
				control.setAttribute("userInputFlag", "FALSE");
				control.setAttribute("transparentColorFlag", "FALSE");
				control.setAttribute("transparentColorIndex", "0");
				control.setAttribute("delayTime", "10");
				if (i == 0) {
					IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
					loop.setAttribute("applicationID", "NETSCAPE");
					loop.setAttribute("authenticationCode", "2.0");
					loop.setUserObject(new byte[] {1, 0, 0});
					child(root, "ApplicationExtensions").appendChild(loop);
				}
				metadata.setFromTree(GIF_FORMAT, root);
				writer.writeToSequence(new IIOImage(image, null, metadata), null);
			}
			writer.endWriteSequence();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			writer.dispose();
		}
		return out.toByteArray();
	}

	// A square in a colour of its own with a dot that circles from frame to frame.
	private static BufferedImage frame(String key, int size, int step) {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((key.hashCode() & 0xFFFF) / 65535f, 0.6f, 0.85f));
		g.fillRect(0, 0, size, size);
		g.setColor(Color.WHITE);
		double angle = Math.PI / 2 * step;
		int dot = Math.max(2, size / 3);
		g.fillOval((int) (size / 2.0 - dot / 2.0 + Math.cos(angle) * size / 5), (int) (size / 2.0 - dot / 2.0 + Math.sin(angle) * size / 5), dot, dot);
		g.dispose();
		return image;
	}

	private static IIOMetadataNode child(IIOMetadataNode root, String name) {
		for (int i = 0; i < root.getLength(); i++) {
			if (root.item(i).getNodeName().equals(name)) {
				return (IIOMetadataNode) root.item(i);
			}
		}
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}
}
