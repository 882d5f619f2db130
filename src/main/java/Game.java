/*
 * Provides the MIDlet entry point and shared static helpers used across the program: byte-order
 * number packing, resource and archive reading, text decoding and wrapping, small integer maths,
 * record-store persistence and sprite loading. Sprite loading takes this path: readEntry pulls an
 * archive entry, readPng rebuilds a standard PNG from its compact header, palette and image data,
 * and writeCRC fills each chunk's checksum. The shared static state is the random generator, the
 * CRC and colour tables built on first use, and paletteBytes, which readPng updates only for
 * images that have a palette.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Game extends MIDlet {

	public MenuScreen canvas;

	/**
	 * Besides being a shared object, its class (Object) is what the resource readers call
	 * getResourceAsStream on, so paths are given absolute, as getResPath builds them.
	 */
	public static Object lock = new Object();

	public static Random random = new Random();

	// number of palette bytes written by the last readPng call
	public static int paletteBytes;

	private static final long poly = 0xEDB88320L;
	private static final long finalXor = 0xFFFFFFFFL;
	public static int crcTable[];

	// expands a 5-bit colour component to 8 bits
	public static byte[] colorTable;

	public final void startApp() {
		// The screen and its thread are created only on the first start; later starts after a
		// pause only set the flags below.
		if (canvas == null) {
			(canvas = new MenuScreen(this)).thread.start();
		}
		canvas.paused = false;
		canvas.resumed = true;
	}

	public final void pauseApp() {
		canvas.paused = true;
	}

	public final void destroyApp(boolean unconditional) {
	}

	public static final void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static final String getResPath(String s) {
		// Example: "intro" becomes "/intro.z".
		return "/" + s + ".z";
	}

	public static final void fillClip(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	// a positive length writes big-endian, a negative one little-endian
	public static final void writeNumber(byte[] s, int i, int l, long val) {
		// Big-endian fills from the last byte backwards, low byte first: l=2 and val 0x1234 put
		// 0x12 at i and 0x34 at i+1, while l=-2 stores 0x34 then 0x12. A length of zero still
		// writes one byte because the loop body runs before the count test.
		int c = 1;
		if (l > 0) {
			i += l - 1;
			c = -1;
		} else
			l = -l;
		do {
			s[i] = (byte) (val & 0xFF);
			i += c;
			val >>>= 8;
		} while (--l > 0);
	}

	public static final long readNumber(byte[] s, int i, int l) {
		long val = 0;
		int c = 1;
		// A non-positive length reads little-endian: the start moves to the last byte (i - l - 1
		// before l is negated) and walks back, so l=-2 at i reads s[i+1] as the high byte and s[i]
		// as the low one.
		if (l <= 0) {
			i -= l + 1;
			c = -1;
			l = -l;
		}
		do {
			val = val << 8 | (s[i] & 0xFFL);
			i += c;
		} while (--l > 0);
		return val;
	}

	public static final byte[] readResource(String filename) {
		try {
			// Any failure, including a missing resource whose stream is null, falls to the catch
			// and yields null.
			InputStream is = lock.getClass().getResourceAsStream(filename);
			byte[] b = new byte[512];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			for (int read; (read = is.read(b)) >= 0;) {
				bos.write(b, 0, read);
			}
			is.close();
			bos.close();
			return bos.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	// reads one entry of an archive given as a resource path or as raw bytes
	public static final byte[] readEntry(Object archive, int index) {
		byte[] data = null;
		byte[] buf = new byte[4];
		try {
			InputStream is = archive instanceof String ? lock.getClass()
					.getResourceAsStream((String) archive)
					: new ByteArrayInputStream((byte[]) archive);
			// Entries follow a 4-byte header, each prefixed by a 2-byte little-endian length; the
			// loop skips index entries and reads the next one, so index 2 skips two. On an
			// exception the result is null unless the entry was already read.
			is.skip(4);
			for (int i = index + 1; --i >= 0;) {
				is.read(buf, 0, 2);
				int l = (buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8);
				if (i > 0) {
					is.skip(l);
				} else {
					is.read(data = new byte[l]);
				}
			}
			is.close();
		} catch (Exception e) {
		}
		return data;
	}

	// reads all entries of an archive; the entry count is the fourth header byte
	public static final byte[][] readEntries(String path) {
		byte[] buf = new byte[4];
		byte[][] data = null;
		try {
			InputStream is = lock.getClass().getResourceAsStream(path);
			is.read(buf, 0, 4);
			// The count byte is signed, so it must be below 128; a negative size throws and the
			// method returns null.
			data = new byte[buf[3]][];
			for (int i = 0; i < data.length; i++) {
				is.read(buf, 0, 2);
				is.read(data[i] = new byte[(buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8)]);
			}
			is.close();
		} catch (Exception e) {
			data = null;
		}
		return data;
	}

	public static final String decodeText(byte[] data) {
		try {
			// The loop stops before index 0, so the first byte is left as is while every later
			// byte is XORed; the result is read as a UTF string with a 2-byte length and returned
			// reversed.
			for (int i = data.length; --i > 0;)
				data[i] = (byte) (data[i] ^ 0x75);

			return new StringBuffer(new DataInputStream(new ByteArrayInputStream(data))
					.readUTF()).reverse().toString();
		} catch (Exception e) {
		}
		return null;
	}

	public static final String tableText(String s, int i) {
		// The characters at i+1 and i+2 are used as numeric start and end offsets into s itself,
		// so a table string carries its own index.
		return s.substring(s.charAt(i + 1), s.charAt(i + 2));
	}

	public static final int nextRand(int range) {
		// Clearing the sign bit keeps the value non-negative, so the result lies in 0 to range-1.
		return (random.nextInt() & 0x7FFFFFFF) % range;
	}

	public static final int mod(int i, int mod) {
		// Negative inputs are shifted into 0..mod-1: mod(-7, 3) gives -1, then 2, while mod(-6, 3)
		// gives 0, then 3, which the equality test turns back to 0.
		if (i < 0) {
			int m = i % mod;
			return (m = mod + m) != mod ? m : 0;
		}
		return i % mod;
	}

	public static final int clamp(int min, int val, int max) {
		// Bounds are inclusive; clamp(1, 0, 125) returns 1.
		if (min >= val)
			return min;
		if (max <= val)
			return max;
		return val;
	}

	public static final long sqrt(long val) {
		// Runs sixteen Newton steps s = (s + val/s) / 2, starting from val itself; for 100 the
		// sequence is 50, 26, 14, 10, then stays at 10. Zero and negative inputs are returned
		// unchanged.
		long s = val;
		if (val > 0) {
			for (int i = 4; --i >= 0;) {
				long s1 = s + val / s >> 1;
				long s2 = s1 + val / s1 >> 1;
				long s3 = s2 + val / s2 >> 1;
				s = s3 + val / s3 >> 1;
			}
		}
		return s;
	}

	// reads the first record when write is null, otherwise replaces the store with write
	public static final byte[] recordData(String rsKey, byte[] write) {
		// Writing first deletes the whole store, so the new data becomes its only record, which is
		// why reads fetch record id 1.
		if (write != null)
			Game.deleteStore(rsKey);
		byte result[] = null;
		try {
			RecordStore rs = RecordStore.openRecordStore(rsKey, true);
			// A failed read or add leaves result null but still closes the store.
			try {
				if (write == null) {
					result = rs.getRecord(1);
				} else {
					rs.addRecord(write, 0, write.length);
					result = write;
				}
			} catch (RecordStoreException e) {
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		return result;
	}

	public static final void deleteStore(String key) {
		try {
			RecordStore.deleteRecordStore(key);
		} catch (RecordStoreException e) {
		}
	}

	public static final boolean hasRecords(String key) {
		boolean b = false;
		try {
			// Opened without create, so a missing store reports false instead of being created
			// empty.
			RecordStore rs = RecordStore.openRecordStore(key, false);
			b = rs.getNumRecords() > 0;
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		return b;
	}

	public static final Sprite loadData(Object archive, int entryIndex) {
		try {
			// Any failure, including a missing entry, returns null.
			return new Sprite(readPng(new ByteArrayInputStream(
					readEntry(archive, entryIndex))));
		} catch (Exception e) {
		}
		return null;
	}

	public static final Sprite load(Object archive, int entryIndex, int columns, int rows) {
		Sprite data = loadData(archive, entryIndex);
		data.setFrameGrid(columns, rows);
		return data;
	}

	// rebuilds a complete PNG file from the compact image format
	public static final byte[] readPng(InputStream is) throws Exception {
		DataInputStream dis = new DataInputStream(is);
		// The compact header holds a key byte hdr, a short with the width in its low 13 bits and
		// palette-format flags in bits 13 and 14, the stored data length plus a hdr-derived
		// offset, an info byte (high nibble is bit depth minus one, bit 1 marks a palette, bit 0 a
		// transparent entry), and the height.
		int hdr = dis.read();
		short widthFlags = dis.readShort();
		int buffLen = dis.readShort() - ((hdr & 0xF) << 4);
		int info = dis.read();
		short height = dis.readShort();
		int bitDepth = (info >> 4) + 1;

		int trnColor;
		int pltSize;
		if ((info & 2) != 0) {
			if ((info & 1) != 0) {
				trnColor = dis.read();
			} else {
				trnColor = 0;
			}
			// The palette count is stored XORed with hdr and minus one, so it ranges from 1 to
			// 256.
			pltSize = (dis.read() ^ hdr) + 1;
		} else {
			trnColor = 0;
			pltSize = 0;
		}

		// Total size is 33 bytes of signature and IHDR, 8 of IDAT header, buffLen bytes carrying
		// the IDAT data and its CRC, optional PLTE (12 + 3 per colour) and tRNS (12 + trnColor +
		// 1) chunks, and 12 for IEND.
		byte data[] = new byte[41 + buffLen + ((info & 2) != 0 ? pltSize * 3 + 12
				+ ((info & 1) != 0 ? 13 + trnColor : 0) : 0) + 12];
		int length = data.length;

		// signature, IHDR chunk and IEND chunk
		writeNumber(data, 0, 8, 0x89504E470D0A1A0AL);
		writeNumber(data, 8, 8, 0xD49484452L);
		writeNumber(data, 16, 8, ((long) (widthFlags & 0x1fff) << 32) + height);
		// Five little-endian bytes fill IHDR offsets 24 to 28: bit depth, colour type from info
		// bits 1 to 3 (info 6 gives type 3), then zero compression, filter and interlace.
		writeNumber(data, 24, -5, ((info & 0xe) << 7) + bitDepth);
		// The IHDR chunk spans 25 bytes from offset 8: 4 length, 4 type, 13 data, 4 CRC.
		writeCRC(data, 8, 25);
		writeNumber(data, length - 12, 4, 0L);
		writeNumber(data, length - 8, 8, 0x49454E44AE426082L);
		if ((info & 2) != 0) {
			paletteBytes = pltSize * 3;
			writeNumber(data, 33, 8, ((long) paletteBytes << 32) + 0x504C5445L);
			// Bit 13 means plain RGB triples; when neither bit 13 nor bit 14 is set, the palette
			// bytes stay zero.
			if ((widthFlags & 0x2000) != 0) {
				dis.read(data, 41, paletteBytes);
			} else if ((widthFlags & 0x4000) != 0) {
				// palette packed as two bytes per colour, 5 bits per component
				byte[] tmp1 = new byte[pltSize << 1];
				dis.read(tmp1, 0, tmp1.length);
				if (colorTable == null) {
					colorTable = new byte[32];
					// Copies the top 3 bits into the low bits, so 0 maps to 0, 16 to 132 and 31 to
					// 255.
					for (int c = 32; --c >= 0;)
						colorTable[c] = (byte) ((c << 3) + (c >>> 2));
				}
				int m = 41;
				int c = 0;
				for (int i = pltSize; --i >= 0;) {
					byte lo = tmp1[c++];
					byte hi = tmp1[c++];
					// The first two components are the low 5 bits of lo and hi; the third takes
					// lo's bits 6 and 7 as its top two bits and hi's bits 5 to 7 as its low three.
					data[m++] = colorTable[lo & 0x1f];
					data[m++] = colorTable[hi & 0x1f];
					data[m++] = colorTable[((lo >> 3) & 0x18) | ((hi >> 5) & 0x07)];
				}
			}
			writeCRC(data, 33, paletteBytes + 12);
			if ((info & 1) != 0) {
				// tRNS follows the PLTE chunk; it marks entries 0 to trnColor-1 opaque and entry
				// trnColor fully transparent, so trnColor 2 writes FF FF 00.
				int mark = 45 + paletteBytes;
				writeNumber(data, mark, 8, ((long) (trnColor + 1) << 32)
						+ 0x74524E53L);
				int m = mark + 8;
				for (int c = trnColor; --c >= 0;)
					data[m++] = (byte) 0xFF;
				data[m] = 0x00;
				writeCRC(data, mark, 13 + trnColor);
			}
		}
		// IDAT ends just before IEND; its declared length excludes the 4 CRC bytes that come at
		// the end of the buffLen bytes, so no CRC is computed here.
		int mark = length - buffLen - 20;
		writeNumber(data, mark, 8, ((long) (buffLen - 4) << 32) + 0x49444154L);
		dis.read(data, mark + 8, buffLen);
		return data;
	}

	// writes the CRC of the chunk starting at off with total length len
	public static final void writeCRC(byte[] data, int off, int len) {
		// The table is the standard reflected CRC-32 one, built on first use and kept for all
		// later chunks.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				long c = n;
				for (int k = 0; k < 8; k++)
					c = ((c & 0x1) != 0) ? poly ^ (c >>> 1) : c >>> 1;
				crcTable[n] = (int) c;
			}
		}
		// The CRC covers type and data only (len-8 bytes from off+4), starts from all ones and is
		// inverted before being stored big-endian in the chunk's last 4 bytes.
		int c = -1;
		int n = len - 8;
		for (int p = off + 4; --n >= 0;)
			c = crcTable[(c ^ data[p++]) & 0xFF] ^ (c >>> 8);
		writeNumber(data, off + len - 4, 4, c ^ finalXor);
	}

	// splits strings at '|' and wraps the pieces to the given width
	public static final String[] wrapString(String[] texts, Font font, int width) {
		// Results go into a fixed 256-slot buffer that is cut to the used count at the end.
		String[] strings = new String[256];
		int m = 0;
		for (int k = 0; k < texts.length; k++) {
			int prevIndex = 0;
			String str = texts[k];
			int delimIndex = 0;
			for (; prevIndex < str.length();) {

				delimIndex = str.indexOf('|', prevIndex);
				// Each '|' starts a new piece; consecutive '|' give an empty line, but a trailing
				// '|' adds none because the loop ends at the string's end.
				if (delimIndex < 0)
					delimIndex = str.length();
				String string = str.substring(prevIndex, delimIndex);
				prevIndex = delimIndex + 1;

				int len = string.length();
				delimIndex = len - 1;
				if (delimIndex < 0) {
					strings[m++] = "";
					continue;
				}
				for (int i1 = 0; i1 <= delimIndex;) {
					int i2 = string.indexOf(' ', i1);
					// Spaces at the start of a line are skipped one at a time.
					if (i2 == i1) {
						++i1;
						continue;
					}
					// With no later space the rest of the piece is one line; otherwise i2 moves to
					// later spaces while the text from i1 to the next space still fits, so a word
					// wider than width still gets its own line. Example: for "aa bb cc" where only
					// "aa bb" fits, the lines are "aa bb" and "cc".
					if (i2 <= i1)
						i2 = delimIndex;
					else
						while (true) {
							int i3 = string.indexOf(' ', i2 + 1);
							if (i3 < 0)
								i3 = delimIndex;
							if (font.substringWidth(string, i1, i3 - i1) > width)
								break;
							if ((i2 = i3) >= delimIndex)
								break;
						}
					if (i2 < 0)
						i2 = delimIndex;
					strings[m++] = string.substring(i1, i2 + 1).trim();
					i1 = i2 + 1;
				}
			}
		}
		String[] s = new String[m];
		System.arraycopy(strings, 0, s, 0, m);
		return s;
	}
}
