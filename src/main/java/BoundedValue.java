/**
 * Keeps an int clamped to 0..nMax through setValue: with nMax 100, setValue(150) stores 100 and
 * setValue(-5) stores 0. With a negative nMax, the upper clamp runs last, so value always ends at
 * nMax.
 */
public final class BoundedValue {
    private int maxValue;
    private int value;

    public BoundedValue(int nIncrement, int nDecrement, int nMinIncrease, int nMinDecrease, int nIncRatio, int nDecRatio, int nIncExponent, int nDecExponent, int nStart, int nMin, int nMax) {
        // Only the maximum is kept; the value starts at it
        maxValue = nMax;
        value = maxValue;
    }

    public final void setValue(int val) {
        value = val;
        if (value < 0)
            value = 0;
        if (value > maxValue)
            value = maxValue;
    }
}
