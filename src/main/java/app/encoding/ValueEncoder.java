/*
 * Narrows Encoder so its context is Firebase's ValueEncoderContext.
 */
package app.encoding;

import com.google.firebase.encoders.ValueEncoderContext;

public interface ValueEncoder<T> extends Encoder<T, ValueEncoderContext> {}
