/*
 * Generic contract: encode writes one value into a caller-supplied context and may throw
 * IOException.
 */
package app.encoding;

import java.io.IOException;

public interface Encoder<TValue, TContext> {
  void encode(TValue data, TContext ctx) throws IOException;
}
