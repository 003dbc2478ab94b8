/*
 * Holds global numeric factors, limits and time spans as public static fields; none is final, so
 * any code can reassign them at run time.
 */
package com.pelmenia.lt.config;

public class ConfigConstants {
    public static double factorH = 3.35;
    public static double factorI = 3.5;
    public static double factorJ = 2.1;
    public static double factorK = 3.26;
    public static double factorL = 3.22;
    public static double factorM = 2.68;
    public static double factorN = 2.75;
    public static double factorO = 1.3;
    public static double factorP = 2.4;
    public static double factorQ = 2.1;
    public static int limitR = 90;
    public static int limitS = 80;
    public static int limitT = 70;
    public static int limitU = 90;
    public static int limitV = 10;
    public static int limitW = 200;

    public static long millisPerDay = 86400000L;
    /**
     * Computed once when the class initialises, so a later change to millisPerDay does not update
     * it; 86400000 × 365 = 31536000000 fits in a long.
     */
    public static long millisPerYear = millisPerDay * 365L;
}
