/*
 * Hashes several values together with Arrays.hashCode, so the order of arguments changes the
 * result.
 */
package com.pelvera.internal.utilities;

import java.util.Arrays;

public class Objects {
    public static int hashCode(Object ... objects) {
        return Arrays.hashCode(objects);
    }
}
