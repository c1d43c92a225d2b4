/*
 * Picks ARGB colors from fixed palettes, either from a key's hash code or at random. Four shared
 * generators are built when the class loads, and getListColor maps a list-type number to one of
 * them. getColor gives the same key the same palette entry on every call, while a null key falls
 * back to getRandomColor, which draws from the instance's own time-seeded Random. The DEFAULT,
 * INBOX and SECRECT palettes hold identical color lists; MUTE has its own shorter list.
 */
package com.mivavan.smsplus.style;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ColorGenerator {

    public static int STRANGER_COLOR = 0xFF795548;

    private static ColorGenerator DEFAULT = create(Arrays.asList(
            0xff84ae42, 0xff52a629, 0xff639618,
            0xff10864a, 0xff21aa63, 0xff63b294,
            0xff1896a5, 0xff73b2bd, 0xff42b6e7,
            0xff189ace, 0xff1892e7, 0xff1086ce,
            0xff0f7cdc, 0xff8465c6, 0xff734db5,
            0xff6369c6, 0xffa569c6, 0xff943cc6,
            0xffa545bd, 0xffff494a, 0xffa59294,
            0xffa57d84, 0xffbd5d7b, 0xffe72463,
            0xffbd1810, 0xffc64118, 0xffe76921,
            0xfff78a21, 0xff94c729, 0xffc6b652,
            0xffc69a39, 0xffc67518));

    private static ColorGenerator INBOX = create(Arrays.asList(
            0xff84ae42, 0xff52a629, 0xff639618,
            0xff10864a, 0xff21aa63, 0xff63b294,
            0xff1896a5, 0xff73b2bd, 0xff42b6e7,
            0xff189ace, 0xff1892e7, 0xff1086ce,
            0xff0f7cdc, 0xff8465c6, 0xff734db5,
            0xff6369c6, 0xffa569c6, 0xff943cc6,
            0xffa545bd, 0xffff494a, 0xffa59294,
            0xffa57d84, 0xffbd5d7b, 0xffe72463,
            0xffbd1810, 0xffc64118, 0xffe76921,
            0xfff78a21, 0xff94c729, 0xffc6b652,
            0xffc69a39, 0xffc67518));

    private static ColorGenerator SECRECT = create(Arrays.asList(
            0xff84ae42, 0xff52a629, 0xff639618,
            0xff10864a, 0xff21aa63, 0xff63b294,
            0xff1896a5, 0xff73b2bd, 0xff42b6e7,
            0xff189ace, 0xff1892e7, 0xff1086ce,
            0xff0f7cdc, 0xff8465c6, 0xff734db5,
            0xff6369c6, 0xffa569c6, 0xff943cc6,
            0xffa545bd, 0xffff494a, 0xffa59294,
            0xffa57d84, 0xffbd5d7b, 0xffe72463,
            0xffbd1810, 0xffc64118, 0xffe76921,
            0xfff78a21, 0xff94c729, 0xffc6b652,
            0xffc69a39, 0xffc67518));

    private static ColorGenerator MUTE = create(Arrays.asList(
            0xffc67518, 0xffe76921, 0xffc64118,
            0xffbd1810, 0xff393439, 0xff424142,
            0xffff494a, 0xffbd5d7b, 0xffbdbdbd));

    /**
     * Raw list read as Integer by casting at each pick; an empty list would make nextInt throw
     * IllegalArgumentException and the modulo in getColor throw ArithmeticException.
     */
    private final List mColors;
    private final Random mRandom;

    private ColorGenerator(List colors) {
        mColors = colors;
        // Seeded from the clock, so random picks differ from run to run.
        mRandom = new Random(System.currentTimeMillis());
    }

    public static ColorGenerator create(List colorList) {
        return new ColorGenerator(colorList);
    }

    /**
     * Type 0 gives INBOX, 3 gives SECRECT and 2 gives MUTE; any other number, 1 included, gets
     * DEFAULT.
     */
    public static ColorGenerator getListColor(int listType) {
        if (listType == 0) {
            return INBOX;
        } else if (listType == 3) {
            return SECRECT;
        } else if (listType == 2) {
            return MUTE;
        }
        return DEFAULT;
    }

    public int getRandomColor() {
        return (Integer) getColors().get(mRandom.nextInt(getColors().size()));
    }

    public int getColor(Object key) {
        // The index is the absolute hash modulo the palette size, so a key hashing to 100 in the
        // 32-entry default palette picks index 100 % 32 = 4, the fifth color.
        return key == null ? getRandomColor() : (Integer) getColors().get(Math.abs(key.hashCode()) % getColors().size());
    }

    /**
     * Returns the backing list itself, so the palette that later picks use is this same list.
     */
    public List getColors() {
        return mColors;
    }
}
