/*
 * Narrows Encoder so its context is Firebase's ObjectEncoderContext.
 */
package app.encoding;

import com.google.firebase.encoders.ObjectEncoderContext;

public interface ObjectEncoder<T> extends Encoder<T, ObjectEncoderContext> {}
