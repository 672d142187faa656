/*
 * Checks MakeImage.resetImage. A 200 by 50 image shrinks to 80 by 20, keeping its 4 to 1 ratio. A
 * 40 by 10 image yields an 80 by 40 canvas whose far corner stays white. A fully transparent ARGB
 * image comes back white, not black.
 */
package com.welrivel.tiptop;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class MakeImageTest {

	@Test
	public void resetImageFitsTheSignatureArea()
	{
		MakeImage mk = new MakeImage();
		BufferedImage reduced = mk.resetImage(new BufferedImage(200, 50, BufferedImage.TYPE_INT_RGB));
		assertEquals(80, reduced.getWidth());
		assertEquals(20, reduced.getHeight());

		BufferedImage enlarged = mk.resetImage(new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB));
		assertEquals(80, enlarged.getWidth());
		assertEquals(40, enlarged.getHeight());
		assertEquals(0xFFFFFF, enlarged.getRGB(79, 39) & 0xFFFFFF);

		BufferedImage clear = mk.resetImage(new BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB));
		assertEquals(0xFFFFFF, clear.getRGB(40, 20) & 0xFFFFFF);
	}
}
