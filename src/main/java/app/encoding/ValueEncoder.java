package app.encoding;

public interface ValueEncoder<T> extends Encoder<T, ValueEncoderContext> {}
