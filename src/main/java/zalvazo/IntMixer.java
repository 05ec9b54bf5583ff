/*
 * Static integer bit-manipulation helpers.
 */
package zalvazo;

public class IntMixer
{
    public static int scramble(int n)
    {
        // Guards the n % n below against division by zero.
        if (n == 0) return 0;
        return ((n * 31 >>> 4) % n) ^ (n >>> 16);
    }

    public static int rotateLeft3(int value)
    {
        int highBits = (value & (0x07 << 29)) >>> 29;
        // Rotates left by three bits. For example, 0xE0000000 gives 7.
        int shifted = value << 3;
        return shifted | highBits;
    }

    public static int rotateLeft3Alt(int value)
    {
        int highBits = (value & (0x07 << 29)) >>> 29;
        int shifted = value << 3;
        return shifted | highBits;
    }
}
