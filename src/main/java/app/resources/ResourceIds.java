/*
 * Holds fixed tables of integer ids as public static final int arrays, plus int constants that
 * name positions inside those arrays. A caller picks an array and reads one slot with the index
 * constant whose name extends that array's name. For example,
 * ATTRS_7F040505_1[ATTRS_7F040505_1_INDEX_0] yields 2130969861. There are no methods and no state
 * beyond these values. The arrays are built once when the class initializes. The index constants
 * are compile-time constants, so Java places their values directly into the code that uses them,
 * and a changed value reaches a caller only once that caller is built again.
 */
package app.resources;

/**
 * Styleable attribute id arrays and the indices of their entries. Each array is named after the
 * hex id of its first attribute and its length; each index constant after its array and position.
 */
public final class ResourceIds {
    /**
     * Index constants for many arrays are interleaved here rather than grouped, so search by an
     * array's name prefix to find all of its slots. This one belongs to ATTRS_01010034_42, and
     * slot 6 of that array is 16843237. Valid values for that array run from 0 to 41.
     */
    public static final int ATTRS_01010034_42_INDEX_6 = 6;
    /**
     * Paired with ATTRS_010101B7_10, whose ten entries take indices 0 to 9. Slot 5 holds
     * 2130969271, the second entry after the four low-valued ids that open the array.
     */
    public static final int ATTRS_010101B7_10_INDEX_5 = 5;
    /**
     * These constants belong to the 14-entry ATTRS_7F040051_14, not to the 12-entry
     * ATTRS_7F040051_12, even though both arrays start with the same id. At slot 2 the two arrays
     * already differ: 2130969257 in the 14-entry array and 2130969074 in the other. An index of 12
     * or 13 would also fall outside the shorter array and throw ArrayIndexOutOfBoundsException.
     */
    public static final int ATTRS_7F040051_14_INDEX_4 = 4;
    /**
     * Pairs with ATTRS_0101011F_8 only. ATTRS_0101011F_22 shares its first id, but slot 6 reads
     * 2130969030 in the 8-entry array and 2130968676 in the 22-entry one.
     */
    public static final int ATTRS_0101011F_8_INDEX_6 = 6;
    /**
     * ATTRS_7F040505_1 has a single entry, so 0 is its only valid index.
     */
    public static final int ATTRS_7F040505_1_INDEX_0 = 0;
    /**
     * ATTRS_0101000E_67 holds 67 entries, so its indices run from 0 to 66. Slot 50 holds
     * 2130969560.
     */
    public static final int ATTRS_0101000E_67_INDEX_50 = 50;
    public static final int ATTRS_01010034_42_INDEX_7 = 7;
    public static final int ATTRS_010101B7_10_INDEX_6 = 6;
    public static final int ATTRS_7F040051_14_INDEX_5 = 5;
    public static final int ATTRS_0101011F_8_INDEX_7 = 7;
    public static final int ATTRS_0101000E_67_INDEX_51 = 51;
    public static final int ATTRS_01010034_42_INDEX_8 = 8;
    public static final int ATTRS_010101B7_10_INDEX_7 = 7;
    public static final int ATTRS_7F040051_14_INDEX_6 = 6;
    /**
     * Slot 0 of any of these arrays holds the id its name is built from. For ATTRS_0101000E_67
     * that is 16842766, which is 0x0101000E in hex.
     */
    public static final int ATTRS_0101000E_67_INDEX_0 = 0;
    public static final int ATTRS_0101000E_67_INDEX_52 = 52;
    public static final int ATTRS_01010034_42_INDEX_9 = 9;
    public static final int ATTRS_010101B7_10_INDEX_8 = 8;
    public static final int ATTRS_7F040051_14_INDEX_7 = 7;
    public static final int ATTRS_0101000E_67_INDEX_1 = 1;
    public static final int ATTRS_0101000E_67_INDEX_53 = 53;
    /**
     * Belongs to ATTRS_7F040049_12, whose constants cover slots 0 to 11 across the following
     * lines.
     */
    public static final int ATTRS_7F040049_12_INDEX_0 = 0;
    public static final int ATTRS_01010034_42_INDEX_10 = 10;
    public static final int ATTRS_010101B7_10_INDEX_9 = 9;
    public static final int ATTRS_7F040051_14_INDEX_8 = 8;
    public static final int ATTRS_0101000E_67_INDEX_2 = 2;
    public static final int ATTRS_0101000E_67_INDEX_54 = 54;
    public static final int ATTRS_7F040049_12_INDEX_1 = 1;
    public static final int ATTRS_01010034_42_INDEX_11 = 11;
    public static final int ATTRS_7F040051_14_INDEX_9 = 9;
    public static final int ATTRS_0101000E_67_INDEX_3 = 3;
    public static final int ATTRS_0101000E_67_INDEX_55 = 55;
    public static final int ATTRS_7F040049_12_INDEX_2 = 2;
    public static final int ATTRS_01010034_42_INDEX_12 = 12;
    public static final int ATTRS_7F040051_14_INDEX_10 = 10;
    public static final int ATTRS_0101000E_67_INDEX_4 = 4;
    public static final int ATTRS_0101000E_67_INDEX_56 = 56;
    public static final int ATTRS_7F040049_12_INDEX_3 = 3;
    public static final int ATTRS_01010034_42_INDEX_13 = 13;
    /**
     * ATTRS_7F040099_3 and ATTRS_7F040099_2 share their first id but have their own index
     * constants. Slot 1 reads 2130968797 in the three-entry array and 2130969986 in the two-entry
     * one, so the length part of the name must match.
     */
    public static final int ATTRS_7F040099_3_INDEX_0 = 0;
    public static final int ATTRS_7F040051_14_INDEX_11 = 11;
    public static final int ATTRS_0101000E_67_INDEX_5 = 5;
    public static final int ATTRS_0101000E_67_INDEX_59 = 59;
    public static final int ATTRS_7F040049_12_INDEX_4 = 4;
    public static final int ATTRS_01010034_42_INDEX_14 = 14;
    public static final int ATTRS_7F040099_3_INDEX_1 = 1;
    public static final int ATTRS_7F040051_14_INDEX_12 = 12;
    public static final int ATTRS_0101000E_67_INDEX_6 = 6;
    public static final int ATTRS_0101000E_67_INDEX_60 = 60;
    public static final int ATTRS_7F040049_12_INDEX_5 = 5;
    public static final int ATTRS_01010034_42_INDEX_15 = 15;
    public static final int ATTRS_7F040099_3_INDEX_2 = 2;
    public static final int ATTRS_7F040051_14_INDEX_13 = 13;
    public static final int ATTRS_0101000E_67_INDEX_7 = 7;
    public static final int ATTRS_0101000E_67_INDEX_61 = 61;
    public static final int ATTRS_7F040049_12_INDEX_6 = 6;
    public static final int ATTRS_01010034_42_INDEX_16 = 16;
    /**
     * ATTRS_01010220_3 opens with one low-valued id followed by two high-valued ones, so slots 1
     * and 2 hold the 2130969xxx entries.
     */
    public static final int ATTRS_01010220_3_INDEX_0 = 0;
    public static final int ATTRS_0101000E_67_INDEX_8 = 8;
    public static final int ATTRS_0101000E_67_INDEX_62 = 62;
    public static final int ATTRS_7F040049_12_INDEX_7 = 7;
    public static final int ATTRS_01010034_42_INDEX_17 = 17;
    public static final int ATTRS_01010220_3_INDEX_1 = 1;
    public static final int ATTRS_7F040269_5_INDEX_0 = 0;
    /**
     * ATTRS_7F0404B1_26 has 26 entries, and its constants climb from 0 to 25 over the lines below.
     * All of its entries are high-valued ids.
     */
    public static final int ATTRS_7F0404B1_26_INDEX_0 = 0;
    public static final int ATTRS_0101000E_67_INDEX_9 = 9;
    public static final int ATTRS_0101000E_67_INDEX_63 = 63;
    public static final int ATTRS_7F040049_12_INDEX_8 = 8;
    public static final int ATTRS_01010034_42_INDEX_18 = 18;
    public static final int ATTRS_01010220_3_INDEX_2 = 2;
    public static final int ATTRS_7F040099_2_INDEX_0 = 0;
    public static final int ATTRS_7F040269_5_INDEX_1 = 1;
    public static final int ATTRS_7F0404B1_26_INDEX_1 = 1;
    public static final int ATTRS_0101000E_67_INDEX_10 = 10;
    public static final int ATTRS_0101000E_67_INDEX_64 = 64;
    public static final int ATTRS_7F040049_12_INDEX_9 = 9;
    public static final int ATTRS_01010034_42_INDEX_19 = 19;
    public static final int ATTRS_7F040099_2_INDEX_1 = 1;
    public static final int ATTRS_7F040269_5_INDEX_2 = 2;
    public static final int ATTRS_7F0404B1_26_INDEX_2 = 2;
    public static final int ATTRS_0101000E_67_INDEX_11 = 11;
    public static final int ATTRS_0101000E_67_INDEX_65 = 65;
    public static final int ATTRS_7F040049_12_INDEX_10 = 10;
    public static final int ATTRS_01010034_42_INDEX_20 = 20;
    public static final int ATTRS_7F040060_2_INDEX_0 = 0;
    /**
     * ATTRS_010100D4_21, ATTRS_010100D4_8 and ATTRS_010100D4_3 all start with 16842964, so slot 0
     * agrees across them. Slot 3 does not: it holds 16843193 in the 21-entry array and 2130969030
     * in the 8-entry one.
     */
    public static final int ATTRS_010100D4_21_INDEX_0 = 0;
    public static final int ATTRS_7F040269_5_INDEX_3 = 3;
    public static final int ATTRS_7F0404B1_26_INDEX_3 = 3;
    public static final int ATTRS_0101000E_67_INDEX_12 = 12;
    public static final int ATTRS_0101000E_67_INDEX_66 = 66;
    public static final int ATTRS_7F040049_12_INDEX_11 = 11;
    public static final int ATTRS_01010034_42_INDEX_21 = 21;
    public static final int ATTRS_7F040060_2_INDEX_1 = 1;
    public static final int ATTRS_010100D4_21_INDEX_1 = 1;
    public static final int ATTRS_7F040459_2_INDEX_0 = 0;
    public static final int ATTRS_7F040269_5_INDEX_4 = 4;
    public static final int ATTRS_7F0404B1_26_INDEX_4 = 4;
    public static final int ATTRS_0101000E_67_INDEX_13 = 13;
    public static final int ATTRS_01010034_42_INDEX_22 = 22;
    public static final int ATTRS_010100D4_21_INDEX_2 = 2;
    public static final int ATTRS_7F040459_2_INDEX_1 = 1;
    public static final int ATTRS_7F0404B1_26_INDEX_5 = 5;
    public static final int ATTRS_0101000E_67_INDEX_14 = 14;
    /**
     * A third hex part in a name is the array's last id, which tells apart arrays that share both
     * first id and length. Here 0x7F0401D3 is 2130969043, the final entry of
     * ATTRS_01010034_3_7F0401D3. Its twin ATTRS_01010034_3_7F040321 ends in 2130969377 instead.
     */
    public static final int ATTRS_01010034_3_7F0401D3_INDEX_0 = 0;
    public static final int ATTRS_01010034_42_INDEX_23 = 23;
    /**
     * Belongs to ATTRS_0101000E_17. It starts with the same id as ATTRS_0101000E_67,
     * ATTRS_0101000E_6 and ATTRS_0101000E_22, so mixing their constants reads a different id. For
     * example, slot 4 here is 2130969030, while slot 4 of the 67-entry array is 16843088.
     */
    public static final int ATTRS_0101000E_17_INDEX_0 = 0;
    public static final int ATTRS_010100D4_21_INDEX_3 = 3;
    public static final int ATTRS_7F0404B1_26_INDEX_6 = 6;
    public static final int ATTRS_0101000E_67_INDEX_15 = 15;
    public static final int ATTRS_01010034_3_7F0401D3_INDEX_1 = 1;
    public static final int ATTRS_01010034_42_INDEX_24 = 24;
    public static final int ATTRS_0101000E_17_INDEX_1 = 1;
    public static final int ATTRS_010100D4_21_INDEX_4 = 4;
    /**
     * ATTRS_010104B6_3 and ATTRS_01010034_3_7F040321 share their last two ids, so slot 1 reads
     * 16844159 and slot 2 reads 2130969377 in both. Slot 0 differs between the two arrays.
     */
    public static final int ATTRS_010104B6_3_INDEX_0 = 0;
    public static final int ATTRS_7F0404B1_26_INDEX_7 = 7;
    public static final int ATTRS_0101000E_67_INDEX_16 = 16;
    public static final int ATTRS_01010034_3_7F0401D3_INDEX_2 = 2;
    /**
     * ATTRS_01010140_2 holds one low-valued and one high-valued id, at slots 0 and 1.
     */
    public static final int ATTRS_01010140_2_INDEX_0 = 0;
    public static final int ATTRS_01010034_42_INDEX_25 = 25;
    public static final int ATTRS_0101000E_17_INDEX_2 = 2;
    public static final int ATTRS_010100D4_21_INDEX_5 = 5;
    public static final int ATTRS_010104B6_3_INDEX_1 = 1;
    public static final int ATTRS_7F0404B1_26_INDEX_8 = 8;
    public static final int ATTRS_0101000E_67_INDEX_17 = 17;
    public static final int ATTRS_01010140_2_INDEX_1 = 1;
    public static final int ATTRS_01010034_42_INDEX_26 = 26;
    public static final int ATTRS_0101000E_17_INDEX_3 = 3;
    public static final int ATTRS_010100D4_21_INDEX_6 = 6;
    public static final int ATTRS_010104B6_3_INDEX_2 = 2;
    public static final int ATTRS_7F0404B1_26_INDEX_9 = 9;
    public static final int ATTRS_0101000E_67_INDEX_18 = 18;
    public static final int ATTRS_01010034_42_INDEX_27 = 27;
    public static final int ATTRS_0101000E_17_INDEX_4 = 4;
    public static final int ATTRS_010100D4_21_INDEX_7 = 7;
    public static final int ATTRS_7F0404B1_26_INDEX_10 = 10;
    public static final int ATTRS_0101000E_67_INDEX_19 = 19;
    /**
     * Constants for ATTRS_0101011F_22 start here and reach 20 further down, all within its 22
     * slots. Its slots 13 to 19 hold the same seven ids as ATTRS_7F040339_7, shifted by 13
     * positions.
     */
    public static final int ATTRS_0101011F_22_INDEX_0 = 0;
    public static final int ATTRS_01010034_42_INDEX_28 = 28;
    public static final int ATTRS_0101000E_17_INDEX_5 = 5;
    public static final int ATTRS_010100D4_21_INDEX_8 = 8;
    public static final int ATTRS_01010034_3_7F040321_INDEX_0 = 0;
    public static final int ATTRS_7F0404B1_26_INDEX_11 = 11;
    public static final int ATTRS_0101000E_67_INDEX_20 = 20;
    public static final int ATTRS_0101011F_22_INDEX_1 = 1;
    public static final int ATTRS_01010034_42_INDEX_29 = 29;
    public static final int ATTRS_0101000E_17_INDEX_6 = 6;
    public static final int ATTRS_010100D4_21_INDEX_9 = 9;
    public static final int ATTRS_01010034_3_7F040321_INDEX_1 = 1;
    /**
     * ATTRS_7F040358_1 holds only 2130969432. That id sits at slot 1 of ATTRS_7F04010C_3, so the
     * same id can need different indices depending on the array.
     */
    public static final int ATTRS_7F040358_1_INDEX_0 = 0;
    public static final int ATTRS_7F0404B1_26_INDEX_12 = 12;
    public static final int ATTRS_0101000E_67_INDEX_21 = 21;
    public static final int ATTRS_0101011F_22_INDEX_2 = 2;
    public static final int ATTRS_01010034_42_INDEX_30 = 30;
    public static final int ATTRS_0101000E_17_INDEX_7 = 7;
    public static final int ATTRS_010100D4_21_INDEX_10 = 10;
    public static final int ATTRS_01010034_3_7F040321_INDEX_2 = 2;
    public static final int ATTRS_7F0404B1_26_INDEX_13 = 13;
    public static final int ATTRS_0101000E_67_INDEX_22 = 22;
    public static final int ATTRS_0101011F_22_INDEX_3 = 3;
    public static final int ATTRS_01010034_42_INDEX_31 = 31;
    public static final int ATTRS_0101000E_17_INDEX_8 = 8;
    public static final int ATTRS_010100D4_21_INDEX_11 = 11;
    public static final int ATTRS_7F0404B1_26_INDEX_14 = 14;
    public static final int ATTRS_0101000E_67_INDEX_23 = 23;
    public static final int ATTRS_0101011F_22_INDEX_4 = 4;
    public static final int ATTRS_01010034_42_INDEX_32 = 32;
    public static final int ATTRS_0101000E_17_INDEX_9 = 9;
    public static final int ATTRS_010100D4_21_INDEX_12 = 12;
    public static final int ATTRS_7F0404B1_26_INDEX_15 = 15;
    public static final int ATTRS_0101000E_67_INDEX_24 = 24;
    public static final int ATTRS_0101011F_22_INDEX_5 = 5;
    public static final int ATTRS_01010034_42_INDEX_33 = 33;
    public static final int ATTRS_0101000E_17_INDEX_10 = 10;
    public static final int ATTRS_010100D4_21_INDEX_13 = 13;
    /**
     * ATTRS_7F040334_5 has five entries, and its constants run from 0 to 4 across the next few
     * lines.
     */
    public static final int ATTRS_7F040334_5_INDEX_0 = 0;
    public static final int ATTRS_7F0404B1_26_INDEX_16 = 16;
    public static final int ATTRS_0101000E_67_INDEX_25 = 25;
    public static final int ATTRS_0101011F_22_INDEX_6 = 6;
    public static final int ATTRS_01010034_42_INDEX_34 = 34;
    public static final int ATTRS_0101000E_17_INDEX_11 = 11;
    public static final int ATTRS_010100D4_21_INDEX_14 = 14;
    public static final int ATTRS_7F040334_5_INDEX_1 = 1;
    public static final int ATTRS_7F0404B1_26_INDEX_17 = 17;
    public static final int ATTRS_0101000E_67_INDEX_26 = 26;
    public static final int ATTRS_0101011F_22_INDEX_7 = 7;
    public static final int ATTRS_01010034_42_INDEX_35 = 35;
    public static final int ATTRS_0101000E_17_INDEX_12 = 12;
    public static final int ATTRS_010100D4_21_INDEX_15 = 15;
    public static final int ATTRS_7F040334_5_INDEX_2 = 2;
    /**
     * ATTRS_7F040067_1 is a one-entry array, so index 0 is the only valid choice.
     */
    public static final int ATTRS_7F040067_1_INDEX_0 = 0;
    public static final int ATTRS_7F0404B1_26_INDEX_18 = 18;
    public static final int ATTRS_0101000E_67_INDEX_27 = 27;
    public static final int ATTRS_0101011F_22_INDEX_8 = 8;
    public static final int ATTRS_01010034_42_INDEX_36 = 36;
    public static final int ATTRS_0101000E_17_INDEX_15 = 15;
    public static final int ATTRS_010100D4_21_INDEX_16 = 16;
    public static final int ATTRS_7F040334_5_INDEX_3 = 3;
    public static final int ATTRS_7F0404B1_26_INDEX_19 = 19;
    public static final int ATTRS_0101000E_67_INDEX_28 = 28;
    public static final int ATTRS_0101011F_22_INDEX_9 = 9;
    public static final int ATTRS_01010034_42_INDEX_37 = 37;
    public static final int ATTRS_0101000E_17_INDEX_16 = 16;
    public static final int ATTRS_010100D4_21_INDEX_19 = 19;
    public static final int ATTRS_7F040334_5_INDEX_4 = 4;
    public static final int ATTRS_7F0404B1_26_INDEX_20 = 20;
    public static final int ATTRS_0101000E_67_INDEX_29 = 29;
    public static final int ATTRS_0101011F_22_INDEX_10 = 10;
    public static final int ATTRS_01010034_42_INDEX_39 = 39;
    public static final int ATTRS_010100D4_21_INDEX_20 = 20;
    /**
     * ATTRS_7F04016A_10 has ten entries. Its ids rise by one from slot 0 to slot 4, then skip one
     * value, so slot 5 holds 2130968944 rather than 2130968943.
     */
    public static final int ATTRS_7F04016A_10_INDEX_0 = 0;
    public static final int ATTRS_7F0404B1_26_INDEX_21 = 21;
    public static final int ATTRS_0101000E_67_INDEX_30 = 30;
    public static final int ATTRS_0101011F_22_INDEX_11 = 11;
    public static final int ATTRS_01010034_42_INDEX_40 = 40;
    /**
     * ATTRS_7F040060_1 and ATTRS_7F040060_2 both hold 2130968672 at slot 0. Only the two-entry
     * array has a slot 1.
     */
    public static final int ATTRS_7F040060_1_INDEX_0 = 0;
    public static final int ATTRS_7F04016A_10_INDEX_1 = 1;
    public static final int ATTRS_7F0404B1_26_INDEX_22 = 22;
    public static final int ATTRS_0101000E_67_INDEX_31 = 31;
    public static final int ATTRS_0101011F_22_INDEX_12 = 12;
    public static final int ATTRS_01010034_42_INDEX_41 = 41;
    /**
     * ATTRS_7F0400E3_3 and ATTRS_7F0400E4_7 share the ids 2130969685 and 2130969719. The first of
     * these is at slot 1 in the three-entry array and at slot 4 in the seven-entry one.
     */
    public static final int ATTRS_7F0400E3_3_INDEX_0 = 0;
    public static final int ATTRS_7F04016A_10_INDEX_2 = 2;
    public static final int ATTRS_7F0404B1_26_INDEX_23 = 23;
    public static final int ATTRS_0101000E_67_INDEX_32 = 32;
    public static final int ATTRS_0101011F_22_INDEX_13 = 13;
    /**
     * ATTRS_7F0402BE_2 has two slots, covered by this constant and its partner a few lines below.
     */
    public static final int ATTRS_7F0402BE_2_INDEX_0 = 0;
    public static final int ATTRS_7F0400E3_3_INDEX_1 = 1;
    public static final int ATTRS_7F04016A_10_INDEX_3 = 3;
    public static final int ATTRS_7F0404B1_26_INDEX_24 = 24;
    public static final int ATTRS_0101000E_67_INDEX_33 = 33;
    public static final int ATTRS_0101011F_22_INDEX_14 = 14;
    public static final int ATTRS_7F0400E4_7_INDEX_0 = 0;
    public static final int ATTRS_7F0402BE_2_INDEX_1 = 1;
    public static final int ATTRS_7F0400E3_3_INDEX_2 = 2;
    public static final int ATTRS_7F04016A_10_INDEX_4 = 4;
    public static final int ATTRS_7F0404B1_26_INDEX_25 = 25;
    public static final int ATTRS_0101000E_67_INDEX_34 = 34;
    /**
     * Slot 0 of ATTRS_010100D4_8 holds 16842964, the same first id as the 21- and 3-entry arrays
     * that share this prefix.
     */
    public static final int ATTRS_010100D4_8_INDEX_0 = 0;
    public static final int ATTRS_0101011F_22_INDEX_15 = 15;
    public static final int ATTRS_7F0400E4_7_INDEX_1 = 1;
    public static final int ATTRS_7F04016A_10_INDEX_5 = 5;
    public static final int ATTRS_0101000E_67_INDEX_35 = 35;
    public static final int ATTRS_010100D4_8_INDEX_1 = 1;
    public static final int ATTRS_0101011F_22_INDEX_16 = 16;
    public static final int ATTRS_7F0400E4_7_INDEX_2 = 2;
    /**
     * Constants for ATTRS_0101020D_10 begin at 1 here. Its slot 0 holds 16843277, the one
     * low-valued id in that array.
     */
    public static final int ATTRS_0101020D_10_INDEX_1 = 1;
    public static final int ATTRS_7F04016A_10_INDEX_6 = 6;
    /**
     * ATTRS_01010095_16 takes indices 0 to 15. Of the values given further down, 12 reads
     * 2130969122 and 14 reads 2130969809.
     */
    public static final int ATTRS_01010095_16_INDEX_0 = 0;
    public static final int ATTRS_0101000E_67_INDEX_36 = 36;
    public static final int ATTRS_010100D4_8_INDEX_2 = 2;
    public static final int ATTRS_0101011F_22_INDEX_17 = 17;
    public static final int ATTRS_7F0400E4_7_INDEX_3 = 3;
    public static final int ATTRS_0101020D_10_INDEX_2 = 2;
    public static final int ATTRS_7F04016A_10_INDEX_7 = 7;
    public static final int ATTRS_01010095_16_INDEX_1 = 1;
    public static final int ATTRS_0101000E_67_INDEX_37 = 37;
    public static final int ATTRS_010100D4_8_INDEX_3 = 3;
    public static final int ATTRS_0101011F_22_INDEX_18 = 18;
    public static final int ATTRS_7F0400E4_7_INDEX_4 = 4;
    /**
     * ATTRS_01010109_3 holds two low-valued ids followed by 2130969134 at slot 2.
     */
    public static final int ATTRS_01010109_3_INDEX_0 = 0;
    public static final int ATTRS_0101020D_10_INDEX_3 = 3;
    public static final int ATTRS_7F04016A_10_INDEX_8 = 8;
    public static final int ATTRS_01010095_16_INDEX_2 = 2;
    public static final int ATTRS_0101000E_67_INDEX_38 = 38;
    public static final int ATTRS_010100D4_8_INDEX_4 = 4;
    public static final int ATTRS_0101011F_22_INDEX_19 = 19;
    public static final int ATTRS_7F0400E4_7_INDEX_5 = 5;
    public static final int ATTRS_01010109_3_INDEX_1 = 1;
    public static final int ATTRS_0101020D_10_INDEX_4 = 4;
    public static final int ATTRS_7F04016A_10_INDEX_9 = 9;
    public static final int ATTRS_01010095_16_INDEX_3 = 3;
    public static final int ATTRS_0101000E_67_INDEX_39 = 39;
    public static final int ATTRS_010100D4_8_INDEX_5 = 5;
    public static final int ATTRS_0101011F_22_INDEX_20 = 20;
    public static final int ATTRS_7F0400E4_7_INDEX_6 = 6;
    public static final int ATTRS_01010109_3_INDEX_2 = 2;
    public static final int ATTRS_0101020D_10_INDEX_6 = 6;
    /**
     * ATTRS_01010155_5 puts its three low-valued ids at slots 0 to 2 and its two high-valued ids
     * at slots 3 and 4.
     */
    public static final int ATTRS_01010155_5_INDEX_0 = 0;
    public static final int ATTRS_01010095_16_INDEX_4 = 4;
    public static final int ATTRS_0101000E_67_INDEX_40 = 40;
    public static final int ATTRS_010100D4_8_INDEX_6 = 6;
    public static final int ATTRS_0101020D_10_INDEX_7 = 7;
    public static final int ATTRS_01010155_5_INDEX_1 = 1;
    public static final int ATTRS_01010095_16_INDEX_5 = 5;
    public static final int ATTRS_0101000E_67_INDEX_41 = 41;
    public static final int ATTRS_010100D4_8_INDEX_7 = 7;
    public static final int ATTRS_0101020D_10_INDEX_8 = 8;
    public static final int ATTRS_01010155_5_INDEX_2 = 2;
    public static final int ATTRS_01010095_16_INDEX_6 = 6;
    public static final int ATTRS_0101000E_67_INDEX_42 = 42;
    /**
     * ATTRS_7F04010B_2 has two entries, so its indices are 0 and 1.
     */
    public static final int ATTRS_7F04010B_2_INDEX_0 = 0;
    public static final int ATTRS_0101020D_10_INDEX_9 = 9;
    public static final int ATTRS_01010155_5_INDEX_3 = 3;
    public static final int ATTRS_01010095_16_INDEX_7 = 7;
    public static final int ATTRS_0101000E_67_INDEX_43 = 43;
    public static final int ATTRS_01010034_42_INDEX_0 = 0;
    public static final int ATTRS_7F04010B_2_INDEX_1 = 1;
    public static final int ATTRS_01010155_5_INDEX_4 = 4;
    public static final int ATTRS_0101011F_8_INDEX_0 = 0;
    public static final int ATTRS_01010095_16_INDEX_8 = 8;
    public static final int ATTRS_0101000E_67_INDEX_44 = 44;
    /**
     * ATTRS_7F040316_3 holds three consecutive ids, 2130969366 to 2130969368, so index n reads
     * 2130969366 + n.
     */
    public static final int ATTRS_7F040316_3_INDEX_0 = 0;
    public static final int ATTRS_01010034_42_INDEX_1 = 1;
    public static final int ATTRS_010101B7_10_INDEX_0 = 0;
    public static final int ATTRS_0101011F_8_INDEX_1 = 1;
    public static final int ATTRS_01010095_16_INDEX_9 = 9;
    public static final int ATTRS_0101000E_67_INDEX_45 = 45;
    public static final int ATTRS_7F040316_3_INDEX_1 = 1;
    public static final int ATTRS_01010034_42_INDEX_2 = 2;
    /**
     * ATTRS_7F04010C_3 holds 2130968844, 2130969432 and 2130969687 at slots 0, 1 and 2.
     */
    public static final int ATTRS_7F04010C_3_INDEX_0 = 0;
    public static final int ATTRS_010101B7_10_INDEX_1 = 1;
    public static final int ATTRS_7F040051_14_INDEX_0 = 0;
    public static final int ATTRS_0101011F_8_INDEX_2 = 2;
    public static final int ATTRS_01010095_16_INDEX_10 = 10;
    public static final int ATTRS_0101000E_67_INDEX_46 = 46;
    public static final int ATTRS_7F040316_3_INDEX_2 = 2;
    public static final int ATTRS_01010034_42_INDEX_3 = 3;
    public static final int ATTRS_7F04010C_3_INDEX_1 = 1;
    public static final int ATTRS_010101B7_10_INDEX_2 = 2;
    public static final int ATTRS_7F040051_14_INDEX_1 = 1;
    public static final int ATTRS_0101011F_8_INDEX_3 = 3;
    public static final int ATTRS_01010095_16_INDEX_12 = 12;
    public static final int ATTRS_0101000E_67_INDEX_47 = 47;
    public static final int ATTRS_01010034_42_INDEX_4 = 4;
    public static final int ATTRS_7F04010C_3_INDEX_2 = 2;
    public static final int ATTRS_010101B7_10_INDEX_3 = 3;
    public static final int ATTRS_7F040051_14_INDEX_2 = 2;
    public static final int ATTRS_0101011F_8_INDEX_4 = 4;
    public static final int ATTRS_01010095_16_INDEX_14 = 14;
    public static final int ATTRS_0101000E_67_INDEX_48 = 48;
    public static final int ATTRS_01010034_42_INDEX_5 = 5;
    public static final int ATTRS_010101B7_10_INDEX_4 = 4;
    public static final int ATTRS_7F040051_14_INDEX_3 = 3;
    public static final int ATTRS_0101011F_8_INDEX_5 = 5;
    public static final int ATTRS_0101000E_67_INDEX_49 = 49;

    /**
     * Each array's name gives its first id in hex and its length. Here 2130968648 is 0x7F040048,
     * and 29 ids follow in the braces. Ids fall in two bands: low values near 16.8 million, which
     * start 0x0101 in hex, and high values near 2.13 billion, which start 0x7F04. Both bands stay
     * under the int maximum of 2147483647. Where an array holds both bands, low ids come first.
     * ATTRS_7F040048_6 shares only its first two entries with this array.
     */
    public static final int[] ATTRS_7F040048_29 = {2130968648, 2130968655, 2130968656, 2130968920, 2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130968964, 2130968995, 2130968996, 2130969030, 2130969196, 2130969203, 2130969212, 2130969213, 2130969218, 2130969243, 2130969267, 2130969395, 2130969514, 2130969608, 2130969616, 2130969617, 2130969763, 2130969767, 2130969903, 2130969916};
    /**
     * One-entry array. Its id, 16842931, also opens ATTRS_010100B3_7, ATTRS_010100B3_4 and
     * ATTRS_010100B3_35.
     */
    public static final int[] ATTRS_010100B3_1 = {16842931};
    /**
     * One-entry array whose id, 16843071, is also the first of ATTRS_0101013F_13.
     */
    public static final int[] ATTRS_0101013F_1 = {16843071};
    /**
     * Zero-length array, so any index into it throws ArrayIndexOutOfBoundsException, and a loop
     * over its length runs zero times.
     */
    public static final int[] ATTRS_EMPTY = {};
    public static final int[] ATTRS_7F040048_6 = {2130968648, 2130968655, 2130968854, 2130969196, 2130969767, 2130969916};
    public static final int[] ATTRS_7F0401DD_2 = {2130969053, 2130969251};
    public static final int[] ATTRS_010100F2_8 = {16842994, 2130968724, 2130968725, 2130969384, 2130969385, 2130969510, 2130969702, 2130969717};
    /**
     * ATTRS_0101011C_6_COPY lists the same six ids in the same order, but it is a separate array
     * object. Comparing the two with == is false, while Arrays.equals returns true.
     */
    public static final int[] ATTRS_0101011C_6 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * The trailing hex part is the last id, 0x01010199 = 16843161. That value is also slot 0 of
     * ATTRS_01010199_4 and the sole entry of ATTRS_01010199_1.
     */
    public static final int[] ATTRS_010100D0_2_01010199 = {16842960, 16843161};
    public static final int[] ATTRS_01010199_4 = {16843161, 16843849, 16843850, 16843851};
    /**
     * The array that the ATTRS_010100D4_8_INDEX constants read from. Slot 3, 2130969030, is the id
     * that also sits at slot 6 of ATTRS_0101011F_8 and slot 1 of ATTRS_7F040051_14.
     */
    public static final int[] ATTRS_010100D4_8 = {16842964, 16843919, 16844096, 2130969030, 2130969054, 2130969374, 2130969375, 2130969753};
    public static final int[] ATTRS_7F040493_4 = {2130969747, 2130969748, 2130969750, 2130969751};
    public static final int[] ATTRS_7F040316_3 = {2130969366, 2130969367, 2130969368};
    public static final int[] ATTRS_01010119_4 = {16843033, 2130969738, 2130969901, 2130969902};
    public static final int[] ATTRS_01010142_4 = {16843074, 2130969895, 2130969896, 2130969897};
    public static final int[] ATTRS_01010034_7 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] ATTRS_01010034_22 = {16842804, 2130968641, 2130968642, 2130968643, 2130968644, 2130968645, 2130969011, 2130969012, 2130969013, 2130969014, 2130969016, 2130969017, 2130969018, 2130969019, 2130969034, 2130969087, 2130969122, 2130969131, 2130969295, 2130969377, 2130969809, 2130969866};
    /**
     * No index constant in this class names this array. A caller that reads it counts positions
     * from zero in the order listed here.
     */
    public static final int[] ATTRS_01010057_127 = {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968615, 2130968618, 2130968619, 2130968620, 2130968621, 2130968640, 2130968687, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968727, 2130968728, 2130968802, 2130968812, 2130968868, 2130968869, 2130968870, 2130968872, 2130968873, 2130968874, 2130968875, 2130968892, 2130968894, 2130968905, 2130968935, 2130968992, 2130968993, 2130968994, 2130968998, 2130969003, 2130969023, 2130969024, 2130969027, 2130969028, 2130969029, 2130969212, 2130969231, 2130969380, 2130969381, 2130969382, 2130969383, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969393, 2130969394, 2130969553, 2130969554, 2130969555, 2130969607, 2130969609, 2130969624, 2130969626, 2130969627, 2130969628, 2130969678, 2130969680, 2130969681, 2130969682, 2130969729, 2130969730, 2130969775, 2130969832, 2130969834, 2130969835, 2130969836, 2130969838, 2130969839, 2130969840, 2130969841, 2130969852, 2130969854, 2130969918, 2130969919, 2130969921, 2130969922, 2130969993, 2130970007, 2130970008, 2130970009, 2130970010, 2130970011, 2130970012, 2130970013, 2130970014, 2130970015, 2130970016};
    public static final int[] ATTRS_7F040049_12 = {2130968649, 2130968659, 2130968660, 2130968662, 2130968663, 2130968664, 2130969215, 2130969216, 2130969444, 2130969520, 2130969991, 2130969992};
    public static final int[] ATTRS_01010139_9 = {16843065, 2130969201, 2130969244, 2130969471, 2130969695, 2130969697, 2130969932, 2130969935, 2130969937};
    /**
     * The _14 index constants do not apply to this array. Its slot 2 is 2130969074, whereas
     * ATTRS_7F040051_14_INDEX_2 is meant to reach 2130969257 in the 14-entry array.
     */
    public static final int[] ATTRS_7F040051_12 = {2130968657, 2130969030, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969204, 2130969513, 2130969546, 2130969548, 2130969549};
    public static final int[] ATTRS_01010140_2 = {16843072, 2130969261};
    public static final int[] ATTRS_0101011F_22 = {16843039, 16843040, 16843840, 2130968657, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968680, 2130968681, 2130968682, 2130969137, 2130969401, 2130969402, 2130969403, 2130969546, 2130969548, 2130969549, 2130969552, 2130969689, 2130969692};
    public static final int[] ATTRS_7F04002E_1 = {2130968622};
    public static final int[] ATTRS_0101013F_13 = {16843071, 16843072, 2130968732, 2130968733, 2130968734, 2130968737, 2130968738, 2130968740, 2130968926, 2130968927, 2130968929, 2130968930, 2130968932};
    /**
     * Read through the ATTRS_01010034_42_INDEX constants. Its seven low-valued ids take slots 0 to
     * 6, and the high-valued ids begin at slot 7 with 2130968805.
     */
    public static final int[] ATTRS_01010034_42 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968805, 2130968806, 2130968810, 2130968811, 2130968813, 2130968814, 2130968815, 2130968817, 2130968818, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968828, 2130968829, 2130968830, 2130968832, 2130968847, 2130968848, 2130968849, 2130968850, 2130968851, 2130968852, 2130968853, 2130969044, 2130969202, 2130969219, 2130969223, 2130969648, 2130969689, 2130969692, 2130969699, 2130969856, 2130969872};
    public static final int[] ATTRS_7F0400E4_7 = {2130968804, 2130968824, 2130968825, 2130968826, 2130969685, 2130969718, 2130969719};
    public static final int[] ATTRS_7F04029D_3 = {2130969245, 2130969247, 2130969248};
    public static final int[] ATTRS_7F04010B_2 = {2130968843, 2130968846};
    public static final int[] ATTRS_7F04010C_3 = {2130968844, 2130969432, 2130969687};
    public static final int[] ATTRS_7F04011B_23 = {2130968859, 2130968860, 2130968861, 2130968933, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969072, 2130969133, 2130969447, 2130969663, 2130969665, 2130969754, 2130969903, 2130969905, 2130969906, 2130969913, 2130969917};
    public static final int[] ATTRS_7F0402D8_2 = {2130969304, 2130969305};
    public static final int[] ATTRS_010101A5_5 = {16843173, 16843551, 16844359, 2130968623, 2130969291};
    public static final int[] ATTRS_01010107_4 = {16843015, 2130968722, 2130968729, 2130968730};
    /**
     * ATTRS_010100C4_124, _115, _122, _76, _12 and _1 all start with 16842948 but split at slot 1.
     * There the 124- and 122-entry arrays hold 16842960, the 115-entry array holds 16842965, and
     * the 76-entry array holds 16842996.
     */
    public static final int[] ATTRS_010100C4_124 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968626, 2130968627, 2130968668, 2130968669, 2130968670, 2130968798, 2130968915, 2130968916, 2130969010, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969190, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969364, 2130969370, 2130969504, 2130969505, 2130969561, 2130969574, 2130969605, 2130969618, 2130969619, 2130969620, 2130969940, 2130969942, 2130969944, 2130969998};
    public static final int[] ATTRS_010100C4_115 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968668, 2130968669, 2130968670, 2130968798, 2130968836, 2130968837, 2130968838, 2130968839, 2130968840, 2130968912, 2130968915, 2130968916, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969190, 2130969298, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969364, 2130969365, 2130969370};
    public static final int[] ATTRS_7F040156_2 = {2130968918, 2130969578};
    public static final int[] ATTRS_010100C4_122 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968626, 2130968627, 2130968668, 2130968669, 2130968670, 2130968798, 2130968911, 2130968915, 2130968916, 2130968987, 2130969010, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969190, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969348, 2130969349, 2130969350, 2130969351, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969364, 2130969370, 2130969504, 2130969505, 2130969561, 2130969574, 2130969605, 2130969620, 2130969942, 2130969944};
    public static final int[] ATTRS_7F0402CA_2 = {2130969290, 2130969752};
    public static final int[] ATTRS_010100B3_7 = {16842931, 2130969301, 2130969302, 2130969303, 2130969352, 2130969362, 2130969363};
    public static final int[] ATTRS_7F04003E_11 = {2130968638, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968965, 2130968966, 2130968967, 2130969469};
    public static final int[] ATTRS_7F04003B_8 = {2130968635, 2130968637, 2130968665, 2130968867, 2130969015, 2130969136, 2130969728, 2130969879};
    public static final int[] ATTRS_7F0401C6_1 = {2130969030};
    public static final int[] ATTRS_7F04011A_6 = {2130968858, 2130969030, 2130969064, 2130969202, 2130969699, 2130969712};
    public static final int[] ATTRS_7F040060_2 = {2130968672, 2130968673};
    /**
     * Slot 4 of this 17-entry array is 2130969030, the value ATTRS_0101000E_17_INDEX_4 reaches.
     */
    public static final int[] ATTRS_0101000E_17 = {16842766, 2130968657, 2130968658, 2130968686, 2130969030, 2130969044, 2130969079, 2130969080, 2130969202, 2130969217, 2130969446, 2130969615, 2130969648, 2130969689, 2130969692, 2130969699, 2130969984};
    public static final int[] ATTRS_7F040060_1 = {2130968672};
    public static final int[] ATTRS_7F0402BE_2 = {2130969278, 2130969378};
    public static final int[] ATTRS_7F040223_7 = {2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129};
    public static final int[] ATTRS_01010532_10 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969121, 2130969130, 2130969131, 2130969132, 2130969981};
    public static final int[] ATTRS_01010109_3 = {16843017, 16843264, 2130969134};
    /**
     * ATTRS_01010003_3 and ATTRS_01010003_2 share their first and last ids. Slot 1 is 16842960
     * here but 16842961 in the two-entry array.
     */
    public static final int[] ATTRS_01010003_3 = {16842755, 16842960, 16842961};
    public static final int[] ATTRS_01010003_2 = {16842755, 16842961};
    public static final int[] ATTRS_0101019D_12 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] ATTRS_010101A5_2 = {16843173, 16844052};
    public static final int[] ATTRS_7F040031_14 = {2130968625, 2130968683, 2130968704, 2130968934, 2130968955, 2130969238, 2130969239, 2130969240, 2130969241, 2130969541, 2130969650, 2130969651, 2130969660, 2130970000};
    /**
     * These seven ids equal slots 13 to 19 of ATTRS_0101011F_22. An id found at slot k here sits
     * at slot k + 13 there.
     */
    public static final int[] ATTRS_7F040339_7 = {2130969401, 2130969402, 2130969403, 2130969546, 2130969548, 2130969549, 2130969552};
    public static final int[] ATTRS_0101031F_19 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968957, 2130969135, 2130969504, 2130969506, 2130969940, 2130969942, 2130969944};
    /**
     * ATTRS_0101031F_21_7F040596 and ATTRS_0101031F_21_7F040595 agree on slots 0 to 15 and differ
     * in the last five. For instance, 2130970002 is at slot 16 here but slot 17 in the other, and
     * the trailing hex part of each name is its final id.
     */
    public static final int[] ATTRS_0101031F_21_7F040596 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968957, 2130969135, 2130969504, 2130969506, 2130969942, 2130969944, 2130970002, 2130970003, 2130970004, 2130970005, 2130970006};
    public static final int[] ATTRS_7F04017D_12 = {2130968957, 2130969010, 2130969135, 2130969288, 2130969506, 2130969561, 2130969564, 2130969565, 2130969566, 2130969567, 2130969720, 2130969942};
    public static final int[] ATTRS_0101031F_21_7F040595 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968957, 2130969135, 2130969504, 2130969506, 2130969942, 2130969944, 2130970001, 2130970002, 2130970003, 2130970004, 2130970005};
    public static final int[] ATTRS_7F04022F_13 = {2130969135, 2130969506, 2130969507, 2130969508, 2130969524, 2130969526, 2130969527, 2130969946, 2130969947, 2130969948, 2130969995, 2130969996, 2130969997};
    public static final int[] ATTRS_010100C4_76 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968668, 2130968669, 2130968670, 2130968798, 2130968915, 2130968916, 2130969190, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969364, 2130969370, 2130969445, 2130969449, 2130969470, 2130969474};
    public static final int[] ATTRS_010100AF_9 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968996, 2130969001, 2130969450, 2130969698};
    public static final int[] ATTRS_010100B3_4 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] ATTRS_7F04029A_2 = {2130969242, 2130969246};
    public static final int[] ATTRS_010102AC_2 = {16843436, 16843437};
    public static final int[] ATTRS_7F04004A_4 = {2130968650, 2130968651, 2130968652, 2130968653};
    public static final int[] ATTRS_7F04033C_6 = {2130969404, 2130969405, 2130969406, 2130969407, 2130969408, 2130969409};
    public static final int[] ATTRS_01010220_3 = {16843296, 2130969715, 2130969716};
    /**
     * The target of the ATTRS_010100D4_21_INDEX constants. Its slots 1 to 4 match the first four
     * entries of ATTRS_010101B7_10.
     */
    public static final int[] ATTRS_010100D4_21 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968657, 2130968658, 2130968943, 2130969030, 2130969218, 2130969220, 2130969221, 2130969222, 2130969224, 2130969225, 2130969648, 2130969689, 2130969692, 2130969755, 2130969756};
    public static final int[] ATTRS_7F0400E3_3 = {2130968803, 2130969685, 2130969719};
    public static final int[] ATTRS_0101020D_10 = {16843277, 2130968970, 2130968971, 2130968972, 2130968973, 2130969519, 2130969625, 2130970021, 2130970022, 2130970023};
    /**
     * The array that ATTRS_010101B7_10_INDEX_0 to _INDEX_9 address. Slot 9 is 2130969284, which is
     * slot 11 of ATTRS_7F040051_14.
     */
    public static final int[] ATTRS_010101B7_10 = {16843191, 16843192, 16843193, 16843194, 2130969259, 2130969271, 2130969272, 2130969279, 2130969280, 2130969284};
    public static final int[] ATTRS_010101E5_13 = {16843237, 2130968736, 2130968805, 2130968807, 2130968808, 2130968809, 2130968810, 2130969648, 2130969689, 2130969692, 2130969749, 2130969755, 2130969756};
    public static final int[] ATTRS_7F040099_3 = {2130968729, 2130968797, 2130969986};
    public static final int[] ATTRS_7F0401A5_5 = {2130968997, 2130968999, 2130969000, 2130969002, 2130969296};
    public static final int[] ATTRS_7F040099_2 = {2130968729, 2130969986};
    /**
     * This pair of ids also appears next to each other in several larger arrays, for example at
     * slots 57 and 58 of ATTRS_0101000E_67 and slots 20 and 21 of ATTRS_0101011F_22.
     */
    public static final int[] ATTRS_7F040459_2 = {2130969689, 2130969692};
    public static final int[] ATTRS_010104B6_3 = {16843958, 16844159, 2130969377};
    public static final int[] ATTRS_01010034_3_7F040321 = {16842804, 16844159, 2130969377};
    public static final int[] ATTRS_7F04010D_2 = {2130968845, 2130969289};
    /**
     * Target of the ATTRS_7F040334_5_INDEX constants 0 to 4. Slot 2, 2130969513, also appears in
     * ATTRS_7F040051_12.
     */
    public static final int[] ATTRS_7F040334_5 = {2130969396, 2130969398, 2130969513, 2130969764, 2130969904};
    public static final int[] ATTRS_0101000E_6 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] ATTRS_01010002_23 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968624, 2130968919, 2130969224, 2130969225, 2130969523, 2130969696, 2130969924};
    public static final int[] ATTRS_010100AE_9 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969614, 2130969757};
    public static final int[] ATTRS_7F040383_6 = {2130969475, 2130969476, 2130969477, 2130969478, 2130969479, 2130969480};
    public static final int[] ATTRS_7F040032_10 = {2130968626, 2130968627, 2130969010, 2130969503, 2130969505, 2130969561, 2130969618, 2130969619, 2130969620, 2130969942};
    public static final int[] ATTRS_7F0403B5_2 = {2130969525, 2130969528};
    public static final int[] ATTRS_7F040037_6 = {2130968631, 2130968956, 2130969298, 2130969481, 2130969504, 2130969700};
    public static final int[] ATTRS_7F040190_2 = {2130968976, 2130969299};
    public static final int[] ATTRS_7F0404CE_3 = {2130969806, 2130969807, 2130969808};
    public static final int[] ATTRS_01010155_5 = {16843093, 16843097, 16843173, 2130969400, 2130969689};
    /**
     * Target of the ATTRS_7F040051_14_INDEX constants. Slot 13 is its last entry, 2130969467,
     * reached by index 13.
     */
    public static final int[] ATTRS_7F040051_14 = {2130968657, 2130969030, 2130969257, 2130969258, 2130969263, 2130969264, 2130969268, 2130969269, 2130969270, 2130969282, 2130969283, 2130969284, 2130969294, 2130969467};
    public static final int[] ATTRS_7F040269_5 = {2130969193, 2130969266, 2130969468, 2130969546, 2130969552};
    /**
     * ATTRS_010100B3_35 has the same first id as the 1-, 4- and 7-entry arrays with that prefix,
     * so only slot 0 can be shared between them.
     */
    public static final int[] ATTRS_010100B3_35 = {16842931, 16842964, 16842973, 16843039, 2130968689, 2130968999, 2130969000, 2130969021, 2130969030, 2130969193, 2130969258, 2130969260, 2130969262, 2130969263, 2130969264, 2130969265, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969281, 2130969284, 2130969285, 2130969467, 2130969689, 2130969692, 2130969758, 2130969759, 2130969760, 2130969761, 2130969925};
    public static final int[] ATTRS_7F04010A_2 = {2130968842, 2130969805};
    public static final int[] ATTRS_7F04003F_19 = {2130968639, 2130969007, 2130969008, 2130969009, 2130969376, 2130969441, 2130969448, 2130969509, 2130969517, 2130969530, 2130969649, 2130969733, 2130969734, 2130969735, 2130969736, 2130969737, 2130969927, 2130969928, 2130969929};
    public static final int[] ATTRS_01010176_3 = {16843126, 16843465, 2130969540};
    public static final int[] ATTRS_7F040492_1 = {2130969746};
    public static final int[] ATTRS_010100DC_5 = {16842972, 16843551, 2130969340, 2130969504, 2130969998};
    public static final int[] ATTRS_7F040358_1 = {2130969432};
    public static final int[] ATTRS_7F040380_2 = {2130969472, 2130969989};
    public static final int[] ATTRS_7F0403C9_2 = {2130969545, 2130969551};
    public static final int[] ATTRS_010100C4_12 = {16842948, 16842987, 16842993, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969300, 2130969646, 2130969727, 2130969739};
    public static final int[] ATTRS_7F0402A4_1 = {2130969252};
    public static final int[] ATTRS_7F040067_1 = {2130968679};
    public static final int[] ATTRS_010100DA_17 = {16842970, 16843039, 16843296, 16843364, 2130968847, 2130968910, 2130968977, 2130969138, 2130969226, 2130969297, 2130969621, 2130969622, 2130969671, 2130969672, 2130969762, 2130969771, 2130969999};
    /**
     * Read through the ATTRS_7F04016A_10_INDEX constants. Index 4 reads 2130968942 and index 5
     * reads 2130968944.
     */
    public static final int[] ATTRS_7F04016A_10 = {2130968938, 2130968939, 2130968940, 2130968941, 2130968942, 2130968944, 2130968945, 2130968946, 2130968947, 2130968948};
    public static final int[] ATTRS_7F04015E_11 = {2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130969689, 2130969692, 2130969755, 2130969756};
    public static final int[] ATTRS_0101000E_22 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969191, 2130969192, 2130969292, 2130969293, 2130969880, 2130969881, 2130969882, 2130969883, 2130969884, 2130969892, 2130969893, 2130969894, 2130969898, 2130969932, 2130969933, 2130969934, 2130969936};
    public static final int[] ATTRS_7F04047C_3 = {2130969724, 2130969725, 2130969726};
    /**
     * Target of the ATTRS_0101011F_8_INDEX constants 0 to 7. Only slot 0 holds a low-valued id.
     */
    public static final int[] ATTRS_0101011F_8 = {16843039, 2130968612, 2130968628, 2130968654, 2130968657, 2130968658, 2130969030, 2130969442};
    public static final int[] ATTRS_010100B2_5 = {16842930, 16843126, 16843131, 16843362, 2130969608};
    public static final int[] ATTRS_010100D0_2_7F040155 = {16842960, 2130968917};
    public static final int[] ATTRS_0101011C_6_COPY = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] ATTRS_01010199_1 = {16843161};
    public static final int[] ATTRS_7F040197_1 = {2130968983};
    public static final int[] ATTRS_01010124_14 = {16843044, 16843045, 16843074, 2130969701, 2130969732, 2130969773, 2130969774, 2130969776, 2130969885, 2130969886, 2130969887, 2130969931, 2130969938, 2130969939};
    public static final int[] ATTRS_7F040582_1 = {2130969986};
    public static final int[] ATTRS_01010002_3 = {16842754, 16842994, 16843087};
    /**
     * All 26 ids here are high-valued. The run of consecutive values ends at slot 21, so later
     * slots such as 22, holding 2130969800, cannot be computed by adding the index to the first
     * id.
     */
    public static final int[] ATTRS_7F0404B1_26 = {2130969777, 2130969778, 2130969779, 2130969780, 2130969781, 2130969782, 2130969783, 2130969784, 2130969785, 2130969786, 2130969787, 2130969788, 2130969789, 2130969790, 2130969791, 2130969792, 2130969793, 2130969794, 2130969795, 2130969796, 2130969797, 2130969798, 2130969800, 2130969802, 2130969803, 2130969804};
    /**
     * Target of the ATTRS_01010095_16_INDEX constants. Twelve low-valued ids fill slots 0 to 11
     * before 2130969122 at slot 12.
     */
    public static final int[] ATTRS_01010095_16 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969122, 2130969131, 2130969809, 2130969866};
    /**
     * Single-entry array read by ATTRS_7F040505_1_INDEX_0, whose value 2130969861 matches the
     * 0x7F040505 in its name.
     */
    public static final int[] ATTRS_7F040505_1 = {2130969861};
    /**
     * Target of the ATTRS_0101000E_67_INDEX constants, with 67 entries at slots 0 to 66. Slots 0
     * to 6 hold low-valued ids, and slot 7 starts the high band at 2130968693.
     */
    public static final int[] ATTRS_0101000E_67 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969051, 2130969052, 2130969055, 2130969197, 2130969198, 2130969199, 2130969200, 2130969208, 2130969209, 2130969210, 2130969211, 2130969556, 2130969557, 2130969558, 2130969559, 2130969560, 2130969575, 2130969576, 2130969577, 2130969611, 2130969612, 2130969613, 2130969689, 2130969692, 2130969741, 2130969742, 2130969743, 2130969744, 2130969745, 2130969768, 2130969769, 2130969770};
    /**
     * Read through the ATTRS_01010034_3_7F0401D3_INDEX constants. Slots 1 and 2 hold two adjacent
     * ids, 2130969042 and 2130969043.
     */
    public static final int[] ATTRS_01010034_3_7F0401D3 = {16842804, 2130969042, 2130969043};
    /**
     * ATTRS_010100AF_30 shares only its first id, 16842927, with ATTRS_010100AF_9. Slot 1 is
     * 16843072 here but 16842948 there.
     */
    public static final int[] ATTRS_010100AF_30 = {16842927, 16843072, 2130968723, 2130968856, 2130968857, 2130968920, 2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130969395, 2130969397, 2130969443, 2130969467, 2130969511, 2130969512, 2130969608, 2130969763, 2130969765, 2130969766, 2130969903, 2130969907, 2130969908, 2130969909, 2130969910, 2130969911, 2130969912, 2130969914, 2130969915};
    public static final int[] ATTRS_01010034_8 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968657};
    public static final int[] ATTRS_01010320_12 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969940};
    /**
     * ATTRS_010100D0_11 and ATTRS_010100D0_3 both open with 16842960, as do the two
     * ATTRS_010100D0_2 arrays whose trailing hex part tells them apart.
     */
    public static final int[] ATTRS_010100D0_11 = {16842960, 2130968646, 2130968913, 2130968914, 2130969025, 2130969299, 2130969501, 2130969561, 2130969740, 2130969941, 2130969943};
    public static final int[] ATTRS_7F040155_5 = {2130968917, 2130969634, 2130969635, 2130969636, 2130969637};
    public static final int[] ATTRS_01010000_5 = {16842752, 16842970, 2130969547, 2130969550, 2130969877};
    public static final int[] ATTRS_010100D4_3 = {16842964, 2130968657, 2130968658};
    /**
     * One-entry array holding 16842948, the shared first id of the other ATTRS_010100C4 arrays.
     */
    public static final int[] ATTRS_010100C4_1 = {16842948};
    public static final int[] ATTRS_010100D0_3 = {16842960, 16842994, 16842995};
}
