/*
 * Loads PNG images, optionally recolouring them first, and draws them whole or as clipped
 * sub-rectangles of a shared image. It also keeps static MIDI players, tracking the current player
 * and the index of the last requested track so playback can be resumed.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sprite {

	public Image image;
	public int spare;
	public int offsetX, offsetY;
	public int width, height;
	private boolean clipped;

	public static Player[] midiPlayers;
	public static Player currentPlayer;
	public static int currentIndex = -1;

	public Sprite(Sprite source, int offsetX, int offsetY, int width, int height, boolean flip) {
		// The new sprite shares the source image. offsetX and offsetY select the region that draw
		// shows.
		this.image = source.image;
		this.width = width;
		this.height = height;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.clipped = true;
	}

	public Sprite(String filename) throws Exception {
		byte[] data = GameMath.loadResource(filename);
		image = Image.createImage(data, 0, data.length);
		width = image.getWidth();
		height = image.getHeight();
		clipped = false;
	}

	public Sprite(String filename, int keyIndex, boolean legacy) throws Exception {
		byte[] data = GameMath.loadResource(filename);
		if (keyIndex != 0)
			recolour(data, keyIndex, !legacy);
		image = Image.createImage(data, 0, data.length);
		width = image.getWidth();
		height = image.getHeight();
		clipped = false;
	}

	/**
	 * Permutes the colour channels of the entries in the chunk that follows
	 * the PNG header and rewrites that chunk's CRC.
	 */
	public static void recolour(byte[] buffer, int keyIndex, boolean legacy) {
		try {
			// In a PNG, the 8-byte signature plus the 25-byte IHDR chunk end at 33, where the next
			// chunk's length field begins.
			int i = 33;
			int count = ((buffer[i] & 0xFF) << 24 | (buffer[i + 1] & 0xFF) << 16 | (buffer[i + 2] & 0xFF) << 8
					| buffer[i + 3] & 0xFF);
			i += 4;
			int crc = -1;
			int j = 0;
			// A chunk CRC covers its 4 type bytes and then its data, so the type is hashed first.
			while (j < 4) {
				crc = crc32Update(buffer[i + j], crc);
				j++;
			}
			i += 4;
			keyIndex %= MainCanvas.channelOrders.length;
			for (j = i; j < i + count; j += 3) {
				int r = buffer[j] & 0xFF;
				int g = buffer[j + 1] & 0xFF;
				// Entries whose red and green are both above 187 keep their colours, but they are
				// still added to the CRC.
				if (r <= 187 || g <= 187) {
					// Each value in the order row is an offset of 0 to 2 into the current 3-byte
					// entry.
					byte r2 = buffer[j + MainCanvas.channelOrders[keyIndex][0]];
					byte g2 = buffer[j + MainCanvas.channelOrders[keyIndex][1]];
					byte b2 = buffer[j + MainCanvas.channelOrders[keyIndex][2]];
					buffer[j] = r2;
					buffer[j + 1] = g2;
					buffer[j + 2] = b2;
				}
				crc = crc32Update(buffer[j], crc);
				crc = crc32Update(buffer[j + 1], crc);
				crc = crc32Update(buffer[j + 2], crc);
			}
			// The result is inverted and stored big-endian just after the data, at 33 + 4 + 4 +
			// count.
			crc = ~crc;
			i = 8 + 33 + count;
			buffer[i] = (byte) (crc >> 24);
			buffer[i + 1] = (byte) (crc >> 16);
			buffer[i + 2] = (byte) (crc >> 8);
			buffer[i + 3] = (byte) crc;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bitwise CRC-32 with the reflected polynomial; callers start from -1 and invert the final
	 * value.
	 */
	public static int crc32Update(byte b, int crc) {
		crc ^= b & 0xFF;
		for (int i = 0; i < 8; i++) {
			if ((crc & 1) != 0) {
				crc = crc >>> 1 ^ 0xEDB88320;
			} else {
				crc >>>= 1;
			}
		}
		return crc;
	}

	public void draw(Graphics g, int x, int y) {
		if (clipped) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			// The clip is cut to the sprite box. With offsetX 16 and x 100, the image is drawn
			// from x 84, so source columns 16 onward appear at x 100. The old clip is restored
			// afterwards.
			g.clipRect(x, y, Math.min(x + width, clipX + clipW) - x, Math.min(y + height, clipY + clipH) - y);
			g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipW, clipH);
		} else {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void loadMidi() {
		try {
			GameMath.loadResource("/1");
			midiPlayers = new Player[7];
			// A player that fails to load stays null, and playMidi skips it.
			for (int i = 0; i < midiPlayers.length; i++) {
				try {
					midiPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(GameMath
							.loadResource(i + ".mid")), "audio/midi");
					// Realize and prefetch now so that start has less work later.
					midiPlayers[i].realize();
					midiPlayers[i].prefetch();
				} catch (Exception ex) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void playMidi(int index, boolean loop) {
		try {
			int looping = loop ? -1 : 1;
			if (index < 0)
				return;
			if (index >= midiPlayers.length || midiPlayers[index] == null)
				return;
			// The index is recorded before the sound check so resumeMidi can play it once sound is
			// on.
			Sprite.currentIndex = index;
			if (!GameMath.soundEnabled[0])
				return;
			if (Sprite.currentPlayer != null) {
				Sprite.currentPlayer.stop();
			}
			Sprite.currentPlayer = Sprite.midiPlayers[index];
			// A loop count of -1 repeats the track without end.
			Sprite.currentPlayer.setLoopCount(looping);
			Sprite.currentPlayer.start();
			MainCanvas.handleEvent(6, 0, 0);
		} catch (Throwable ex) {
		}
	}

	public static void resumeMidi(int index) {
		if (Sprite.currentIndex != -1) {
			Sprite.playMidi(Sprite.currentIndex, true);
		}
	}

	public static void stopMidi(int index, boolean reset) {
		if (reset)
			Sprite.currentIndex = -1;
		try {
			if (index < 0)
				return;
			if (index >= midiPlayers.length)
				return;
			// The current player is stopped whichever index is passed; the index is only
			// range-checked.
			if (Sprite.currentPlayer != null) {
				Sprite.currentPlayer.stop();
				Sprite.currentPlayer = null;
			}
		} catch (Throwable ex) {
		}
	}

	public static void reset() {
	}

	public static void release() {
	}
}
