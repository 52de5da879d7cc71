// Shared constants: flag bits and their combinations, object ids and small index sets.
public class GameConstants {
    /**
     * All members are static final int or byte fields set from constant expressions, so javac
     * copies their values into every class that reads them, and after changing a value every user
     * must be recompiled or it keeps the old number. With no access modifier they are visible only
     * inside the same package. The MODE values run 1 to 8 but are declared out of order, which
     * changes nothing because each name is bound to its own literal.
     */
    static final int MODE_6 = 6;
    static final int MODE_7 = 7;
    static final int MODE_5 = 5;
    static final int MODE_1 = 1;
    static final int MODE_2 = 2;
    static final int MODE_3 = 3;
    static final int MODE_4 = 4;
    static final int MODE_8 = 8;
    /**
     * NONE is -1, below every other value here, since all of them are 0 or above, so it can mark
     * an absent value without clashing with a real one. EVENT_NONE further down holds the same -1
     * and compares equal to it.
     */
    static final int NONE = -1;
    /**
     * FLAG_ values are single bits for masks: test with (flags & FLAG_3) != 0, set with |= and
     * clear with &= ~FLAG_3. From FLAG_0 = 1 to FLAG_17 = 131072 each is double the one before,
     * and FLAG_19 is 524288; an int has bits up to 30 besides the sign bit, so more flags still
     * fit.
     */
    static final int FLAG_0 = 1;
    static final int FLAG_1 = 2;
    static final int FLAG_2 = 4;
    static final int FLAG_3 = 8;
    static final int FLAG_4 = 16;
    static final int FLAG_5 = 32;
    static final int FLAG_6 = 64;
    static final int FLAG_7 = 128;
    static final int FLAG_8 = 256;
    static final int FLAG_9 = 512;
    static final int FLAG_10 = 1024;
    static final int FLAG_11 = 2048;
    static final int FLAG_12 = 4096;
    static final int FLAG_13 = 8192;
    static final int FLAG_14 = 16384;
    static final int FLAG_15 = 32768;
    static final int FLAG_16 = 65536;
    static final int FLAG_17 = 131072;
    static final int FLAG_18 = 262176;
    static final int FLAG_19 = 524288;
    /**
     * Each FLAGS_ name is the OR of single bits named by their bit numbers: FLAGS_2_12 is 4 + 4096
     * = 4100. (x & FLAGS_2_12) != 0 holds when either bit is set, while (x & FLAGS_2_12) ==
     * FLAGS_2_12 needs both, so the test must match the rule wanted.
     */
    static final int FLAGS_2_12 = 4100;
    /**
     * 16640 is bit 8 (256) plus bit 14 (16384).
     */
    static final int FLAGS_8_14 = 16640;
    /**
     * 8256 is bit 6 (64) plus bit 13 (8192).
     */
    static final int FLAGS_6_13 = 8256;
    /**
     * 32784 is bit 4 (16) plus bit 15 (32768).
     */
    static final int FLAGS_4_15 = 32784;
    /**
     * 328192 is bit 9 (512), bit 16 (65536) and bit 18 (262144) together; the sum is written as a
     * literal, so adding or dropping a bit means recomputing it by hand.
     */
    static final int FLAGS_9_16_18 = 328192;
    /**
     * 262656 is bit 9 (512) plus bit 18 (262144), the previous mask without bit 16: 328192 - 65536
     * = 262656.
     */
    static final int FLAGS_9_18 = 262656;
    /**
     * STAGE_LIMIT has the same value as STAGE_4, the highest STAGE_ name, so a loop from STAGE_0
     * that must include STAGE_4 needs <= STAGE_LIMIT rather than <.
     */
    static final int STAGE_LIMIT = 4;
    static final int STAGE_0 = 0;
    static final int STAGE_1 = 1;
    static final int STAGE_2 = 2;
    static final int STAGE_3 = 3;
    static final int STAGE_4 = 4;
    static final int PHASE_0 = 0;
    static final int PHASE_1 = 1;
    static final int PHASE_2 = 2;
    static final int PHASE_3 = 3;
    static final int PHASE_4 = 4;
    static final int LAYER_0 = 0;
    static final int LAYER_1 = 1;
    static final int LAYER_2 = 2;
    static final int SIDE_0 = 0;
    static final int SIDE_1 = 1;
    static final int SIDE_2 = 2;
    static final int SIDE_3 = 3;
    /**
     * LEVEL_COUNT equals the number of LEVEL_ names, 0 through 9, so an array of length
     * LEVEL_COUNT accepts every LEVEL_ value as an index and LEVEL_COUNT itself is one past the
     * end.
     */
    static final int LEVEL_COUNT = 10;
    static final int LEVEL_0 = 0;
    static final int LEVEL_1 = 1;
    static final int LEVEL_2 = 2;
    static final int LEVEL_3 = 3;
    static final int LEVEL_4 = 4;
    static final int LEVEL_5 = 5;
    static final int LEVEL_6 = 6;
    static final int LEVEL_7 = 7;
    static final int LEVEL_8 = 8;
    static final int LEVEL_9 = 9;
    /**
     * TOGGLE_1, ENABLED and ACTIVE all hold 1, so a comparison against any one of them also
     * matches a value stored through another.
     */
    static final int TOGGLE_0 = 0;
    static final int TOGGLE_1 = 1;
    static final int ROLE_0 = 0;
    static final int ROLE_1 = 1;
    static final int ROLE_2 = 2;
    static final int ROLE_3 = 3;
    static final int ROLE_4 = 4;
    static final int KIND_0 = 0;
    static final int KIND_1 = 1;
    static final int KIND_2 = 2;
    static final int KIND_3 = 3;
    static final int KIND_4 = 4;
    static final int KIND_5 = 5;
    static final int KIND_6 = 6;
    static final int RANK_0 = 0;
    static final int RANK_1 = 1;
    static final int RANK_2 = 2;
    static final int SIZE_240 = 240;
    static final int SIZE_272 = 272;
    static final int SOURCE_0 = 0;
    static final int SOURCE_1 = 1;
    static final int MENU_0 = 0;
    static final int MENU_1 = 1;
    static final int MENU_2 = 2;
    static final int MENU_3 = 3;
    static final int MENU_4 = 4;
    static final int MENU_5 = 5;
    static final int MENU_6 = 6;
    static final int MENU_7 = 7;
    static final int EVENT_NONE = -1;
    static final int EVENT_0 = 0;
    static final int EVENT_1 = 1;
    static final int EVENT_2 = 2;
    static final int EVENT_3 = 3;
    static final int EVENT_4 = 4;
    static final int EVENT_5 = 5;
    static final int SIGNAL_0 = 0;
    static final int SIGNAL_1 = 1;
    /**
     * POSE has no 2 and SHAPE starts at 1, so an array indexed directly by these values needs
     * length 4 for POSE and 5 for SHAPE, leaving some slots unused.
     */
    static final int POSE_0 = 0;
    static final int POSE_1 = 1;
    static final int POSE_3 = 3;
    static final int SHAPE_1 = 1;
    static final int SHAPE_2 = 2;
    static final int SHAPE_3 = 3;
    static final int SHAPE_4 = 4;
    /**
     * ENTITY_50_ALT repeats 50, and every _ALT name further on equals the id of the same number.
     * Two equal values cannot both label cases in one switch, because javac rejects duplicate
     * labels, and a stored value cannot show which of the two names was used.
     */
    static final int ENTITY_50_ALT = 50;
    static final int ENTITY_4 = 4;
    static final int ENTITY_5 = 5;
    static final int ENTITY_6 = 6;
    static final int ENTITY_7 = 7;
    static final int ENTITY_8 = 8;
    static final int ENTITY_9 = 9;
    static final int ENTITY_10 = 10;
    static final int ENTITY_11 = 11;
    static final int ENTITY_12 = 12;
    static final int ENTITY_13 = 13;
    static final int ENTITY_14 = 14;
    static final int ENTITY_15 = 15;
    static final int ENTITY_16 = 16;
    static final int ENTITY_17 = 17;
    static final int ENTITY_18 = 18;
    static final int ENTITY_19 = 19;
    static final int ENTITY_20 = 20;
    static final int ENTITY_21 = 21;
    static final int ENTITY_22 = 22;
    static final int ENTITY_23 = 23;
    static final int ENTITY_24 = 24;
    static final int ENTITY_25 = 25;
    static final int ENTITY_26 = 26;
    static final int ENTITY_27 = 27;
    static final int ENTITY_28 = 28;
    static final int ENTITY_29 = 29;
    static final int ENTITY_30 = 30;
    static final int ENTITY_31 = 31;
    static final int ENTITY_32 = 32;
    static final int ENTITY_33 = 33;
    static final int ENTITY_34 = 34;
    static final int ENTITY_35 = 35;
    static final int ENTITY_36 = 36;
    static final int ENTITY_37 = 37;
    static final int ENTITY_38 = 38;
    static final int ENTITY_39 = 39;
    static final int ENTITY_40 = 40;
    static final int ENTITY_41 = 41;
    static final int ENTITY_42 = 42;
    static final int ENTITY_43 = 43;
    static final int ENTITY_44 = 44;
    static final int ENTITY_45 = 45;
    static final int ENTITY_46 = 46;
    static final int ENTITY_47 = 47;
    static final int ENTITY_48 = 48;
    static final int ENTITY_49 = 49;
    static final int ENTITY_50 = 50;
    static final int ENTITY_51 = 51;
    static final int ENTITY_52 = 52;
    static final int ENTITY_53 = 53;
    static final int ENTITY_53_ALT = 53;
    static final int ENTITY_54 = 54;
    /**
     * A _COUNT name holds a quantity beside an id with the same digits: ENTITY_54_COUNT is 6 while
     * ENTITY_54 is 54, so using one for the other compiles and silently changes the number.
     */
    static final int ENTITY_54_COUNT = 6;
    static final int ENTITY_54_ALT = 54;
    static final int ENTITY_55 = 55;
    static final int ENTITY_56 = 56;
    static final int ENTITY_57 = 57;
    static final int ENTITY_58 = 58;
    static final int ENTITY_59 = 59;
    static final int ENTITY_59_ALT = 59;
    static final int ENTITY_60 = 60;
    static final int ENTITY_60_COUNT = 9;
    static final int ENTITY_60_ALT = 60;
    /**
     * ENTITY_62 is declared before ENTITY_61; the values still run 61, 62, 63, since declaration
     * order has no effect on constants.
     */
    static final int ENTITY_62 = 62;
    static final int ENTITY_61 = 61;
    static final int ENTITY_63 = 63;
    static final int ENTITY_64 = 64;
    static final int ENTITY_65 = 65;
    static final int ENTITY_66 = 66;
    static final int ENTITY_67 = 67;
    static final int ENTITY_68 = 68;
    static final int ENTITY_68_ALT = 68;
    static final int ENTITY_69 = 69;
    static final int ENTITY_69_COUNT = 1;
    static final int ENTITY_70 = 70;
    static final int ENTITY_70_COUNT = 1;
    static final int ENTITY_70_ALT = 70;
    static final int ENTITY_71 = 71;
    static final int ENTITY_71_COUNT = 1;
    static final int ENTITY_71_ALT = 71;
    static final int ENTITY_72 = 72;
    static final int ENTITY_72_COUNT = 1;
    static final int ENTITY_72_ALT = 72;
    static final int ENTITY_73 = 73;
    static final int ENTITY_73_COUNT = 1;
    static final int ENTITY_73_ALT = 73;
    static final int ENTITY_74 = 74;
    static final int ENTITY_74_COUNT = 1;
    static final int ENTITY_74_ALT = 74;
    static final int ENTITY_75 = 75;
    static final int ENTITY_75_COUNT = 1;
    static final int ENTITY_75_ALT = 75;
    static final int ENTITY_76 = 76;
    static final int ENTITY_76_COUNT = 1;
    static final int ENTITY_76_ALT = 76;
    static final int ENTITY_77 = 77;
    static final int ENTITY_77_COUNT = 1;
    static final int ENTITY_77_ALT = 77;
    /**
     * ENTITY_99 leaves a gap, as no ENTITY_ name holds 78 to 98. Walker compares sequenceIndex
     * with bare literals such as 18, 50, 55, 62 and 81 rather than with these names, so
     * renumbering a constant here does not change those checks.
     */
    static final int ENTITY_99 = 99;
    /**
     * ORDER values are sparse (0 to 4, then 9, 15, 17 and 18), so they cannot be walked as one
     * contiguous range.
     */
    static final int ORDER_0 = 0;
    static final int ORDER_1 = 1;
    static final int ORDER_2 = 2;
    static final int ORDER_3 = 3;
    static final int ORDER_4 = 4;
    static final int ORDER_9 = 9;
    static final int ORDER_15 = 15;
    static final int ORDER_17 = 17;
    static final int ORDER_18 = 18;
    static final int ACTION_0 = 0;
    static final int ACTION_1 = 1;
    static final int ACTION_2 = 2;
    static final int ACTION_3 = 3;
    static final int ACTION_4 = 4;
    static final int ACTION_5 = 5;
    static final int ACTION_6 = 6;
    static final int EFFECT_0 = 0;
    static final int EFFECT_1 = 1;
    static final int EFFECT_2 = 2;
    static final int EFFECT_3 = 3;
    static final int EFFECT_4 = 4;
    static final int EFFECT_5 = 5;
    static final int ITEM_0 = 0;
    static final int ITEM_1 = 1;
    static final int ITEM_2 = 2;
    static final int ITEM_3 = 3;
    static final int ITEM_4 = 4;
    static final int ITEM_5 = 5;
    static final int ITEM_6 = 6;
    static final int ITEM_7 = 7;
    static final int ITEM_8 = 8;
    static final int ITEM_9 = 9;
    static final int ITEM_10 = 10;
    /**
     * SPRITE_0 to SPRITE_11 are contiguous, then SPRITE_16 skips 12 to 15; an array indexed by
     * SPRITE_16 needs length 17 or more.
     */
    static final int SPRITE_0 = 0;
    static final int SPRITE_1 = 1;
    static final int SPRITE_2 = 2;
    static final int SPRITE_3 = 3;
    static final int SPRITE_4 = 4;
    static final int SPRITE_5 = 5;
    static final int SPRITE_6 = 6;
    static final int SPRITE_7 = 7;
    static final int SPRITE_8 = 8;
    static final int SPRITE_9 = 9;
    static final int SPRITE_10 = 10;
    static final int SPRITE_11 = 11;
    static final int SPRITE_16 = 16;
    static final int TILE_0 = 0;
    static final int TILE_1 = 1;
    static final int TILE_2 = 2;
    static final int TILE_3 = 3;
    static final int TILE_4 = 4;
    static final int TILE_5 = 5;
    static final int FIRST_INDEX = 0;
    static final int IMAGE_0 = 0;
    static final int IMAGE_1 = 1;
    static final int IMAGE_2 = 2;
    static final int IMAGE_3 = 3;
    static final int IMAGE_4 = 4;
    static final int IMAGE_5 = 5;
    static final int IMAGE_6 = 6;
    static final int IMAGE_7 = 7;
    static final int IMAGE_8 = 8;
    static final int IMAGE_9 = 9;
    static final int IMAGE_10 = 10;
    static final int IMAGE_11 = 11;
    static final int FACE_0 = 0;
    static final int FACE_1 = 1;
    /**
     * SOUND_ runs 0 to 4 and MUSIC_ 0 to 5, and the two sets share numbers, so passing a sound id
     * where a music id is expected is not caught by the compiler.
     */
    static final int SOUND_0 = 0;
    static final int SOUND_1 = 1;
    static final int SOUND_2 = 2;
    static final int SOUND_3 = 3;
    static final int SOUND_4 = 4;
    static final int MUSIC_0 = 0;
    static final int MUSIC_1 = 1;
    static final int MUSIC_2 = 2;
    static final int MUSIC_3 = 3;
    static final int MUSIC_4 = 4;
    static final int MUSIC_5 = 5;
    static final int ENABLED = 1;
    static final int ACTIVE = 1;
    static final int CHOICE_0 = 0;
    static final int CHOICE_1 = 1;
    static final int ZONE_0 = 0;
    static final int ZONE_1 = 1;
    static final int ZONE_2 = 2;
    static final int ZONE_3 = 3;
    /**
     * TEXT_ starts at 1 and runs to 38 with no TEXT_0, so a zero-based array indexed by these
     * values leaves slot 0 unused and needs length 39.
     */
    static final int TEXT_1 = 1;
    static final int TEXT_2 = 2;
    static final int TEXT_3 = 3;
    static final int TEXT_4 = 4;
    static final int TEXT_5 = 5;
    static final int TEXT_6 = 6;
    static final int TEXT_7 = 7;
    static final int TEXT_8 = 8;
    static final int TEXT_9 = 9;
    static final int TEXT_10 = 10;
    static final int TEXT_11 = 11;
    static final int TEXT_12 = 12;
    static final int TEXT_13 = 13;
    static final int TEXT_14 = 14;
    static final int TEXT_15 = 15;
    static final int TEXT_16 = 16;
    static final int TEXT_17 = 17;
    static final int TEXT_18 = 18;
    static final int TEXT_19 = 19;
    static final int TEXT_20 = 20;
    static final int TEXT_21 = 21;
    static final int TEXT_22 = 22;
    static final int TEXT_23 = 23;
    static final int TEXT_24 = 24;
    static final int TEXT_25 = 25;
    static final int TEXT_26 = 26;
    static final int TEXT_27 = 27;
    static final int TEXT_28 = 28;
    static final int TEXT_29 = 29;
    static final int TEXT_30 = 30;
    static final int TEXT_31 = 31;
    static final int TEXT_32 = 32;
    static final int TEXT_33 = 33;
    static final int TEXT_34 = 34;
    static final int TEXT_35 = 35;
    static final int TEXT_36 = 36;
    static final int TEXT_37 = 37;
    static final int TEXT_38 = 38;
    /**
     * TYPE_ constants are bytes, so they go into byte fields and arrays without a cast and widen
     * to int in comparisons. A new value above 127 needs a cast and then wraps negative, e.g.
     * (byte) 200 is -56. TYPE_76_ALT repeats 76 and falls under the same switch-label rule as the
     * _ALT ids, and there is no TYPE_77.
     */
    static final byte TYPE_0 = 0;
    static final byte TYPE_1 = 1;
    static final byte TYPE_2 = 2;
    static final byte TYPE_3 = 3;
    static final byte TYPE_4 = 4;
    static final byte TYPE_5 = 5;
    static final byte TYPE_6 = 6;
    static final byte TYPE_7 = 7;
    static final byte TYPE_8 = 8;
    static final byte TYPE_9 = 9;
    static final byte TYPE_10 = 10;
    static final byte TYPE_11 = 11;
    static final byte TYPE_12 = 12;
    static final byte TYPE_13 = 13;
    static final byte TYPE_76_ALT = 76;
    static final byte TYPE_14 = 14;
    static final byte TYPE_15 = 15;
    static final byte TYPE_16 = 16;
    static final byte TYPE_17 = 17;
    static final byte TYPE_18 = 18;
    static final byte TYPE_19 = 19;
    static final byte TYPE_20 = 20;
    static final byte TYPE_21 = 21;
    static final byte TYPE_22 = 22;
    static final byte TYPE_23 = 23;
    static final byte TYPE_24 = 24;
    static final byte TYPE_25 = 25;
    static final byte TYPE_26 = 26;
    static final byte TYPE_27 = 27;
    static final byte TYPE_28 = 28;
    static final byte TYPE_29 = 29;
    static final byte TYPE_30 = 30;
    static final byte TYPE_31 = 31;
    static final byte TYPE_32 = 32;
    static final byte TYPE_33 = 33;
    static final byte TYPE_34 = 34;
    static final byte TYPE_35 = 35;
    static final byte TYPE_36 = 36;
    static final byte TYPE_37 = 37;
    static final byte TYPE_38 = 38;
    static final byte TYPE_39 = 39;
    static final byte TYPE_40 = 40;
    static final byte TYPE_41 = 41;
    static final byte TYPE_42 = 42;
    static final byte TYPE_43 = 43;
    static final byte TYPE_44 = 44;
    static final byte TYPE_45 = 45;
    static final byte TYPE_46 = 46;
    static final byte TYPE_47 = 47;
    static final byte TYPE_48 = 48;
    static final byte TYPE_49 = 49;
    static final byte TYPE_50 = 50;
    static final byte TYPE_51 = 51;
    static final byte TYPE_52 = 52;
    static final byte TYPE_53 = 53;
    static final byte TYPE_54 = 54;
    static final byte TYPE_55 = 55;
    static final byte TYPE_56 = 56;
    static final byte TYPE_57 = 57;
    static final byte TYPE_58 = 58;
    static final byte TYPE_59 = 59;
    static final byte TYPE_60 = 60;
    static final byte TYPE_62 = 62;
    static final byte TYPE_61 = 61;
    static final byte TYPE_63 = 63;
    static final byte TYPE_64 = 64;
    static final byte TYPE_65 = 65;
    static final byte TYPE_66 = 66;
    static final byte TYPE_67 = 67;
    static final byte TYPE_68 = 68;
    static final byte TYPE_69 = 69;
    static final byte TYPE_70 = 70;
    static final byte TYPE_71 = 71;
    static final byte TYPE_72 = 72;
    static final byte TYPE_73 = 73;
    static final byte TYPE_74 = 74;
    static final byte TYPE_75 = 75;
    static final byte TYPE_76 = 76;
    static final byte TYPE_78 = 78;
    static final byte TYPE_99 = 99;
    static final byte TYPE_79 = 79;
    static final byte TYPE_80 = 80;
    static final byte TYPE_81 = 81;
    /**
     * STRING_0 to STRING_39 are forty contiguous values, so a table covering them all has length
     * STRING_39 + 1.
     */
    static final int STRING_0 = 0;
    static final int STRING_1 = 1;
    static final int STRING_2 = 2;
    static final int STRING_3 = 3;
    static final int STRING_4 = 4;
    static final int STRING_5 = 5;
    static final int STRING_6 = 6;
    static final int STRING_7 = 7;
    static final int STRING_8 = 8;
    static final int STRING_9 = 9;
    static final int STRING_10 = 10;
    static final int STRING_11 = 11;
    static final int STRING_12 = 12;
    static final int STRING_13 = 13;
    static final int STRING_14 = 14;
    static final int STRING_15 = 15;
    static final int STRING_16 = 16;
    static final int STRING_17 = 17;
    static final int STRING_18 = 18;
    static final int STRING_19 = 19;
    static final int STRING_20 = 20;
    static final int STRING_21 = 21;
    static final int STRING_22 = 22;
    static final int STRING_23 = 23;
    static final int STRING_24 = 24;
    static final int STRING_25 = 25;
    static final int STRING_26 = 26;
    static final int STRING_27 = 27;
    static final int STRING_28 = 28;
    static final int STRING_29 = 29;
    static final int STRING_30 = 30;
    static final int STRING_31 = 31;
    static final int STRING_32 = 32;
    static final int STRING_33 = 33;
    static final int STRING_34 = 34;
    static final int STRING_35 = 35;
    static final int STRING_36 = 36;
    static final int STRING_37 = 37;
    static final int STRING_38 = 38;
    static final int STRING_39 = 39;
    static final int FONT_0 = 0;
    static final int FONT_1 = 1;
    static final int FONT_2 = 2;
    static final int FONT_3 = 3;
    static final int FONT_4 = 4;
    static final int FONT_5 = 5;
    static final int ANIM_0 = 0;
    static final int ANIM_1 = 1;
    static final int ANIM_2 = 2;
    static final int ANIM_3 = 3;
    static final int ANIM_4 = 4;
    static final int ANIM_5 = 5;
    static final int ANIM_6 = 6;
    /**
     * CELL_ values 0 to 5 are bytes like TYPE_. Walker tests collision and layer-3 cell values
     * with the raw numbers 0, 1, 3 and 5, not with these names, so changing them here leaves those
     * tests as they are.
     */
    static final byte CELL_0 = 0;
    static final byte CELL_1 = 1;
    static final byte CELL_2 = 2;
    static final byte CELL_3 = 3;
    static final byte CELL_4 = 4;
    static final byte CELL_5 = 5;
}
