package com.alvotor.app;

import java.util.Random;

public class RandomUtil {

    private static final Random RANDOM = new Random();

    /**
     * A random number from min to max, both included.
     */
    public static int randInt(int min, int max) {
        // The bound max - min + 1 must be positive. For example, randInt(2, 4) draws 0..2 and adds
        // 2, giving 2..4. If min > max, or the span overflows int, nextInt throws.
        return RANDOM.nextInt(max - min + 1) + min;
    }
}
