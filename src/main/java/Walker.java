/*
 * Holds one moving actor's grid position, direction, stats and packed tile indices, and provides
 * movement, stat calculation, save and load, and grid pathfinding. directionTo, facesTowards and
 * findPath share one direction layout: 0 is +x, 2 is -y, 4 is -x, 6 is +y, and odd values are the
 * diagonals between them. Slot 0 gets extra handling: only it stores energy and tile fields when
 * serialized, and only it updates Level flags when spending energy.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Walker {

	/**
	 * Per-direction x and y offsets that step adds to the position.
	 */
	public static byte[] dirDx;
	public static byte[] dirDy;

	public byte x;
	public byte y;
	public byte kind;
	public byte direction;
	public byte state;
	public byte slot;
	public byte moveIndex;
	public byte life;
	public byte power;
	public byte energy;
	public byte size;
	public short modifier;
	/**
	 * Four 4-bit values, read by getTile when tileID is 0.
	 */
	public short facetile;
	/**
	 * Four 8-bit values; setTile places value type at bits type*8.
	 */
	public int tile;
	public byte moveStage;
	public byte movestate;

	public static final boolean isOverloaded(Walker walker) {
		if (walker != null && walker.life > walker.power)
			return true;
		return false;
	}

	public final int getTile(int type, byte tileID) {
		if (tileID == 0) {
			// type selects a nibble of facetile (type 2 reads bits 8 to 11) or a byte of tile
			// (type 2 reads bits 16 to 23).
			return (this.facetile >>> (type << 2)) & 15;
		} else {
			return (tile >>> (type << 3)) & 255;
		}
	}

	public final void setTile(int type, int tile) {
		// Clears the target byte before OR-ing, so tile must be within 0 to 255 or it overwrites
		// neighbouring bytes; setTile(1, 42) replaces bits 8 to 15.
		this.tile = (this.tile & (0xFFFFFFFF ^ (255 << (type << 3))))
				| (tile << (type << 3));
	}

	public final int getTileWidth() {
		// Example: size 2 and modifier 5 give 4 + 4 + 2 = 10.
		return 4 + (this.size << 1) + (this.modifier % 3);
	}

	public final byte calLifes() {
		// A per-slot base byte is taken from the constant by shifting slot*8, reduced by the low 4
		// bits of modifier, raised by 9 per size, and kept within 1 to 125.
		return (byte) Game.clamp(1,
				(int) ((6937865801944020033L >>> (slot << 3)) & 255)
				- (modifier & 0x0F) + (size * 9), 125);
	}

	public final byte calPowers() {
		// Same scheme as calLifes with a different base, adding modifier's low 4 bits and 7 per
		// size, kept within 0 to 125.
		return (byte) Game.clamp(0,
				(int) ((7518839019356815422L >>> (slot << 3)) & 255)
				+ (modifier & 0x0F) + (size * 7), 125);
	}

	public Walker(int tx, int ty, int tkind, int dirIndex, int tslot) {
		x = (byte) tx;
		y = (byte) ty;
		kind = (byte) tkind;
		// A negative dirIndex picks a random direction from 0 to 6.
		if (dirIndex < 0) {
			direction = (byte) Game.nextRand(7);
		} else {
			direction = (byte) dirIndex;
		}
		slot = (byte) tslot;
		// Only life is derived here; power and energy stay zero unless assigned.
		life = calLifes();
	}

	public Walker() {
	}

	// reads the walker when dis is given, otherwise writes it to dos
	public final void serialize(final DataOutputStream dos, final DataInputStream dis)
			throws Exception {
		if (dis != null) {
			moveIndex = dis.readByte();
			// First byte: slot+8 in the top nibble (slot -8 to 7), kind in bits 1 to 3, moveIndex
			// in bit 0. For slot 0, kind 3 and moveIndex 1 it is 135, read back as -121, whose
			// unsigned shifts and masks still recover 0, 3 and 1.
			kind = (byte) ((moveIndex >>> 1) & 7);
			slot = (byte) (((moveIndex >>> 4) & 15) - 8);
			moveIndex = (byte) (moveIndex & 1);

			moveStage = dis.readByte();
			// Second byte: direction in bits 5 to 7, size in bits 2 to 4, moveStage in bits 0 and
			// 1.
			size = (byte) ((moveStage >>> 2) & 7);
			direction = (byte) ((moveStage >>> 5) & 7);
			moveStage = (byte) (moveStage & 3);

			x = dis.readByte();
			y = dis.readByte();
			life = dis.readByte();
			power = dis.readByte();

			// Reading and writing must keep the same field order; only slot 0 carries energy,
			// modifier, tile and facetile.
			if (slot == 0) {
				energy = dis.readByte();
				modifier = dis.readShort();
				tile = dis.readInt();
				facetile = dis.readShort();
			}

			movestate = dis.readByte();

		} else {
			dos.writeByte(((slot + 8) << 4) + (kind << 1) + moveIndex);
			dos.writeByte((direction << 5) + (size << 2) + moveStage);

			dos.writeByte(x);
			dos.writeByte(y);
			dos.writeByte(life);
			dos.writeByte(power);

			if (slot == 0) {
				dos.writeByte(energy);
				dos.writeShort(modifier);
				dos.writeInt(tile);
				dos.writeShort(facetile);
			}

			dos.writeByte(movestate);
		}
	}

	public final void step(int dir) {
		x += dirDx[dir];
		y += dirDy[dir];
		direction = (byte) dir;
	}

	public final boolean spend(int amount) {
		// A failed spend leaves energy unchanged; for slot 0 it also sets Level.lowEnergy and
		// shows message 65536+42 one time in three, otherwise 65536+43.
		if (energy < amount) {
			if (slot == 0) {
				Level.lowEnergy = true;
				Level.showMessage(Game.nextRand(3) == 0 ? 65536 + 42 : 65536 + 43);
			}
			return false;
		}
		energy = (byte) (energy - amount);
		if (slot == 0)
			Level.statusChanged = true;
		return true;
	}

	// returns one of eight directions towards the target, -1 if it is this position
	public final int directionTo(int tx, int ty) {
		// Axis-aligned targets return early; otherwise |dy/dx| scaled by 65536 picks the
		// horizontal direction below 27145, the vertical one above 158217 and the diagonal
		// between. Example: dx 4, dy 1 gives 16384, so 0; dx 2, dy 2 gives 65536, so 7; dx 1, dy 3
		// gives 196608, so 6.
		int deltaX = tx - x;
		int deltaY = ty - y;

		int dir = 0;
		int yDir = 1;
		if (deltaX > 0) {
			if (deltaY > 0)
				yDir = -1;
			else if (deltaY >= 0)
				return 0;
		} else if (deltaX < 0) {
			dir = 4;
			if (deltaY < 0)
				yDir = -1;
			else if (deltaY == 0)
				return 4;
		} else
			return (deltaY > 0) ? 6 : (deltaY < 0) ? 2 : -1;

		int threshold = Math.abs((deltaY << 16) / deltaX);
		return ((threshold < 27145) ? dir : (threshold > 158217) ? (dir + (yDir << 1)) & 7
				: (dir + yDir) & 7);
	}

	public final boolean facesTowards(int targetX, int targetY) {
		int deltaX = targetX - this.x, deltaY = targetY - this.y;
		int absX = Math.abs(deltaX);
		int absY = Math.abs(deltaY);
		// Axis directions accept targets whose offset along that axis dominates, diagonals accept
		// the whole quadrant; a target on the walker's own cell matches each direction 0 to 7.
		return (this.direction == 0 && deltaX >= 0 && absX >= absY)
				|| (this.direction == 1 && deltaX >= 0 && deltaY <= 0)
				|| (this.direction == 2 && deltaY <= 0 && absX <= absY)
				|| (this.direction == 3 && deltaX <= 0 && deltaY <= 0)
				|| (this.direction == 4 && deltaX <= 0 && absX >= absY)
				|| (this.direction == 5 && deltaX <= 0 && deltaY >= 0)
				|| (this.direction == 6 && deltaY >= 0 && absX <= absY)
				|| (this.direction == 7 && deltaX >= 0 && deltaY >= 0);
	}

	// breadth-first search from the target back to the start, then walks down the distances
	public static final byte[] findPath(byte[] map, int width, int height,
			int x1, int y1, int x2, int y2) {
		// Cells at or below 0 count as open, 127 as blocked for diagonal moves, and any positive
		// value as labelled or closed; the start is set to -1 so it can be reached, and the target
		// to 1 as the distance origin. Neighbours are indexed without bounds checks, so the map
		// needs a border of positive cells, and it is left holding the distance labels.
		int i1 = x1 + y1 * width, i2 = x2 + y2 * width;
		map[i1] = (byte) -1;
		map[i2] = (byte) 1;
		int[] current = new int[128], next = new int[128];
		int count = 1;
		current[0] = i2;
		// Each round labels the next ring of open cells with distance i, from 2 up to 126, using
		// two swapped frontier arrays of 128.
		for (int i = 2; i < 127; i++) {
			int n = 0;
			for (int j = count; --j >= 0;) {
				int point = current[j];
				found: {
					int p = point - 1;
					if (map[p] <= 0) {
						next[n++] = p;
						map[p] = (byte) i;
						if (p == i1)
							break found;
					}
					p = point + 1;
					if (map[p] <= 0) {
						next[n++] = p;
						map[p] = (byte) i;
						if (p == i1)
							break found;
					}
					p = point - width;
					if (map[p] <= 0) {
						next[n++] = p;
						map[p] = (byte) i;
						if (p == i1)
							break found;
					}
					p = point + width;
					if (map[p] <= 0) {
						next[n++] = p;
						map[p] = (byte) i;
						if (p == i1)
							break found;
					}
					// Once a layer passes 124 cells the rest of the current frontier is not
					// expanded, which keeps next within its 128 slots.
					if (n > 124)
						break;
					continue;
				}

				// On reaching the start, the walk goes downhill: from each cell it takes the
				// neighbour with the smallest positive label until the target's label 1. Example:
				// a start just left of the target gets label 2 in the first round, and the path is
				// the single step 0.
				int k = 0;
				byte[] steps = new byte[i];
				int dirMap[] = {1, -width + 1, -width, -width - 1, -1, width - 1, width, width + 1};
				int pos = i1;
				for (int r = i; --r >= 0;) {
					int minIndex = -1;
					int minDir = -1;
					int minDistance = 32767;
					int m;
					for (int d = 8; --d >= 0;) {
						int p = pos + dirMap[d];
						// diagonal steps must not cut past a blocked cell
						if ((m = map[p]) < minDistance && m > 0
								&& ((d & 1) == 0 || map[pos + dirMap[d - 1]] != 127
										&& map[pos + dirMap[(d + 1) & 7]] != 127)) {
							minDistance = m;
							minIndex = p;
							minDir = d;
						}
					}
					steps[k++] = (byte) minDir;
					pos = minIndex;
					if (minIndex == i2)
						break;
				}
				// steps has room for i moves, but the walk usually ends sooner, so it is cut to k.
				byte path[] = new byte[k];
				System.arraycopy(steps, 0, path, 0, k);
				System.gc();
				return path;
			}
			// An empty frontier means the start is unreachable; running out of distances also
			// returns null.
			if (n == 0) {
				return null;
			} else {
				count = n;

				int[] temp = current;
				current = next;
				next = temp;
			}
		}
		return null;
	}

}
