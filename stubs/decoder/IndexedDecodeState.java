/*
 * Stand-in for the string-protection runtime that PlusNetworking calls: a plain holder of the
 * decoding position. Its data is not in the source.
 */
package decoder;

public final class IndexedDecodeState {
    public int index;
    public int length;
}
