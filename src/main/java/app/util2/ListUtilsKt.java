package app.util2;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ListUtilsKt extends CollectionUtils {
    /**
     * Returns a new ArrayList, so later changes to it leave the argument list untouched.
     */
    public static ArrayList toArrayList(List list) {
        Intrinsics.checkNotNullParameter(list, "<this>");
        return new ArrayList<>(list);
    }
}
