/*
 * Builds the game's string table and three resource packs entirely in memory, then writes each to
 * a file named by a digit in the folder given as the first argument. main fills an id-indexed
 * string array, then LinkedHashMaps from entry name to bytes, which pack serialises in insertion
 * order. png and chunk produce one-colour palette PNGs, and ring produces track bytes. Each output
 * is fully built in a ByteArrayOutputStream before write opens its file.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's data files into the folder given: /0 the strings, and the resource packs /1
 * (music: silent placeholders), /2 (images: blank single-colour placeholders) and /3 (tracks).
 * A pack is an int count, then per entry its name (writeUTF), an int length and the bytes.
 * Run: java tools/MakeData.java src/main/resources
 */
public class MakeData {
	static final String[][] STRINGS = { { "0", "Single race" }, { "1", "Championship" }, { "2", "Sound: on" },
			{ "3", "Sound: off" }, { "4", "Exit" }, { "5", "Continue" }, { "6", "Restart" }, { "7", "Quit" },
			{ "8", "Green ring" }, { "9", "Sand ring" }, { "10", "Snow ring, reverse" }, { "11", "You" },
			{ "12", "Green" }, { "13", "Blue" }, { "14", "Grey" }, { "15", "You won the championship!" },
			{ "16", "The championship is over." }, { "19", "Paused" }, { "21", "Loading..." }, { "28", "1st" },
			{ "29", "2nd" }, { "30", "3rd" }, { "31", "4th" }, { "35", "Go!" }, { "55", "Press a key" },
			{ "56", "Car destroyed" }, { "77", "Place: %U" }, { "78", "Lap %U: %U" }, { "79", "Time: %U" },
			{ "82", "Race finished" }, { "85", "Your car was destroyed." }, { "104", "Standings %U" },
			{ "105", "Points" }, { "109", "Fly-through" }, { "111", "Total time: %U" }, { "114", "EN" },
			{ "124", "Behind the best time by %U" } };

	public static void main(String[] args) throws IOException {
		// With no argument, args[0] throws ArrayIndexOutOfBoundsException before any file is
		// written.
		String dir = args[0] + "/";
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(strings);
		String[] all = new String[125];
		for (String[] s : STRINGS) {
			all[Integer.parseInt(s[0])] = s[1];
		}
		// Layout is the count, then one UTF string per id in id order, so an entry's position is
		// its id.
		out.writeInt(all.length);
		for (String s : all) {
			// writeUTF throws NullPointerException on null, so gaps become empty strings.
			out.writeUTF(s == null ? "" : s);
		}
		write(dir + "0", strings.toByteArray());

		Map<String, byte[]> music = new LinkedHashMap<>();
		// Seven entries, 0.mid to 6.mid, all with identical bytes.
		for (int i = 0; i < 7; i++) {
			// A format 0 MIDI file whose one track holds only its end.
			music.put(i + ".mid", new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0,
					0, 4, 0, (byte) 0xFF, 0x2F, 0 });
		}
		write(dir + "1", pack(music));

		Map<String, byte[]> images = new LinkedHashMap<>();
		int[][] themes = { { 0x707070, 0x2e7d32 }, { 0x807868, 0xc8a050 }, { 0x606878, 0xe8eef4 } };
		// Themes 0 and 1 get all 19 tiles each, and theme 2 only 2..14, giving 51 tile images. For
		// example, theme 1 tile 5 becomes 1tiles__5.png, 48x48, colour 0xc8a050.
		for (int theme = 0; theme < 3; theme++) {
			for (int i = 1; i <= 19; i++) {
				// Theme 2 takes tiles 1 and 15..19 from theme 0. 1 is road, 2..14 walls, 15..19 open.
				if (theme < 2 || i > 1 && i < 15) {
					images.put(theme + "tiles__" + i + ".png", png(48, 48, themes[theme][i > 1 && i < 15 ? 1 : 0]));
				}
			}
		}
		// Twenty frames j, each with four car images 01_id_j and one 02_j, giving 100 images.
		for (int j = 0; j < 20; j++) {
			for (int id = 0; id < 4; id++) {
				// Recoloured per car by the colour key: red, green, blue, grey.
				images.put("01_" + id + "_" + j + ".png", png(16, 16, 0xc82814));
			}
			images.put("02_" + j + ".png", png(16, 16, 0x303030));
		}
		image(images, "06b.png", 12, 12, 0xb04020);
		image(images, "06c.png", 10, 10, 0xe09020);
		image(images, "07.png", 40, 10, 0x909090);
		image(images, "flag.png", 32, 16, 0xffffff);
		image(images, "health.png", 34, 4, 0x40d040);
		image(images, "jump_0.png", 24, 24, 0xa07040);
		image(images, "jump_1.png", 24, 24, 0xa07040);
		image(images, "lap_icon.png", 10, 8, 0xffffff);
		image(images, "nitroballs.png", 16, 8, 0x40a0ff);
		image(images, "oil.png", 12, 12, 0x101010);
		image(images, "smoke.png", 21, 7, 0xb0b0b0);
		image(images, "speedometer.png", 72, 24, 0x202040);
		image(images, "treetop.png", 32, 32, 0x1b5e20);
		image(images, "w_321.png", 60, 20, 0xffd040);
		image(images, "w_go.png", 20, 20, 0x40ff40);
		image(images, "w_car_destroyed.png", 100, 20, 0xff4040);
		image(images, "w_racefinished.png", 100, 20, 0xffd040);
		image(images, "menu.png", 24, 10, 0xffffff);
		// One loop yields numbers_0..11, arrow_0..3 and explosions_0..4.
		for (int i = 0; i < 12; i++) {
			image(images, "numbers_" + i + ".png", 6, 8, 0xffffff);
			if (i < 4) {
				image(images, "arrow_" + i + ".png", 16, 16, 0xffff00);
			}
			if (i < 5) {
				image(images, "explosions_" + i + ".png", 12, 12, 0xff8020);
			}
		}
		write(dir + "2", pack(images));

		Map<String, byte[]> tracks = new LinkedHashMap<>();
		// Track keys are their index as a string. Sizes are 10x9 and 12x8 cells.
		tracks.put("0", ring(10, 9));
		tracks.put("1", ring(12, 8));
		write(dir + "3", pack(tracks));
	}

	static void image(Map<String, byte[]> images, String name, int w, int h, int rgb) throws IOException {
		images.put(name, png(w, h, rgb));
	}

	/**
	 * A ring road two cells wide round an island, driven clockwise: the finish line across the top
	 * road, the start points behind it, the waypoints at the corners.
	 */
	static byte[] ring(int cols, int rows) throws IOException {
		byte[][] map = new byte[cols][rows];
		// Inclusive island bounds. For 10x9 they are l=3, t=3, r=6, b=5, leaving road at x 1..2
		// and 7..8 and at y 1..2 and 6..7.
		int l = 3, t = 3, r = cols - 4, b = rows - 4;
		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				boolean island = x >= l && x <= r && y >= t && y <= b;
				// The first matching test wins: top row 2, bottom row 4, left column 1, right
				// column 3, road 0, then island top 4, bottom 2, left 3, right 1, interior 13.
				map[x][y] = (byte) (y == 0 ? 2 : y == rows - 1 ? 4 : x == 0 ? 1 : x == cols - 1 ? 3
						: !island ? 0 : y == t ? 4 : y == b ? 2 : x == l ? 3 : x == r ? 1 : 13);
			}
		}
		// The chain above gives corners an edge code, so the outer corners (11, 12, 9, 10,
		// clockwise from top-left) and island corners (8, 5, 6, 7) are overwritten afterwards.
		map[0][0] = 11;
		map[cols - 1][0] = 12;
		map[cols - 1][rows - 1] = 9;
		map[0][rows - 1] = 10;
		map[l][t] = 8;
		map[r][t] = 5;
		map[r][b] = 6;
		map[l][b] = 7;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(cols);
		out.writeInt(rows);
		for (byte[] column : map) {
			out.write(column);
		}
		out.writeInt(0);
		// Pixel positions at 48 per cell, with cols/2 truncated first. For 10x9: line=240,
		// right=384, bottom=336.
		int line = cols / 2 * 48, right = (cols - 2) * 48, bottom = (rows - 2) * 48;
		int[][] events = { { 6, line, 48 }, { 6, line, 144 }, { 5, line - 48, 64 }, { 5, line - 48, 112 },
				{ 5, line - 88, 64 }, { 5, line - 88, 112 }, { 7, line + 40, 96 }, { 7, right, 96 }, { 7, right, bottom },
				{ 7, 96, bottom }, { 7, 96, 96 }, { 9, right - 8, 88 }, { 10, right - 8, bottom - 8 },
				{ 11, 88, bottom - 8 }, { 8, 88, 88 }, { 14, right - 8, 88 }, { 15, right - 8, bottom - 8 },
				{ 12, 88, bottom - 8 }, { 13, 88, 88 }, { 4, line - 12, bottom - 12, 0 },
				{ 16, l * 48 + 8, t * 48 + 8, 0 }, { 0, 70, 200 }, { 1, 110, 230 }, { 2, 80, bottom - 60 } };
		out.writeInt(events.length);
		// No per-record length is written, so a record's size follows only from its type byte.
		// Most have two shorts, and types 4 and 16 carry a third, 0.
		for (int[] e : events) {
			out.writeByte(e[0]);
			for (int i = 1; i < e.length; i++) {
				// writeShort keeps the low 16 bits. Every value here stays below 600.
				out.writeShort(e[i]);
			}
		}
		return bytes.toByteArray();
	}

	/** A palette PNG of one colour, its PLTE chunk right after IHDR. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		// IHDR data: width and height as big-endian ints, bit depth 8, colour type 3 (palette),
		// and zero compression, filter and interlace.
		new DataOutputStream(header).write(new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
				(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0 });
		chunk(png, "IHDR", header.toByteArray());
		// A single palette entry, so pixel index 0 is rgb.
		chunk(png, "PLTE", new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			z.write(new byte[(w + 1) * h]);
		}
		chunk(png, "IDAT", pixels.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	/**
	 * Chunk layout is data length, type, data, then a CRC taken over type and data but not the
	 * length.
	 */
	static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		DataOutputStream out = new DataOutputStream(png);
		out.writeInt(data.length);
		byte[] typeBytes = type.getBytes("US-ASCII");
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		// getValue returns the unsigned 32 bits in a long, and the cast keeps those bits for
		// writeInt.
		out.writeInt((int) crc.getValue());
	}

	/**
	 * Entries follow map iteration order. Each name goes through writeUTF, so it is limited to
	 * 65535 encoded bytes.
	 */
	static byte[] pack(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(entries.size());
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			out.writeUTF(e.getKey());
			out.writeInt(e.getValue().length);
			out.write(e.getValue());
		}
		return bytes.toByteArray();
	}

	static void write(String path, byte[] data) throws IOException {
		// Replaces any existing file, and try-with-resources closes it even if write fails.
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
		}
	}
}
