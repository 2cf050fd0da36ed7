package app.util2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Copies the half-open range startIndex..endIndex-1 of source. For example, start 2 and end 5 copy
 * three elements. The arguments come in an unusual order.
 * Its kotlin-stdlib parent (InputHandler, a facade part package-private in kotlin.collections) cannot
 * be extended from here.
 */
public class ArrayCopyKt {
    public static final void copyInto(int destinationOffset, int startIndex, Object[] source, int endIndex, Object[] destination) {
        Intrinsics.checkNotNullParameter(source, "<this>");
        Intrinsics.checkNotNullParameter(destination, "destination");
        // A negative length, where endIndex is below startIndex, makes System.arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }
}
