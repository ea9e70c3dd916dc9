/*
 * Static helpers over one shared Random: floats in [0, max) or in a given range, and ints in [0,
 * max).
 */
package com.lormevio.accounting.util;

import java.util.Random;

/**
 * 随机数工具类
 */

public class RandomUtil {

    private static final Random random = new Random();

    /**
     * 在范围[min, max)生成一个随机浮点数
     */
    public static float randomFloatInRange(float min, float max) {
        //先防止min和max的值乱传
        float realMin = Math.min(min, max);
        // Reversed bounds are swapped: (5, 2) gives the range [2, 5).
        float interval = Math.max(min, max) - realMin;
        return realMin + randomFloat(interval);
    }

    /**
     * 生成一个[0, max)的浮点数
     */
    public static float randomFloat(float max) {
        return random.nextFloat() * max;
    }

    /**
     * 生成一个随机整数[0, max)
     */
    public static int randomInt(int max) {
        // nextInt throws IllegalArgumentException when max is zero or negative.
        return random.nextInt(max);
    }
}
