/*
 * Stand-in for the string-protection runtime that PlusNetworking calls: a plain holder of the
 * decoding key and position. Its data is not in the source.
 */
package decoder;

public final class KeyedDecodeState {
    public int key;
    public int index;
}
