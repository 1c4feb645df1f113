/*
 * Holds compile-time constants for a 240 by 320 screen, button and touch positions, and many small
 * numbered codes grouped by name prefix. Interface fields are implicitly public, static and final,
 * and their values are inlined into each class that uses them, so a changed value only takes
 * effect once those classes are recompiled.
 */
package unnamed;

public interface GameConstants
{
	/**
	 * CENTER_X and CENTER_Y are half of WIDTH and HEIGHT (240 / 2 = 120, 320 / 2 = 160) but are
	 * not computed from them, so a size change needs all four edited.
	 */
	final static int CENTER_X = 120;
	final static int CENTER_Y = 160;
	final static int BOX_WIDTH = 18;
	final static int BOX_HEIGHT = 18;
	/**
	 * WIDTH and HEIGHT repeat SCREEN_WIDTH and SCREEN_HEIGHT; the two pairs are independent
	 * literals.
	 */
	final static int WIDTH  = 240;
	final static int HEIGHT = 320;
	/**
	 * TILE_WIDTH and TILE_HEIGHT equal CELL_WIDTH and CELL_HEIGHT, and GRID_STEP is half a tile
	 * (16 / 2 = 8).
	 */
	final static int TILE_WIDTH = 16;
	final static int TILE_HEIGHT = 16;
	final static int TILE_OFFSET = 0;
	final static byte GRID_STEP = 8;
	/**
	 * A button plus its gap spans 24 + 8 = 32, exactly the distance between BUTTON_Y_1, BUTTON_Y_2
	 * and BUTTON_Y_3 (293 - 261 = 261 - 229 = 32).
	 */
	final static short BUTTON_WIDTH = 24;
	final static short BUTTON_HEIGHT = 24;
	final static short BUTTON_GAP = 8;
	final static short BUTTON_ROWS = 3;
	final static short BUTTON_COLUMNS = 3;
	final static short BUTTON_PAGES = 3;
	/**
	 * All three BUTTON_X values share 213 while the BUTTON_Y values differ.
	 */
	final static short BUTTON_X_1 = 213;
	final static short BUTTON_X_2 = 213;
	final static short BUTTON_X_3 = 213;
	final static short BUTTON_Y_1 = 293;
	final static short BUTTON_Y_2 = 261;
	final static short BUTTON_Y_3 = 229;
	/**
	 * TOUCH_Y values repeat the BUTTON_Y values as separate literals, so changing a button
	 * position does not change its touch value.
	 */
	final static short TOUCH_Y_1 = 293;
	final static short TOUCH_Y_2 = 261;
	final static short TOUCH_Y_3 = 229;
	/**
	 * STATE values are sparse, from 0 to 9999, and STATE_11 is listed after STATE_102; all
	 * fourteen differ, so any two can be told apart by equality.
	 */
	final static int STATE_0 = 0;
	final static int STATE_10 = 10;
	final static int STATE_20 = 20;
	final static int STATE_30 = 30;
	final static int STATE_40 = 40;
	final static int STATE_60 = 60;
	final static int STATE_61 = 61;
	final static int STATE_70 = 70;
	final static int STATE_98 = 98;
	final static int STATE_100 = 100;
	final static int STATE_101 = 101;
	final static int STATE_102 = 102;
	final static int STATE_11 = 11;
	final static int STATE_9999 = 9999;
	/**
	 * PHASE, STEP and ORDER each cover 0 to 5 without gaps, though PHASE and ORDER list 2 and 3
	 * out of order.
	 */
	final static int PHASE_0 = 0;
	final static int PHASE_1 = 1;
	final static int PHASE_3 = 3;
	final static int PHASE_4 = 4;
	final static int PHASE_2 = 2;
	final static int PHASE_5 = 5;
	final static int STEP_0 = 0;
	final static int STEP_1 = 1;
	final static int STEP_2 = 2;
	final static int STEP_3 = 3;
	final static int STEP_4 = 4;
	final static int STEP_5 = 5;
	final static int ORDER_0 = 0;
	final static int ORDER_1 = 1;
	final static int ORDER_3 = 3;
	final static int ORDER_2 = 2;
	final static int ORDER_4 = 4;
	final static int ORDER_5 = 5;
	/**
	 * LEVEL values run from 1 to 9, with no LEVEL_0.
	 */
	final static byte LEVEL_1 = 1;
	final static byte LEVEL_2 = 2;
	final static byte LEVEL_3 = 3;
	final static byte LEVEL_4 = 4;
	final static byte LEVEL_5 = 5;
	final static byte LEVEL_6 = 6;
	final static byte LEVEL_7 = 7;
	final static byte LEVEL_8 = 8;
	final static byte LEVEL_9 = 9;
	/**
	 * CODE constants are bytes whose names spell their values. In arithmetic a byte widens to int
	 * with its sign, so CODE_MINUS_10 stays -10, not 246; every value lies within the byte range
	 * -128 to 127.
	 */
	final static byte CODE_82 = 82;
	final static byte CODE_40 = 40;
	final static byte CODE_MINUS_10 = -10;
	final static byte CODE_50 = 50;
	final static byte CODE_110 = 110;
	final static byte CODE_111 = 111;
	final static byte CODE_100 = 100;
	final static byte CODE_MINUS_11 = -11;
	final static byte CODE_MINUS_30 = -30;
	final static byte CODE_MINUS_41 = -41;
	final static byte CODE_MINUS_50 = -50;
	final static byte CODE_MINUS_51 = -51;
	final static byte CODE_MINUS_60 = -60;
	final static byte CODE_MINUS_70 = -70;
	final static byte CODE_MINUS_71 = -71;
	final static byte CODE_MINUS_40 = -40;
	final static byte CODE_MINUS_72 = -72;
	final static byte CODE_MINUS_82 = -82;
	final static byte CODE_MINUS_75 = -75;
	final static byte CODE_MINUS_76 = -76;
	final static byte CODE_MINUS_73 = -73;
	final static byte CODE_MINUS_80 = -80;
	final static byte CODE_MINUS_85 = -85;
	final static byte CODE_MINUS_87 = -87;
	final static byte CODE_MINUS_86 = -86;
	final static byte CODE_MINUS_88 = -88;
	final static byte CODE_MINUS_89 = -89;
	final static byte CODE_MINUS_91 = -91;
	final static byte CODE_MINUS_92 = -92;
	final static byte CODE_MINUS_93 = -93;
	final static byte CODE_MINUS_22 = -22;
	final static byte CODE_MINUS_23 = -23;
	final static byte CODE_MINUS_24 = -24;
	final static byte CODE_MINUS_19 = -19;
	final static byte CODE_MINUS_15 = -15;
	final static byte CODE_20 = 20;
	final static byte CODE_21 = 21;
	final static byte CODE_MINUS_79 = -79;
	final static byte CODE_MINUS_126 = -126;
	final static byte CODE_MINUS_113 = -113;
	final static byte CODE_MINUS_69 = -69;
	final static byte CODE_MINUS_121 = -121;
	final static byte CODE_MINUS_119 = -119;
	final static byte CODE_25 = 25;
	final static byte CODE_MINUS_26 = -26;
	final static byte CODE_MINUS_96 = -96;
	final static byte CODE_MINUS_112 = -112;
	final static byte SIGN_NEGATIVE = -1;
	final static byte SIGN_POSITIVE = 1;
	final static byte SIGN_ZERO = 0;
	/**
	 * DEFAULT_COUNT equals MIN_COUNT, so the default sits at the low end of the 3 to 6 span.
	 */
	final static byte MIN_COUNT = 3;
	final static byte MAX_COUNT = 6;
	final static byte DEFAULT_COUNT = 3;
	final static byte FIRST_INDEX = 0;
	final static byte RANK_4 = 4;
	final static byte RANK_3 = 3;
	final static byte RANK_2 = 2;
	final static byte RANK_1 = 1;
	final static byte RANK_STEP = 2;
	/**
	 * SLOT_BASE and SLOT_0 are both 0; slot numbers 7, 9 and 16 have no constant, and SLOT_17
	 * follows SLOT_18.
	 */
	final static byte SLOT_BASE = 0;
	final static byte SLOT_0 = 0;
	final static byte SLOT_1 = 1;
	final static byte SLOT_2 = 2;
	final static byte SLOT_3 = 3;
	final static byte SLOT_4 = 4;
	final static byte SLOT_5 = 5;
	final static byte SLOT_6 = 6;
	final static byte SLOT_8 = 8;
	final static byte SLOT_10 = 10;
	final static byte SLOT_11 = 11;
	final static byte SLOT_12 = 12;
	final static byte SLOT_13 = 13;
	final static byte SLOT_14 = 14;
	final static byte SLOT_15 = 15;
	final static byte SLOT_18 = 18;
	final static byte SLOT_17 = 17;
	final static byte CODE_MINUS_77 = -77;
	final static byte CODE_MINUS_78 = -78;
	final static byte CODE_33 = 33;
	final static byte CODE_35 = 35;
	/**
	 * ITEM values cover 0 to 11 without gaps, twelve in all.
	 */
	final static byte ITEM_0 = 0;
	final static byte ITEM_1 = 1;
	final static byte ITEM_2 = 2;
	final static byte ITEM_3 = 3;
	final static byte ITEM_4 = 4;
	final static byte ITEM_5 = 5;
	final static byte ITEM_6 = 6;
	final static byte ITEM_7 = 7;
	final static byte ITEM_8 = 8;
	final static byte ITEM_9 = 9;
	final static byte ITEM_10 = 10;
	final static byte ITEM_11 = 11;
	/**
	 * SIDE_COUNT, 4, equals the number of SIDE values, so indexes 0 to SIDE_COUNT - 1 reach each
	 * one; SIDE_3 is listed before SIDE_2.
	 */
	final static byte SIDE_0 = 0;
	final static byte SIDE_1 = 1;
	final static byte SIDE_3 = 3;
	final static byte SIDE_2 = 2;
	final static byte SIDE_COUNT = 4;
	final static byte TIER_2 = 2;
	final static byte TIER_3 = 3;
	final static byte TIER_4 = 4;
	final static byte TIER_5 = 5;
	final static byte LANE_0 = 0;
	final static byte LANE_1 = 1;
	final static byte LANE_2 = 2;
	final static byte LIMIT_11 = 11;
	/**
	 * ACTION_NONE is -1, outside the positive ACTION values, so it never equals any of them;
	 * ACTION_120 lies near the byte maximum of 127.
	 */
	final static byte ACTION_NONE = -1;
	final static byte ACTION_1 = 1;
	final static byte ACTION_2 = 2;
	final static byte ACTION_3 = 3;
	final static byte ACTION_4 = 4;
	final static byte ACTION_5 = 5;
	final static byte ACTION_6 = 6;
	final static byte ACTION_99 = 99;
	final static byte ACTION_7 = 7;
	final static byte ACTION_120 = 120;
	final static byte FRAME_6 = 6;
	final static byte FRAME_0 = 0;
	final static byte FRAME_2 = 2;
	final static byte FRAME_60 = 60;
	final static byte FRAME_5 = 5;
	/**
	 * SIZE_170 is a short because 170 exceeds the byte maximum of 127; SIZE_112 and SIZE_192 are
	 * ints.
	 */
	final static short SIZE_170 = 170;
	final static int SIZE_112 = 112;
	final static int SIZE_192 = 192;
	final static byte CELL_WIDTH = 16;
	final static byte CELL_HEIGHT = 16;
	/**
	 * The SCREEN_ constants repeat WIDTH, HEIGHT, CENTER_X and CENTER_Y as separate literals.
	 */
	final static int SCREEN_WIDTH = 240;
	final static int SCREEN_HEIGHT = 320;
	final static int SCREEN_CENTER_X = 120;
	final static int SCREEN_CENTER_Y = 160;
	final static byte MARGIN_X = 15;
	final static byte MARGIN_Y = 15;
	final static byte PADDING_X = 8;
	final static byte PADDING_Y = 8;
	final static byte ROW_HEIGHT = 15;
	final static byte ROW_SPACING = 20;
	final static byte TEXT_HEIGHT = 16;
	final static byte TEXT_SPACING = 21;
	final static byte INDENT = 8;
	final static byte SPACING = 10;
	/**
	 * The buffer is one 16-pixel tile larger than the screen each way: 240 + 16 = 256 and 320 + 16
	 * = 336.
	 */
	final static int BUFFER_WIDTH = 256;
	final static int BUFFER_HEIGHT = 336;
	final static byte MOVE_0 = 0;
	final static byte MOVE_1 = 1;
	final static byte MOVE_2 = 2;
	final static byte MOVE_3 = 3;
	final static byte MOVE_4 = 4;
	final static byte GRADE_1 = 1;
	final static byte GRADE_2 = 2;
	final static byte GRADE_3 = 3;
	final static byte GRADE_4 = 4;
	final static byte GRADE_5 = 5;
	/**
	 * PART values skip 7.
	 */
	final static byte PART_0 = 0;
	final static byte PART_1 = 1;
	final static byte PART_2 = 2;
	final static byte PART_3 = 3;
	final static byte PART_4 = 4;
	final static byte PART_5 = 5;
	final static byte PART_6 = 6;
	final static byte PART_8 = 8;
	final static byte PART_9 = 9;
	final static byte PART_10 = 10;
	final static byte PART_11 = 11;
	final static byte PAGE_SIZE = 6;
	final static byte PAGE_LIMIT = 15;
	final static byte DIR_0 = 0;
	final static byte DIR_1 = 1;
	final static byte DIR_2 = 2;
	final static byte DIR_3 = 3;
	/**
	 * FLAG_1, FLAG_2 and FLAG_4 each set a different single bit, so OR-ing any of them gives a
	 * distinct value, e.g. 1 | 4 = 5; FLAG_NONE has no bit set.
	 */
	final static byte FLAG_NONE = 0;
	final static byte FLAG_1 = 1;
	final static byte FLAG_2 = 2;
	final static byte FLAG_4 = 4;
	/**
	 * PRIORITY covers 0 to 4, declared out of order.
	 */
	final static byte PRIORITY_3 = 3;
	final static byte PRIORITY_2 = 2;
	final static byte PRIORITY_1 = 1;
	final static byte PRIORITY_0 = 0;
	final static byte PRIORITY_4 = 4;
	final static byte PROGRESS_MIN = 0;
	final static byte PROGRESS_MAX = 10;
	/**
	 * MASK_LAST repeats MASK_4, and MASK_7 equals 1 | 2 | 4, the three non-zero lower masks
	 * combined.
	 */
	final static byte MASK_0 = 0;
	final static byte MASK_1 = 1;
	final static byte MASK_2 = 2;
	final static byte MASK_4 = 4;
	final static byte MASK_LAST = 4;
	final static byte MASK_7 = 7;
	final static byte CODE_38 = 38;
	final static byte CODE_80 = 80;
	/**
	 * SPRITE values cover 0 to 40 without gaps, forty-one in all.
	 */
	final static byte SPRITE_0 = 0;
	final static byte SPRITE_1 = 1;
	final static byte SPRITE_2 = 2;
	final static byte SPRITE_3 = 3;
	final static byte SPRITE_4 = 4;
	final static byte SPRITE_5 = 5;
	final static byte SPRITE_6 = 6;
	final static byte SPRITE_7 = 7;
	final static byte SPRITE_8 = 8;
	final static byte SPRITE_9 = 9;
	final static byte SPRITE_10 = 10;
	final static byte SPRITE_11 = 11;
	final static byte SPRITE_12 = 12;
	final static byte SPRITE_13 = 13;
	final static byte SPRITE_14 = 14;
	final static byte SPRITE_15 = 15;
	final static byte SPRITE_16 = 16;
	final static byte SPRITE_17 = 17;
	final static byte SPRITE_18 = 18;
	final static byte SPRITE_19 = 19;
	final static byte SPRITE_20 = 20;
	final static byte SPRITE_21 = 21;
	final static byte SPRITE_22 = 22;
	final static byte SPRITE_23 = 23;
	final static byte SPRITE_24 = 24;
	final static byte SPRITE_25 = 25;
	final static byte SPRITE_26 = 26;
	final static byte SPRITE_27 = 27;
	final static byte SPRITE_28 = 28;
	final static byte SPRITE_29 = 29;
	final static byte SPRITE_30 = 30;
	final static byte SPRITE_31 = 31;
	final static byte SPRITE_32 = 32;
	final static byte SPRITE_33 = 33;
	final static byte SPRITE_34 = 34;
	final static byte SPRITE_35 = 35;
	final static byte SPRITE_36 = 36;
	final static byte SPRITE_37 = 37;
	final static byte SPRITE_38 = 38;
	final static byte SPRITE_39 = 39;
	final static byte SPRITE_40 = 40;
	final static byte TEAM_0 = 0;
	final static byte TEAM_1 = 1;
	final static byte TEAM_2 = 2;
	final static byte EFFECT_0 = 0;
	final static byte EFFECT_1 = 1;
	final static byte EFFECT_2 = 2;
	final static byte EFFECT_3 = 3;
	final static byte EFFECT_4 = 4;
	final static byte EFFECT_5 = 5;
	final static byte EFFECT_6 = 6;
	final static byte EFFECT_7 = 7;
	final static byte EFFECT_8 = 8;
	/**
	 * SWITCH, TOGGLE and STATUS each use 0 for off and 1 for on, so values from the three groups
	 * compare equal to one another.
	 */
	final static byte SWITCH_OFF = 0;
	final static byte SWITCH_ON = 1;
	final static byte TOGGLE_OFF = 0;
	final static byte TOGGLE_ON = 1;
	final static byte STATUS_OFF = 0;
	final static byte STATUS_ON = 1;
	final static byte ANIM_0 = 0;
	final static byte ANIM_1 = 1;
	final static byte ANIM_2 = 2;
	final static byte ANIM_3 = 3;
	final static byte ANIM_4 = 4;
	final static byte ANIM_5 = 5;
	final static byte ANIM_6 = 6;
	final static byte ANIM_7 = 7;
	final static byte ANIM_8 = 8;
	final static byte ANIM_9 = 9;
	/**
	 * SOUND values cover 0 to 14 without gaps.
	 */
	final static byte SOUND_0 = 0;
	final static byte SOUND_1 = 1;
	final static byte SOUND_2 = 2;
	final static byte SOUND_3 = 3;
	final static byte SOUND_4 = 4;
	final static byte SOUND_5 = 5;
	final static byte SOUND_6 = 6;
	final static byte SOUND_7 = 7;
	final static byte SOUND_8 = 8;
	final static byte SOUND_9 = 9;
	final static byte SOUND_10 = 10;
	final static byte SOUND_11 = 11;
	final static byte SOUND_12 = 12;
	final static byte SOUND_13 = 13;
	final static byte SOUND_14 = 14;
	/**
	 * The PANEL sizes are ints; 160 would not fit in a byte.
	 */
	final static int PANEL_HEIGHT = 48;
	final static int PANEL_WIDTH = 160;
}
