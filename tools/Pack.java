import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build tool: writes the archives /II.z and /S0.z from the plain sources in a folder (res/).
 * Usage: java tools/Pack.java SOURCE_DIR OUTPUT_DIR
 *
 * An archive is 4 header bytes (byte 3 = entry count), then each entry as a 2-byte
 * little-endian length and its bytes. Strings are written the way Game.decodeText reads
 * them; images in the compact form that Game.readPng rebuilds into a PNG.
 */
public class Pack {

    static File src;

    public static void main(String[] args) throws IOException {
        src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();

        List<byte[]> entries = new ArrayList<byte[]>();
        for (int i = 0; i < 15; i++)
            entries.add(new byte[0]);
        entries.set(0, layout(lines("layout.txt")));
        entries.set(1, states(lines("states.txt")));
        entries.set(2, table(strings(lines("strings.txt"))));
        for (String line : lines("images.txt")) {
            String[] f = line.split("\\s+");
            entries.set(Integer.parseInt(f[0]), image(f));
        }
        entries.set(8, table(Arrays.asList(text("help.txt"))));
        entries.set(9, table(Arrays.asList(text("about.txt"))));
        for (int n = 1; new File(src, "level" + n + ".txt").exists(); n++)
            entries.add(level(lines("level" + n + ".txt")));
        write(new File(out, "II.z"), entries);

        List<byte[]> sounds = new ArrayList<byte[]>();
        for (String line : lines("sounds.txt"))
            sounds.add(line.getBytes(StandardCharsets.US_ASCII));
        write(new File(out, "S0.z"), sounds);
    }

    // the lines of a source file, without blank lines and "# " comments (map rows start "##")
    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<String>();
        for (String line : Files.readAllLines(new File(src, name).toPath(), StandardCharsets.UTF_8))
            if (line.trim().length() > 0 && !line.startsWith("# "))
                result.add(line);
        return result;
    }

    // a text page: its lines joined with '|', the line break the game's text pages use
    static String text(String name) throws IOException {
        return String.join("|", lines(name));
    }

    static int number(String s) {
        return Integer.decode(s);
    }

    static void write(File file, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(new byte[] { 0, 0, 0, (byte) entries.size() });
        for (byte[] e : entries) {
            bos.write(e.length & 0xFF);
            bos.write(e.length >> 8);
            bos.write(e);
        }
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(bos.toByteArray());
        fos.close();
    }

    // seven screen positions "x y", each stored as 3 big-endian bytes of x << 12 | y
    static byte[] layout(List<String> lines) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (String line : lines) {
            String[] f = line.trim().split("\\s+");
            int v = number(f[0]) << 12 | number(f[1]);
            bos.write(v >> 16);
            bos.write(v >> 8);
            bos.write(v);
        }
        return bos.toByteArray();
    }

    // "state title default mode id:action ..." -> count, title, default, mode, ids, actions
    static byte[] states(List<String> lines) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int expected = 0;
        for (String line : lines) {
            String[] f = line.trim().split("\\s+");
            if (number(f[0]) != expected++)
                throw new IllegalArgumentException("states.txt: state " + f[0] + " out of order");
            int count = f.length - 4;
            bos.write(count);
            bos.write(number(f[1]));
            bos.write(number(f[2]));
            bos.write(number(f[3]));
            for (int i = 0; i < count; i++)
                bos.write(number(f[4 + i].split(":")[0]));
            for (int i = 0; i < count; i++)
                bos.write(number(f[4 + i].split(":")[1]));
        }
        return bos.toByteArray();
    }

    // "id text" or "id \"text\"" per line; ids without a line are empty strings
    static List<String> strings(List<String> lines) {
        List<String> result = new ArrayList<String>();
        for (String line : lines) {
            int space = line.indexOf(' ');
            int id = number(line.substring(0, space));
            String s = line.substring(space + 1);
            if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\""))
                s = s.substring(1, s.length() - 1);
            while (result.size() <= id)
                result.add("");
            result.set(id, s);
        }
        return result;
    }

    /*
     * A string table: char 0 the count, chars 1..n+1 the start of each string (string i ends
     * where string i + 1 starts), then the strings. Game.decodeText reads it reversed in a
     * writeUTF record whose bytes after the first are XORed with 0x75.
     */
    static byte[] table(List<String> strings) throws IOException {
        StringBuilder sb = new StringBuilder();
        int n = strings.size();
        sb.append((char) n);
        int off = n + 2;
        for (String s : strings) {
            sb.append((char) off);
            off += s.length();
        }
        sb.append((char) off);
        for (String s : strings)
            sb.append(s);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new DataOutputStream(bos).writeUTF(new StringBuilder(sb).reverse().toString());
        byte[] data = bos.toByteArray();
        for (int i = 1; i < data.length; i++)
            data[i] ^= 0x75;
        return data;
    }

    /*
     * "entry width height columns rows colour..." -> a blank placeholder image, each frame of
     * the grid one flat colour, in the compact form: header byte, width | 0x2000 (raw palette),
     * IDAT length, info (8-bit palette), height, palette size - 1, palette, IDAT data and CRC.
     */
    static byte[] image(String[] f) throws IOException {
        int w = number(f[1]), h = number(f[2]), cols = number(f[3]), rows = number(f[4]);
        int colours = f.length - 5;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++)
                raw.write(((y / (h / rows)) * cols + x / (w / cols)) % colours);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished())
            idat.write(buf, 0, deflater.deflate(buf));
        CRC32 crc = new CRC32();
        crc.update("IDAT".getBytes(StandardCharsets.US_ASCII));
        crc.update(idat.toByteArray());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeByte(0);
        dos.writeShort(w | 0x2000);
        dos.writeShort(idat.size() + 4);
        dos.writeByte(0x76);
        dos.writeShort(h);
        dos.writeByte(colours - 1);
        for (int i = 0; i < colours; i++) {
            int c = Integer.parseInt(f[5 + i], 16);
            dos.writeByte(c >> 16);
            dos.writeByte(c >> 8);
            dos.writeByte(c);
        }
        dos.write(idat.toByteArray());
        dos.writeInt((int) crc.getValue());
        return bos.toByteArray();
    }

    /*
     * A level: first line its text's string id, then the map rows: '#' wall, '.' floor,
     * '*' item, '@' the player, '1'-'7' a foe of that slot and kind. Written as text id, width,
     * height, cells, walker count, then x, y, kind, direction (-1 random) and slot of each.
     */
    static byte[] level(List<String> lines) {
        int h = lines.size() - 1, w = lines.get(1).length();
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        ByteArrayOutputStream walkers = new ByteArrayOutputStream();
        int count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                char c = lines.get(1 + y).charAt(x);
                cells.write(c == '#' ? 1 : c == '*' ? 2 : 0);
                if (c == '@' || (c >= '1' && c <= '7')) {
                    int slot = c == '@' ? 0 : c - '0';
                    walkers.write(new byte[] { (byte) x, (byte) y, (byte) slot, (byte) (slot == 0 ? 0 : -1), (byte) slot }, 0, 5);
                    count++;
                }
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(number(lines.get(0).trim()));
        bos.write(w);
        bos.write(h);
        bos.write(cells.toByteArray(), 0, cells.size());
        bos.write(count);
        bos.write(walkers.toByteArray(), 0, walkers.size());
        return bos.toByteArray();
    }
}
