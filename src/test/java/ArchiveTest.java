/*
 * Checks two archive helpers in Game. Each image entry of the resource "II" rebuilds into a PNG
 * that ImageIO decodes at the size its sprite expects. A number written into a byte field with a
 * negative length reads back unchanged.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ArchiveTest {

	@Test
	public void everyImageEntryRebuildsIntoAPngThatDecodes() throws Exception {
		// entry, width, height of the sprites the screens draw
		int[][] images = { { 3, 48, 9 }, { 4, 10, 20 }, { 5, 128, 4 }, { 6, 12, 24 }, { 7, 16, 16 },
				{ 11, 96, 64 }, { 12, 96, 48 }, { 13, 50, 7 }, { 14, 64, 16 } };
		for (int[] image : images) {
			byte[] png = Game.readPng(new ByteArrayInputStream(Game.readEntry(Game.getResPath("II"), image[0])));
			BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(png));
			assertEquals("entry " + image[0], image[1], decoded.getWidth());
			assertEquals("entry " + image[0], image[2], decoded.getHeight());
		}
	}

	@Test
	public void aLittleEndianFieldReadsBackAsWritten() {
		byte[] field = new byte[6];
		// The length -4 writes four bytes with the lowest first, so 0x78 lands at offset 1.
		Game.writeNumber(field, 1, -4, 0x12345678L);
		assertEquals(0x78, field[1]);
		assertEquals(0x12345678L, Game.readNumber(field, 1, -4));
	}
}
