// Stand-in for the hot-fix runtime's ArrayHelper: the empty argument array passed to a director.
package com.landaren.hotfix.runtime.helper;

public final class ArrayHelper {
    public static final Object[] EMPTY = new Object[0];

    private ArrayHelper() {
    }
}
