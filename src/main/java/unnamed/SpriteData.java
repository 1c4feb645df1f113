/*
 * Keeps the loaded sprite tables in static arrays that every screen shares, one slot per sprite,
 * and steps the animation cursors through them. A caller starts a cursor with initAnimation and
 * then calls advanceAnimation once per tick. The cursor's entry index picks the {frame, duration}
 * pair whose frame is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Static sprite tables and images, with their animation cursors. A sprite file gives rects
 * {sx, sy, w, h}, frames (lists of parts) and anims (lists of {frame, duration} entries). A
 * cursor is short[3] = {entry index, ticks left, mirrored 0/1}.
 */
class SpriteData
{
	// Sprite slots: map hero 0..3 and map monster 4, or the fighters of a battle.
	static Image[] images = new Image[10];
	static short[][][] spriteRects = new short[10][][];
	static short[][][][] spriteFrames = new short[10][][][];
	static short[][][][] spriteAnims = new short[10][][][];
	// Battle fighter cursors, spriteCursors[0][slot].
	static short[][][] spriteCursors = new short[1][][];
	// Magic effect slots and their cursors, magicCursors[0][slot].
	static Image[] magicImages = new Image[4];
	static short[][][] magicRects = new short[4][][];
	static short[][][][] magicFrames = new short[4][][][];
	static short[][][][] magicAnims = new short[4][][][];
	static short[][][] magicCursors = new short[1][][];
	// Map actor sprites by kind (actor column 2) and the actor cursors, actorCursors[0][actor].
	static Image[] actorImages = new Image[128];
	static short[][][] actorRects = new short[128][][];
	static short[][][][] actorFrames = new short[128][][][];
	static short[][][][] actorAnims = new short[128][][][];
	static short[][][] actorCursors = new short[1][][];

	/**
	 * Starts anim at entry 0. As in advanceScript, a duration d is stored as d - 1.
	 */
	static void initAnimation(short[] cursor, short[][] anim, int mirrored) {
		cursor[0] = 0;
		// With ticks left set to d - 1, an entry shows for d ticks: it counts down to 0 and the
		// tick after that advances. Example: duration 3 gives 2, then 1, then 0, then the next
		// entry.
		cursor[1] = (short)(anim[0][1] - 1);
		cursor[2] = (short)mirrored;
	}

	/**
	 * One tick of a looping anim. The mirroring follows the sign of the actor row's column 7,
	 * whose absolute value picks the anim.
	 */
	static void advanceAnimation(short[] cursor, short[][] anim, byte[] row) {
		// The mirroring is refreshed from the row on every tick, so when the actor turns it shows
		// at once, even partway through an entry.
		cursor[2] = (short)(row[7] < 0 ? 1 : 0);
		if (cursor[1] <= 0) {
			++cursor[0];
			if (cursor[0] >= anim.length) {
				// Wrapping to entry 0 makes every anim driven here loop; an anim of one entry
				// restarts each time its ticks run out.
				cursor[0] = 0;
			}
			cursor[1] = (short)(anim[cursor[0]][1] - 1);
		} else {
			--cursor[1];
		}
	}
}
