// Stand-in for the Play Billing library's internal immutable collection (shaded, minified as play_billing.d_2), which no served jar has: only its being a Collection is used.
package com.google.android.gms.internal.play_billing;

import java.util.AbstractCollection;

/**
 * app.ui.CompatUtils.spliteratorOf takes one of these and hands it to
 * java.util.Spliterators.spliterator(Collection, int); nothing else of the class is used.
 */
public abstract class ImmutableCollection<E> extends AbstractCollection<E> {
}
