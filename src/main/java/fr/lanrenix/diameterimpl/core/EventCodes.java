/*
 * Declares seventeen int constants, VALUE_0 through VALUE_16, each equal to the number in its
 * name, so together they cover the whole range 0 to 16 with no gaps or duplicates.
 */
package fr.lanrenix.diameterimpl.core;

public class EventCodes {
    public static final int VALUE_0 = 0;

    public static final int VALUE_1 = 1;

    public static final int VALUE_2 = 2;

    public static final int VALUE_3 = 3;

    public static final int VALUE_4 = 4;

    public static final int VALUE_5 = 5;

    public static final int VALUE_6 = 6;

    public static final int VALUE_7 = 7;

    public static final int VALUE_8 = 8;

    public static final int VALUE_9 = 9;

    public static final int VALUE_10 = 10;

    public static final int VALUE_11 = 11;

    public static final int VALUE_12 = 12;

    public static final int VALUE_13 = 13;

    public static final int VALUE_14 = 14;

    public static final int VALUE_15 = 15;

    /**
     * Last and highest constant; a value above 16 has no name here.
     */
    public static final int VALUE_16 = 16;
}
