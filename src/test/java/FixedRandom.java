import java.util.Random;

/** A Random that a test sets: every nextInt() answers value, so randomBelow(m) is value/2 % m. */
public class FixedRandom extends Random {
    volatile int value;

    FixedRandom(int value) {
        this.value = value;
    }

    /**
     * Every draw built on next() returns value; bits is ignored.
     */
    protected int next(int bits) {
        return value;
    }
}
