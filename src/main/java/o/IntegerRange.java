/*
 * Both ends count as inside, and their order is never checked, so IntegerRange(5, 3) contains
 * nothing. toString writes (2, 36) as '2..36'.
 */
package o;

/**
 * A closed range of ints, from first to last.
 */
final class IntegerRange {
    private final int first;
    private final int last;

    IntegerRange(int first, int last) {
        this.first = first;
        this.last = last;
    }

    boolean contains(int value) {
        return first <= value && value <= last;
    }

    @Override
    public String toString() {
        return first + ".." + last;
    }
}
