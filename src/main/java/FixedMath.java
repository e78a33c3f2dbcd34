/*
 * Fixed-point arithmetic on longs with 16 fractional bits, used by all the ball and player physics,
 * the AI and the drawing in GameScreen.
 */

/**
 * Fixed-point conversions and operations.
 */
final class FixedMath
{
    /** Number of fractional bits. */
    private static final int SHIFT = 16;
    /** The value 1 in fixed point. */
    private static final long ONE = 1L << SHIFT;

    /**
     * Converts a whole number to fixed point.
     */
    static long fromInt(int value)
    {
        return (long) value << SHIFT;
    }

    /**
     * Converts a whole number to fixed point.
     */
    static long fromLong(long value)
    {
        return value << SHIFT;
    }

    /**
     * Returns the integer part, rounded down.
     */
    static int toInt(long value)
    {
        return (int) (value >> SHIFT);
    }

    /**
     * Reads a decimal such as "0.1" or "-2.5", rounded to the nearest fixed-point value.
     */
    static long parse(String text)
    {
        int point = text.indexOf('.');
        String digits = text;
        long scale = 1;

        if (point >= 0)
        {
            digits = text.substring(0, point) + text.substring(point + 1);

            for (int i = point + 1; i < text.length(); i++)
            {
                scale *= 10;
            }
        }

        long value = Long.parseLong(digits);
        long half = (value < 0) ? -scale / 2 : scale / 2;

        return (value * ONE + half) / scale;
    }

    /**
     * Multiplies two fixed-point values.
     */
    static long mul(long a, long b)
    {
        return (a * b) >> SHIFT;
    }

    /**
     * Divides two fixed-point values; throws ArithmeticException when b is 0.
     */
    static long div(long a, long b)
    {
        return (a << SHIFT) / b;
    }

    /**
     * Square root, rounded down; throws ArithmeticException for a negative value.
     */
    static long sqrt(long value)
    {
        if (value < 0)
        {
            throw new ArithmeticException("sqrt of a negative value");
        }

        // Bit by bit integer root of value << SHIFT, which is the fixed-point root of value.
        long rest = value << SHIFT;
        long root = 0;
        long bit = 1L << 62;

        while (bit > rest)
        {
            bit >>= 2;
        }

        while (bit != 0)
        {
            if (rest >= root + bit)
            {
                rest -= root + bit;
                root = (root >> 1) + bit;
            }
            else
            {
                root >>= 1;
            }

            bit >>= 2;
        }

        return root;
    }

    /**
     * Absolute value.
     */
    static long abs(long value)
    {
        return (value < 0) ? -value : value;
    }
}
