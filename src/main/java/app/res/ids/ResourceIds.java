/*
 * Holds two kinds of fixed data as static fields: int constants whose values run from 0 to 62, and
 * int arrays of much larger id values. No code here ties an index constant to an array; a caller
 * that reads an index as a position into an array must keep it below that array's length. Every
 * array lists its values in strictly ascending order with no repeats. The values fall into two
 * bands, one from 16842752 to 16844165 and one from 2130968577 to 2130969652, so in any array that
 * holds both, the lower band comes first. There are no methods and no instance state, so all
 * access is a static read.
 */
package app.res.ids;

/**
 * Declared final, so no subclass can add fields that hide these names. No constructor is written,
 * so Java supplies a public no-argument one, but an instance carries no fields of its own; read
 * everything through the class name, for example ResourceIds.attrListA.
 */
public final class ResourceIds {
   /**
    * Each int below is a constant variable, a static final primitive set from a literal. Java
    * copies such values into every class that reads them when that class is compiled, so a changed
    * number here reaches other classes only after they are recompiled. Reading one also does not
    * run this class's static initializer. Used as a position, 23 needs an array of at least 24
    * entries.
    */
   public static final int styleIndexA0 = 23;
   public static final int styleIndexA3 = 8;
   public static final int styleIndexA4 = 3;
   public static final int styleIndexA5 = 24;
   public static final int styleIndexA6 = 33;
   public static final int styleIndexB0 = 24;
   /**
    * Zero is held by many constants, among them styleIndexB1, styleIndexD, styleIndexD5,
    * styleIndexE3 and styleIndexH3, so a value alone does not tell which name produced it.
    */
   public static final int styleIndexB1 = 0;
   public static final int styleIndexB3 = 9;
   public static final int styleIndexB4 = 4;
   public static final int styleIndexB5 = 25;
   public static final int styleIndexB6 = 34;
   public static final int styleIndexC0 = 25;
   public static final int styleIndexC1 = 1;
   public static final int styleIndexC4 = 5;
   public static final int styleIndexC6 = 35;
   /**
    * styleIndexD and styleIndexB1 are both 0, so one switch cannot use both as case labels; Java
    * rejects duplicate case constants, and such a switch can name only one constant per number.
    */
   public static final int styleIndexD = 0;
   public static final int styleIndexD0 = 26;
   public static final int styleIndexD4 = 6;
   public static final int styleIndexD5 = 0;
   public static final int styleIndexD6 = 36;
   public static final int styleIndexE = 1;
   public static final int styleIndexE0 = 27;
   public static final int styleIndexE3 = 0;
   public static final int styleIndexE4 = 7;
   public static final int styleIndexE5 = 1;
   public static final int styleIndexE6 = 37;
   public static final int styleIndexF = 2;
   public static final int styleIndexF0 = 28;
   public static final int styleIndexF3 = 1;
   public static final int styleIndexF4 = 8;
   public static final int styleIndexF5 = 2;
   public static final int styleIndexF6 = 38;
   public static final int styleIndexG = 3;
   public static final int styleIndexG0 = 29;
   public static final int styleIndexG4 = 9;
   public static final int styleIndexG5 = 3;
   public static final int styleIndexG6 = 39;
   /**
    * styleIndexH = 4 equals styleIndexB4 = 4, another case where two names share one value.
    */
   public static final int styleIndexH = 4;
   public static final int styleIndexH0 = 30;
   public static final int styleIndexH3 = 0;
   public static final int styleIndexH5 = 4;
   public static final int styleIndexH6 = 40;
   public static final int styleIndexI = 5;
   public static final int styleIndexI0 = 31;
   public static final int styleIndexI3 = 1;
   public static final int styleIndexI5 = 5;
   public static final int styleIndexI6 = 41;
   public static final int styleIndexJ = 6;
   public static final int styleIndexJ0 = 32;
   public static final int styleIndexJ2 = 0;
   public static final int styleIndexJ5 = 6;
   public static final int styleIndexJ6 = 42;
   public static final int styleIndexK0 = 33;
   public static final int styleIndexK3 = 0;
   public static final int styleIndexK5 = 7;
   public static final int styleIndexK6 = 43;
   public static final int styleIndexL0 = 34;
   public static final int styleIndexL2 = 0;
   public static final int styleIndexL3 = 1;
   public static final int styleIndexL4 = 0;
   public static final int styleIndexL5 = 8;
   public static final int styleIndexL6 = 44;
   public static final int styleIndexM0 = 35;
   public static final int styleIndexM2 = 1;
   public static final int styleIndexM4 = 1;
   public static final int styleIndexM5 = 9;
   public static final int styleIndexM6 = 45;
   public static final int styleIndexN0 = 36;
   public static final int styleIndexN2 = 2;
   public static final int styleIndexN3 = 0;
   public static final int styleIndexN4 = 2;
   public static final int styleIndexN5 = 10;
   public static final int styleIndexN6 = 46;
   public static final int styleIndexO = 0;
   public static final int styleIndexO0 = 37;
   public static final int styleIndexO2 = 3;
   public static final int styleIndexO3 = 1;
   public static final int styleIndexO4 = 3;
   public static final int styleIndexO5 = 12;
   public static final int styleIndexO6 = 47;
   public static final int styleIndexP = 1;
   /**
    * The names with an upper-case letter and 0 climb by one from A0 = 23 to O0 = 37 but then jump
    * to P0 = 39, so never compute an index from a neighbouring name's value; read each constant
    * directly.
    */
   public static final int styleIndexP0 = 39;
   public static final int styleIndexP1 = 0;
   public static final int styleIndexP2 = 4;
   public static final int styleIndexP3 = 2;
   public static final int styleIndexP4 = 4;
   public static final int styleIndexP5 = 14;
   public static final int styleIndexP6 = 48;
   public static final int styleIndexQ = 2;
   public static final int styleIndexQ0 = 40;
   public static final int styleIndexQ1 = 1;
   public static final int styleIndexQ2 = 5;
   public static final int styleIndexQ4 = 5;
   public static final int styleIndexQ6 = 49;
   public static final int styleIndexR = 3;
   public static final int styleIndexR0 = 41;
   public static final int styleIndexR2 = 6;
   public static final int styleIndexR3 = 0;
   public static final int styleIndexR4 = 6;
   public static final int styleIndexR5 = 0;
   public static final int styleIndexR6 = 50;
   public static final int styleIndexS = 4;
   public static final int styleIndexS1 = 0;
   public static final int styleIndexS2 = 7;
   public static final int styleIndexS3 = 1;
   public static final int styleIndexS4 = 7;
   public static final int styleIndexS6 = 51;
   public static final int styleIndexT = 5;
   public static final int styleIndexT0 = 0;
   public static final int styleIndexT1 = 1;
   public static final int styleIndexT2 = 8;
   public static final int styleIndexT3 = 2;
   public static final int styleIndexT5 = 0;
   public static final int styleIndexT6 = 52;
   public static final int styleIndexU = 6;
   public static final int styleIndexU0 = 1;
   public static final int styleIndexU1 = 2;
   public static final int styleIndexU2 = 9;
   public static final int styleIndexU5 = 1;
   /**
    * styleIndexU6 = 55 follows styleIndexT6 = 52 with a gap of three, so nearby names need not
    * hold nearby numbers here either.
    */
   public static final int styleIndexU6 = 55;
   public static final int styleIndexV = 7;
   public static final int styleIndexV0 = 2;
   public static final int styleIndexV1 = 3;
   public static final int styleIndexV2 = 10;
   public static final int styleIndexV5 = 2;
   public static final int styleIndexV6 = 56;
   public static final int styleIndexW = 8;
   public static final int styleIndexW0 = 3;
   public static final int styleIndexW1 = 4;
   public static final int styleIndexW2 = 11;
   public static final int styleIndexW3 = 0;
   public static final int styleIndexW5 = 3;
   public static final int styleIndexW6 = 57;
   public static final int styleIndexX = 9;
   public static final int styleIndexX0 = 4;
   public static final int styleIndexX1 = 5;
   public static final int styleIndexX2 = 12;
   public static final int styleIndexX5 = 4;
   public static final int styleIndexX6 = 58;
   public static final int styleIndexY = 10;
   public static final int styleIndexY0 = 5;
   public static final int styleIndexY1 = 6;
   public static final int styleIndexY2 = 13;
   public static final int styleIndexY5 = 5;
   public static final int styleIndexY6 = 59;
   public static final int styleIndexZ = 11;
   public static final int styleIndexZ0 = 6;
   public static final int styleIndexZ1 = 7;
   public static final int styleIndexZ2 = 14;
   public static final int styleIndexZ5 = 6;
   public static final int styleIndexZ6 = 60;
   public static final int styleIndexa2 = 8;
   public static final int styleIndexa3 = 15;
   public static final int styleIndexa6 = 7;
   public static final int styleIndexa7 = 61;
   public static final int styleIndexb2 = 9;
   public static final int styleIndexb3 = 16;
   public static final int styleIndexb6 = 8;
   /**
    * At 62 this is the largest index value in the class. Read as a position, it needs an array of
    * at least 63 entries. attrListS5 has exactly 63 (positions 0 to 62), while attrListA has 21
    * and would throw ArrayIndexOutOfBoundsException at position 62.
    */
   public static final int styleIndexb7 = 62;
   public static final int styleIndexc1 = 0;
   public static final int styleIndexc2 = 10;
   public static final int styleIndexc3 = 19;
   public static final int styleIndexc5 = 0;
   public static final int styleIndexc6 = 9;
   public static final int styleIndexd0 = 0;
   public static final int styleIndexd1 = 1;
   public static final int styleIndexd2 = 11;
   public static final int styleIndexd3 = 20;
   public static final int styleIndexd5 = 1;
   public static final int styleIndexd6 = 10;
   /**
    * The names ending in 7 restart at 0 here (d7 = 0, e7 = 1, f7 = 2), even though styleIndexa7
    * and styleIndexb7 above are 61 and 62.
    */
   public static final int styleIndexd7 = 0;
   public static final int styleIndexe0 = 1;
   public static final int styleIndexe2 = 12;
   public static final int styleIndexe5 = 2;
   public static final int styleIndexe6 = 11;
   public static final int styleIndexe7 = 1;
   public static final int styleIndexf0 = 2;
   public static final int styleIndexf1 = 0;
   public static final int styleIndexf2 = 15;
   public static final int styleIndexf3 = 0;
   public static final int styleIndexf5 = 3;
   public static final int styleIndexf6 = 12;
   public static final int styleIndexf7 = 2;
   public static final int styleIndexg0 = 3;
   public static final int styleIndexg1 = 1;
   public static final int styleIndexg2 = 16;
   public static final int styleIndexg3 = 1;
   public static final int styleIndexg5 = 4;
   public static final int styleIndexg6 = 13;
   public static final int styleIndexh0 = 4;
   public static final int styleIndexh1 = 2;
   public static final int styleIndexh3 = 2;
   public static final int styleIndexh5 = 5;
   public static final int styleIndexh6 = 14;
   public static final int styleIndexi0 = 5;
   public static final int styleIndexi2 = 0;
   public static final int styleIndexi5 = 6;
   public static final int styleIndexi6 = 15;
   public static final int styleIndexj0 = 6;
   public static final int styleIndexj1 = 0;
   public static final int styleIndexj3 = 1;
   public static final int styleIndexj5 = 7;
   public static final int styleIndexj6 = 16;
   public static final int styleIndexk0 = 7;
   public static final int styleIndexk1 = 1;
   public static final int styleIndexk2 = 0;
   public static final int styleIndexk3 = 2;
   public static final int styleIndexk5 = 8;
   public static final int styleIndexk6 = 17;
   public static final int styleIndexl = 0;
   public static final int styleIndexl0 = 8;
   public static final int styleIndexl1 = 2;
   public static final int styleIndexl2 = 1;
   public static final int styleIndexl3 = 3;
   public static final int styleIndexl5 = 9;
   public static final int styleIndexl6 = 18;
   public static final int styleIndexm = 1;
   public static final int styleIndexm0 = 9;
   public static final int styleIndexm1 = 3;
   public static final int styleIndexm3 = 4;
   public static final int styleIndexm5 = 10;
   public static final int styleIndexm6 = 19;
   public static final int styleIndexn = 2;
   public static final int styleIndexn0 = 10;
   public static final int styleIndexn1 = 4;
   public static final int styleIndexn3 = 6;
   public static final int styleIndexn4 = 0;
   public static final int styleIndexn5 = 11;
   public static final int styleIndexn6 = 20;
   public static final int styleIndexo = 3;
   public static final int styleIndexo0 = 11;
   public static final int styleIndexo1 = 5;
   public static final int styleIndexo3 = 7;
   public static final int styleIndexo5 = 12;
   public static final int styleIndexo6 = 21;
   public static final int styleIndexp = 4;
   public static final int styleIndexp0 = 12;
   public static final int styleIndexp1 = 6;
   public static final int styleIndexp2 = 0;
   public static final int styleIndexp3 = 8;
   public static final int styleIndexp5 = 13;
   public static final int styleIndexp6 = 22;
   public static final int styleIndexq = 5;
   public static final int styleIndexq0 = 13;
   public static final int styleIndexq1 = 7;
   public static final int styleIndexq2 = 1;
   public static final int styleIndexq3 = 9;
   public static final int styleIndexq5 = 14;
   public static final int styleIndexq6 = 23;
   public static final int styleIndexr = 6;
   public static final int styleIndexr0 = 14;
   public static final int styleIndexr1 = 8;
   public static final int styleIndexr2 = 2;
   public static final int styleIndexr5 = 15;
   public static final int styleIndexr6 = 24;
   public static final int styleIndexs = 7;
   public static final int styleIndexs0 = 15;
   public static final int styleIndexs1 = 9;
   public static final int styleIndexs3 = 0;
   /**
    * styleIndexs4, styleIndexu4 and styleIndexx4 are all 0, and y4 and z4 follow with 1 and 2, so
    * values repeat even among names with the same digit.
    */
   public static final int styleIndexs4 = 0;
   public static final int styleIndexs5 = 16;
   public static final int styleIndexs6 = 25;
   public static final int styleIndext0 = 16;
   public static final int styleIndext1 = 10;
   public static final int styleIndext3 = 1;
   public static final int styleIndext5 = 17;
   public static final int styleIndext6 = 26;
   public static final int styleIndexu0 = 17;
   public static final int styleIndexu1 = 11;
   public static final int styleIndexu3 = 2;
   public static final int styleIndexu4 = 0;
   public static final int styleIndexu5 = 18;
   public static final int styleIndexu6 = 27;
   public static final int styleIndexv = 0;
   public static final int styleIndexv0 = 18;
   public static final int styleIndexv1 = 12;
   public static final int styleIndexv3 = 3;
   public static final int styleIndexv5 = 19;
   public static final int styleIndexv6 = 28;
   public static final int styleIndexw = 1;
   public static final int styleIndexw0 = 19;
   public static final int styleIndexw1 = 13;
   public static final int styleIndexw3 = 4;
   public static final int styleIndexw5 = 20;
   public static final int styleIndexw6 = 29;
   public static final int styleIndexx0 = 20;
   public static final int styleIndexx1 = 14;
   public static final int styleIndexx3 = 5;
   public static final int styleIndexx4 = 0;
   public static final int styleIndexx5 = 21;
   public static final int styleIndexx6 = 30;
   public static final int styleIndexy0 = 21;
   public static final int styleIndexy1 = 15;
   public static final int styleIndexy3 = 6;
   public static final int styleIndexy4 = 1;
   public static final int styleIndexy5 = 22;
   public static final int styleIndexy6 = 31;
   public static final int styleIndexz0 = 22;
   public static final int styleIndexz1 = 16;
   public static final int styleIndexz3 = 7;
   public static final int styleIndexz4 = 2;
   public static final int styleIndexz5 = 23;
   /**
    * Last of the index constants. Every value declared from here upward lies between 0 and 62 and
    * none is negative; used as positions, they are small offsets, not members of the id arrays
    * below.
    */
   public static final int styleIndexz6 = 32;

   /**
    * final fixes only the reference: these 29 elements can still be written, and every reader
    * shares this one array, so a write through any reference is seen everywhere. Unlike the ints
    * above, an array field is read at run time, and the first such read runs the class's static
    * initializer. The values are strictly ascending, so Arrays.binarySearch can be used on it.
    */
   public static final int[] attrListLowerA = new int[]{2130968650, 2130968657, 2130968658, 2130968826, 2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130968870, 2130968899, 2130968900, 2130968926, 2130969019, 2130969026, 2130969034, 2130969035, 2130969038, 2130969052, 2130969072, 2130969190, 2130969282, 2130969341, 2130969363, 2130969364, 2130969469, 2130969472, 2130969572, 2130969582};
   /**
    * A one-element array: position 0 is the only valid index, and
    * Arrays.binarySearch(attrListLowerB, 16842931) returns 0.
    */
   public static final int[] attrListLowerB = new int[]{16842931};
   /**
    * Its single value 16843071 also appears in attrListb0, attrListF1, attrListG1, attrListI1 and
    * attrListh7.
    */
   public static final int[] attrListLowerC = new int[]{16843071};
   /**
    * Length 0: any index, even 0, throws ArrayIndexOutOfBoundsException, a for-each loop over it
    * runs zero times, and Arrays.binarySearch returns -1 (insertion point 0) for every key. Code
    * that indexes blindly into these arrays must check length before touching this one.
    */
   public static final int[] attrListLowerD = new int[]{};
   /**
    * Of its six values, all but 2130968776 also appear in attrListLowerA, including the same first
    * two, 2130968650 and 2130968657.
    */
   public static final int[] attrListLowerE = new int[]{2130968650, 2130968657, 2130968776, 2130969019, 2130969472, 2130969582};
   /**
    * Arrays.binarySearch(attrListLowerF, 2130969000) returns -2: the key falls between 2130968950
    * and 2130969058, the insertion point is 1, and the method reports -(1) - 1. Any value added
    * here must keep the ascending order, or such searches give wrong results.
    */
   public static final int[] attrListLowerF = new int[]{2130968950, 2130969058};
   /**
    * 16842994 at position 0 also appears in attrLista5 and attrListo7.
    */
   public static final int[] attrListLowerG = new int[]{16842994, 2130968706, 2130968707, 2130969178, 2130969179, 2130969277, 2130969422, 2130969428};
   /**
    * Holds the same six values in the same order as attrListV4, but the two are separate arrays:
    * attrListLowerH == attrListV4 is false while Arrays.equals returns true, so only a content
    * comparison shows that they match.
    */
   public static final int[] attrListLowerH = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
   /**
    * 16843161 is also the first element of attrListLowerJ and the only element of attrListW4.
    */
   public static final int[] attrListLowerI = new int[]{16842960, 16843161};
   public static final int[] attrListLowerJ = new int[]{16843161, 16843849, 16843850, 16843851};
   public static final int[] attrListLowerK = new int[]{16842964, 16843919, 16844096, 2130968926, 2130968951, 2130969168, 2130969169, 2130969463};
   /**
    * 2130969459 is absent between 2130969458 and 2130969460, so the four values are not one
    * unbroken run and a position cannot be found by subtracting the first value.
    */
   public static final int[] attrListLowerT = new int[]{2130969457, 2130969458, 2130969460, 2130969461};
   public static final int[] attrListLowerU = new int[]{2130969165, 2130969166};
   public static final int[] attrListLowerX = new int[]{16843033, 2130969447, 2130969570, 2130969571};
   public static final int[] attrListLowerY = new int[]{16843074, 2130969565, 2130969566, 2130969567};
   /**
    * Only lower-band values. 16842804 at position 0 is also the first element of attrListA,
    * attrListc0, attrListc7, attrListh7 and attrListQ3.
    */
   public static final int[] attrListLowerZ = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
   /**
    * 21 entries, positions 0 to 20: one lower-band value, then twenty large-band ones. All four
    * large-band values of attrListC5 (2130968999, 2130969007, 2130969521 and 2130969549) appear
    * here too.
    */
   public static final int[] attrListA = new int[]{16842804, 2130968643, 2130968644, 2130968645, 2130968646, 2130968647, 2130968908, 2130968909, 2130968910, 2130968911, 2130968913, 2130968914, 2130968915, 2130968916, 2130968976, 2130968999, 2130969007, 2130969096, 2130969171, 2130969521, 2130969549};
   /**
    * The longest array in the class, with more than 120 sorted entries. Arrays.binarySearch finds
    * any key in at most 7 comparisons (2^7 = 128), where a linear scan may touch every element.
    */
   public static final int[] attrListB = new int[]{16842839, 16842926, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968611, 2130968615, 2130968616, 2130968617, 2130968618, 2130968642, 2130968681, 2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968709, 2130968710, 2130968731, 2130968740, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130968790, 2130968797, 2130968798, 2130968805, 2130968841, 2130968890, 2130968895, 2130968896, 2130968901, 2130968903, 2130968918, 2130968919, 2130968922, 2130968923, 2130968925, 2130969034, 2130969050, 2130969174, 2130969175, 2130969176, 2130969177, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969307, 2130969308, 2130969309, 2130969340, 2130969342, 2130969367, 2130969369, 2130969370, 2130969371, 2130969398, 2130969401, 2130969403, 2130969404, 2130969444, 2130969445, 2130969485, 2130969532, 2130969534, 2130969535, 2130969536, 2130969538, 2130969539, 2130969540, 2130969541, 2130969544, 2130969545, 2130969584, 2130969585, 2130969586, 2130969587, 2130969630, 2130969640, 2130969641, 2130969642, 2130969643, 2130969644, 2130969645, 2130969646, 2130969647, 2130969648, 2130969649};
   public static final int[] attrListC = new int[]{2130968651, 2130968661, 2130968663, 2130969036, 2130969224, 2130969288, 2130969629};
   /**
    * 16843065 is its only lower-band value and sits at position 0; the other eight follow it
    * because every lower-band value is smaller than every large-band one.
    */
   public static final int[] attrListK = new int[]{16843065, 2130969024, 2130969053, 2130969249, 2130969414, 2130969416, 2130969595, 2130969598, 2130969600};
   public static final int[] attrListL = new int[]{2130968659, 2130968926, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130969027, 2130969301, 2130969303, 2130969304};
   /**
    * Starts with 2130968659 and 2130968926, the same two values at the same positions 0 and 1 as
    * attrListL.
    */
   public static final int[] attrListM = new int[]{2130968659, 2130968926, 2130969064, 2130969067, 2130969069, 2130969070, 2130969073, 2130969085, 2130969086, 2130969087, 2130969095, 2130969246};
   public static final int[] attrListN = new int[]{16843840, 2130968659, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968677, 2130968678, 2130968679, 2130969013, 2130969408, 2130969411};
   public static final int[] attrLista0 = new int[]{2130968622};
   public static final int[] attrListb0 = new int[]{16843071, 16843072, 2130968721, 2130968722, 2130968723, 2130968725, 2130968726, 2130968727, 2130968832, 2130968833, 2130968835, 2130968836, 2130968838};
   /**
    * Seven lower-band values fill positions 0 to 6, so position 7 holds 2130968734, the smallest
    * large-band value in this array.
    */
   public static final int[] attrListc0 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968734, 2130968735, 2130968738, 2130968739, 2130968741, 2130968742, 2130968743, 2130968745, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750, 2130968751, 2130968756, 2130968757, 2130968758, 2130968760, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 2130968774, 2130968775, 2130968938, 2130969025, 2130969039, 2130969044, 2130969382, 2130969408, 2130969411, 2130969418, 2130969546, 2130969550};
   public static final int[] attrListS0 = new int[]{2130968733, 2130968752, 2130968753, 2130968754, 2130969405, 2130969429, 2130969431};
   public static final int[] attrLista1 = new int[]{2130969054, 2130969056, 2130969057};
   public static final int[] attrListb1 = new int[]{2130968765, 2130968768};
   public static final int[] attrliste1 = new int[]{2130968766, 2130969216, 2130969406};
   public static final int[] attrListi1 = new int[]{2130968780, 2130968781, 2130968839, 2130968953, 2130968954, 2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 2130969228, 2130969388, 2130969390, 2130969464, 2130969572, 2130969573, 2130969583};
   public static final int[] attrListA1 = new int[]{2130969109, 2130969110};
   /**
    * Two lower-band values, 16843173 and 16843551, come before the large-band 2130968623, which
    * sorts last despite having fewer digits in its low part; 16843173 also heads attrListt2.
    */
   public static final int[] attrListD1 = new int[]{16843173, 16843551, 2130968623};
   public static final int[] attrListE1 = new int[]{16843015, 2130968704, 2130968711, 2130968712};
   /**
    * Nearly the same list as attrListI1. This one lacks 16843189, 16843190 and 2130968888, which
    * attrListI1 has, and ends with 2130969631, which attrListI1 lacks. Positions therefore differ
    * between the two from 16843189 onward, and an index valid for one does not name the same value
    * in the other.
    */
   public static final int[] attrListF1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968633, 2130968666, 2130968667, 2130968668, 2130968729, 2130968822, 2130968907, 2130968979, 2130968980, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969262, 2130969263, 2130969315, 2130969327, 2130969604, 2130969606, 2130969631};
   public static final int[] attrListG1 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968666, 2130968667, 2130968668, 2130968729, 2130968819, 2130968822, 2130968979, 2130968980, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997, 2130969103, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969164};
   public static final int[] attrListH1 = new int[]{2130968824, 2130969331};
   /**
    * 16843189 and 16843190 push every later value two places to the right of its position in
    * attrListF1; for example, 16843551 sits at 15 here and at 13 there.
    */
   public static final int[] attrListI1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968633, 2130968666, 2130968667, 2130968668, 2130968729, 2130968822, 2130968888, 2130968907, 2130968979, 2130968980, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969262, 2130969263, 2130969315, 2130969327, 2130969604, 2130969606};
   public static final int[] attrListJ1 = new int[]{2130969092, 2130969462};
   public static final int[] attrListK1 = new int[]{16842931, 2130969106, 2130969107, 2130969108, 2130969153, 2130969162, 2130969163};
   public static final int[] attrListL1 = new int[]{2130968641, 2130968864, 2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968871, 2130968872};
   public static final int[] attrListM1 = new int[]{2130968639, 2130968640, 2130968664, 2130968783, 2130968912, 2130969012, 2130969443, 2130969553};
   public static final int[] attrListN1 = new int[]{2130968779, 2130968926, 2130968960, 2130969025, 2130969418, 2130969426};
   /**
    * Its first value 2130968669 is the only element of attrListh2.
    */
   public static final int[] attrListO1 = new int[]{2130968669, 2130968670};
   public static final int[] attrListR1 = new int[]{16842766, 2130968659, 2130968660, 2130968680, 2130968926, 2130968938, 2130968968, 2130968969, 2130969025, 2130969037, 2130969227, 2130969362, 2130969382, 2130969408, 2130969411, 2130969418, 2130969622};
   public static final int[] attrListh2 = new int[]{2130968669};
   public static final int[] attrListj2 = new int[]{2130969081, 2130969172};
   /**
    * Six consecutive values, so each element equals 2130969000 plus its position; position 3 holds
    * 2130969003. This holds only while no value is inserted or removed.
    */
   public static final int[] attrListm2 = new int[]{2130969000, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005};
   public static final int[] attrListn2 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968998, 2130969006, 2130969007, 2130969008, 2130969611};
   public static final int[] attrListo2 = new int[]{16843017, 16843264, 2130969009};
   public static final int[] attrLists2 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
   public static final int[] attrListt2 = new int[]{16843173, 16844052};
   public static final int[] attrListu2 = new int[]{2130968625, 2130968697, 2130968840, 2130968861, 2130969299, 2130969383, 2130969384, 2130969385, 2130969633};
   /**
    * The same three values as the last three of attrListL, but in a separate array; the positions
    * differ, with 2130969301 at 0 here and at 8 there.
    */
   public static final int[] attrListv2 = new int[]{2130969301, 2130969303, 2130969304};
   public static final int[] attrListw2 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968863, 2130969011, 2130969262, 2130969264, 2130969604, 2130969606};
   /**
    * The first 16 entries match those of attrListz2 position by position. This array then ends
    * with 2130969635 to 2130969638, and attrListz2 ends with 2130969634 to 2130969637, so the two
    * differ from position 16 onward.
    */
   public static final int[] attrListx2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968863, 2130969011, 2130969262, 2130969264, 2130969604, 2130969606, 2130969635, 2130969636, 2130969637, 2130969638};
   public static final int[] attrListy2 = new int[]{2130968863, 2130968907, 2130969011, 2130969090, 2130969264, 2130969315, 2130969317, 2130969318, 2130969319, 2130969320, 2130969432, 2130969604};
   public static final int[] attrListz2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968863, 2130969011, 2130969262, 2130969264, 2130969604, 2130969606, 2130969634, 2130969635, 2130969636, 2130969637};
   public static final int[] attrListA2 = new int[]{2130969011, 2130969264, 2130969265, 2130969266, 2130969290, 2130969292, 2130969293, 2130969608, 2130969609, 2130969610};
   public static final int[] attrListB2 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968666, 2130968667, 2130968668, 2130968729, 2130968822, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969225, 2130969230, 2130969248, 2130969252};
   public static final int[] attrListC2 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968900, 2130968902, 2130969232, 2130969417};
   public static final int[] attrListD2 = new int[]{16842931, 16842996, 16842997, 16843137};
   public static final int[] attrListE2 = new int[]{2130969051, 2130969055};
   public static final int[] attrListF2 = new int[]{16843436, 16843437};
   public static final int[] attrListG2 = new int[]{2130968652, 2130968653, 2130968654, 2130968655};
   public static final int[] attrListH2 = new int[]{2130969193, 2130969194, 2130969195, 2130969196, 2130969197};
   public static final int[] attrListI2 = new int[]{16843296};
   /**
    * 21 entries. Its lower-band values 16843191 to 16843194 at positions 1 to 4 also fill
    * positions 0 to 3 of attrListr3.
    */
   public static final int[] attrListK2 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968659, 2130968660, 2130968849, 2130968926, 2130969038, 2130969040, 2130969041, 2130969042, 2130969045, 2130969046, 2130969382, 2130969408, 2130969411, 2130969465, 2130969466};
   public static final int[] attrListe3 = new int[]{2130968732, 2130969405, 2130969431};
   public static final int[] attrListi3 = new int[]{16843277, 2130968875, 2130968876, 2130968877, 2130968878, 2130969286, 2130969368, 2130969650, 2130969651, 2130969652};
   public static final int[] attrListr3 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969065, 2130969074, 2130969075, 2130969082, 2130969083, 2130969087};
   /**
    * Ends with 2130969408, 2130969411, 2130969465 and 2130969466, the same four values that end
    * attrListH4 and attrListK2, with 2130969459 sitting between them here.
    */
   public static final int[] attrListC3 = new int[]{16843237, 2130968724, 2130968734, 2130968736, 2130968737, 2130968738, 2130969382, 2130969408, 2130969411, 2130969459, 2130969465, 2130969466};
   /**
    * Same two values as attrListG3, but a separate array. 2130969623 is also the only element of
    * attrListZ4.
    */
   public static final int[] attrListD3 = new int[]{2130968711, 2130969623};
   public static final int[] attrListG3 = new int[]{2130968711, 2130969623};
   /**
    * The pair 2130969408 and 2130969411 also appears in attrListN, attrListc0, attrListR1,
    * attrListK2, attrListC3, attrListg4, attrListH4 and attrListS5.
    */
   public static final int[] attrListJ3 = new int[]{2130969408, 2130969411};
   /**
    * Differs from attrListQ3 only at position 0: 16843958 here against 16842804 there.
    */
   public static final int[] attrListM3 = new int[]{16843958, 16844159, 2130969171};
   public static final int[] attrListQ3 = new int[]{16842804, 16844159, 2130969171};
   public static final int[] attrListU3 = new int[]{2130968767, 2130969091};
   public static final int[] attrListV3 = new int[]{2130969281};
   public static final int[] attrListX3 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
   public static final int[] attrListY3 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968590, 2130968608, 2130968610, 2130968624, 2130968825, 2130969045, 2130969046, 2130969289, 2130969415, 2130969589};
   public static final int[] attrListZ3 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969361, 2130969467};
   public static final int[] attrLista4 = new int[]{2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258};
   public static final int[] attrListb4 = new int[]{2130968633, 2130968907, 2130969261, 2130969263, 2130969315, 2130969604};
   public static final int[] attrListc4 = new int[]{2130969291, 2130969294};
   public static final int[] attrListd4 = new int[]{2130968636, 2130968862, 2130969103, 2130969259, 2130969262, 2130969419};
   public static final int[] attrliste4 = new int[]{2130968879, 2130969104};
   public static final int[] attrListf4 = new int[]{2130969518, 2130969519, 2130969520};
   public static final int[] attrListg4 = new int[]{16842964, 16842973, 16843039, 2130968926, 2130969018, 2130969064, 2130969066, 2130969068, 2130969069, 2130969070, 2130969071, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969084, 2130969087, 2130969246, 2130969408, 2130969411};
   public static final int[] attrListh4 = new int[]{2130968764, 2130969516};
   public static final int[] attrListi4 = new int[]{2130968904, 2130968905, 2130968906, 2130969170, 2130969221, 2130969229, 2130969267, 2130969285, 2130969295, 2130969590, 2130969591, 2130969592};
   public static final int[] attrListj4 = new int[]{16843126, 16843465, 2130969298};
   public static final int[] attrListk4 = new int[]{2130969456};
   public static final int[] attrListl4 = new int[]{16842972, 16843551, 2130969142, 2130969262, 2130969631};
   /**
    * Its single value 2130969216 is also the middle element of attrliste1.
    */
   public static final int[] attrListm4 = new int[]{2130969216};
   public static final int[] attrListo4 = new int[]{2130969250, 2130969628};
   public static final int[] attrListp4 = new int[]{2130969300, 2130969306};
   public static final int[] attrListq4 = new int[]{16842948, 16842987, 16842993, 2130968970, 2130968971, 2130968972, 2130968973, 2130968974, 2130969105, 2130969379, 2130969442, 2130969448};
   public static final int[] attrListr4 = new int[]{2130969060};
   public static final int[] attrListt4 = new int[]{2130968676};
   public static final int[] attrListv4 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968769, 2130968818, 2130968881, 2130969014, 2130969047, 2130969102, 2130969365, 2130969366, 2130969396, 2130969397, 2130969468, 2130969476, 2130969632};
   public static final int[] attrListw4 = new int[]{2130968844, 2130968845, 2130968846, 2130968847, 2130968848, 2130968850, 2130968851, 2130968852, 2130968853, 2130968854};
   public static final int[] attrListH4 = new int[]{2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130968838, 2130969408, 2130969411, 2130969465, 2130969466};
   /**
    * 22 entries, positions 0 to 21: five lower-band values, then 17 large-band ones.
    */
   public static final int[] attrListI4 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969016, 2130969017, 2130969093, 2130969094, 2130969554, 2130969555, 2130969556, 2130969557, 2130969558, 2130969562, 2130969563, 2130969564, 2130969568, 2130969595, 2130969596, 2130969597, 2130969599};
   public static final int[] attrListJ4 = new int[]{2130969439, 2130969440, 2130969441};
   public static final int[] attrListK4 = new int[]{16843039, 2130968609, 2130968634, 2130968656, 2130968659, 2130968660, 2130968926, 2130969222};
   public static final int[] attrListT4 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969341};
   public static final int[] attrListU4 = new int[]{16842960, 2130968823};
   public static final int[] attrListV4 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
   public static final int[] attrListW4 = new int[]{16843161};
   public static final int[] attrListX4 = new int[]{2130968882};
   public static final int[] attrListY4 = new int[]{16843044, 16843045, 16843074, 2130969421, 2130969446, 2130969481, 2130969482, 2130969486, 2130969559, 2130969560, 2130969561, 2130969594, 2130969601, 2130969602};
   public static final int[] attrListZ4 = new int[]{2130969623};
   public static final int[] attrLista5 = new int[]{16842754, 16842994, 16843087};
   /**
    * 26 entries. Values 2130969489 to 2130969511 fill positions 0 to 22 one apart, then 2130969512
    * is skipped, so position 23 holds 2130969513. A formula of first value plus position is
    * correct only up to position 22.
    */
   public static final int[] attrListb5 = new int[]{2130969489, 2130969490, 2130969491, 2130969492, 2130969493, 2130969494, 2130969495, 2130969496, 2130969497, 2130969498, 2130969499, 2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505, 2130969506, 2130969507, 2130969508, 2130969509, 2130969510, 2130969511, 2130969513, 2130969514, 2130969515};
   public static final int[] attrListC5 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968999, 2130969007, 2130969521, 2130969549};
   public static final int[] attrListQ5 = new int[]{2130969547};
   /**
    * 63 entries, positions 0 to 62. The three lower-band values take positions 0 to 2, and
    * position 3 holds 2130968686.
    */
   public static final int[] attrListS5 = new int[]{16842766, 16842906, 16843088, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968696, 2130968855, 2130968856, 2130968857, 2130968858, 2130968859, 2130968860, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130968947, 2130968948, 2130968952, 2130969020, 2130969021, 2130969022, 2130969023, 2130969030, 2130969031, 2130969032, 2130969033, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969328, 2130969329, 2130969330, 2130969358, 2130969359, 2130969360, 2130969408, 2130969411, 2130969451, 2130969452, 2130969453, 2130969454, 2130969455, 2130969473, 2130969474, 2130969475};
   public static final int[] attrListc7 = new int[]{16842804, 2130968936, 2130968937};
   /**
    * 30 entries. It shares the run 2130968826 to 2130968831 with attrListLowerA.
    */
   public static final int[] attrListg7 = new int[]{16842927, 16843072, 2130968705, 2130968777, 2130968778, 2130968826, 2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130969190, 2130969191, 2130969223, 2130969246, 2130969279, 2130969280, 2130969341, 2130969469, 2130969470, 2130969471, 2130969572, 2130969574, 2130969575, 2130969576, 2130969577, 2130969578, 2130969579, 2130969580, 2130969581};
   public static final int[] attrListh7 = new int[]{16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968659};
   /**
    * Each of its 11 values also appears in attrListw2, which adds 16843551 before them and
    * large-band values after them, so the same value sits one place further right there.
    */
   public static final int[] attrListi7 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};
   public static final int[] attrListj7 = new int[]{16842960, 2130968648, 2130968820, 2130968821, 2130968921, 2130969104, 2130969260, 2130969315, 2130969449, 2130969603, 2130969605};
   public static final int[] attrListk7 = new int[]{2130968823, 2130969373, 2130969374, 2130969375, 2130969376};
   /**
    * 16842752 at position 0 is the smallest value held in any array of the class.
    */
   public static final int[] attrListl7 = new int[]{16842752, 16842970, 2130969302, 2130969305, 2130969551};
   public static final int[] attrListm7 = new int[]{16842964, 2130968659, 2130968660};
   public static final int[] attrListn7 = new int[]{16842948};
   /**
    * Last array. 16842960 at position 0 also heads attrListLowerI, attrListU4 and attrListj7, and
    * 16842994 also appears in attrListLowerG and attrLista5.
    */
   public static final int[] attrListo7 = new int[]{16842960, 16842994, 16842995};
}
