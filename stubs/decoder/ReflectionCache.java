/*
 * Stand-in for the string-protection runtime that PlusNetworking calls. The class that the real
 * runtime loads is hidden and its data is not in the source, so loadClass cannot name it: it hands
 * back a stand-in whose seed step computes nothing hidden and leaves the seed as it is.
 */
package decoder;

import java.util.HashMap;
import java.util.Map;

public final class ReflectionCache {

    public static final Map<Integer, Object> methodCache = new HashMap<>();

    public static Object loadClass(int first, int second, char third) {
        return Steps.class;
    }

    public static final class Steps {
        public static int h(int seed) {
            return seed;
        }
    }
}
