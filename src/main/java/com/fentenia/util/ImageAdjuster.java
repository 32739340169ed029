/*
 * Reads the source with ImageIO, draws it into a new image of the scaled size with bilinear
 * interpolation and writes that; set the target, width and height before convert(), and an unset
 * target overwrites the source file.
 */
package com.fentenia.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Resizes a picture: convert() writes the source picture, scaled to fit into width x height (default 100 x 100, never
 * enlarged), to the target file in the format of the target's extension.
 */
public class ImageAdjuster {
	private final String sourceName;
	private String targetName;
	private int width = 100;
	private int height = 100;

	public ImageAdjuster(String sourceName) {
		this.sourceName = sourceName;
		this.targetName = sourceName;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void convert() throws IOException {
		BufferedImage source = ImageIO.read(new File(sourceName));
		if (source == null)
			throw new IOException(sourceName + " is not a picture");
		// E.g. 400x200 into 100x100: min(0.25, 0.5) = 0.25 gives 100x50; a 50x40 source gets 1 and
		// keeps its size.
		double scale = Math.min(1, Math.min((double) width / source.getWidth(), (double) height / source.getHeight()));
		// At least one pixel: 1000x2 at scale 0.1 would round its height to 0.
		int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
		String format = targetName.substring(targetName.lastIndexOf('.') + 1).toLowerCase();
		// No alpha for jpg or jpeg, whose writer takes none.
		boolean alpha = source.getColorModel().hasAlpha() && !"jpg".equals(format) && !"jpeg".equals(format);
		BufferedImage target = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = target.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, w, h, null);
		g.dispose();
		// write returns false when no writer knows the extension.
		if (!ImageIO.write(target, format, new File(targetName)))
			throw new IOException("no writer for " + format);
	}
}
