package app.encoding;

public interface ObjectEncoder<T> extends Encoder<T, ObjectEncoderContext> {}
