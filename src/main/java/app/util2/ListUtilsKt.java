package app.util2;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

// Its kotlin-stdlib parent (CollectionUtils, a facade part package-private in kotlin.collections) cannot be extended from here.
public final class ListUtilsKt {
    /**
     * Returns a new ArrayList, so later changes to it leave the argument list untouched.
     */
    public static ArrayList toArrayList(List list) {
        Intrinsics.checkNotNullParameter(list, "<this>");
        return new ArrayList<>(list);
    }
}
