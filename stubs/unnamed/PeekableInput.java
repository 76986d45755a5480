package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * Stand-in for ExoPlayer's DefaultExtractorInput over a stream: peeked bytes are kept until read.
 * Running out of input where more is required throws UncheckedIOException.
 */
public final class PeekableInput implements MediaInput {
    public final InputStream stream;
    public byte[] peekBuffer = new byte[8192];
    public int peekLength;
    public int peekPosition;

    public PeekableInput(InputStream stream) {
        this.stream = stream;
    }

    public void peekFully(byte[] target, int offset, int length, boolean allowEndOfInput) {
        if (advancePeekPosition(length, allowEndOfInput)) {
            System.arraycopy(peekBuffer, peekPosition - length, target, offset, length);
        }
    }

    public boolean advancePeekPosition(int length, boolean allowEndOfInput) {
        int end = peekPosition + length;
        if (end > peekBuffer.length) {
            peekBuffer = Arrays.copyOf(peekBuffer, Math.max(end, peekBuffer.length * 2));
        }
        while (peekLength < end) {
            int count = readStream(peekBuffer, peekLength, end - peekLength);
            if (count == -1) {
                // This gives false even after part of the length was read; DefaultExtractorInput
                // gives false only when nothing was read, and otherwise throws EOFException.
                if (allowEndOfInput) return false;
                throw new UncheckedIOException(new EOFException());
            }
            peekLength += count;
        }
        peekPosition = end;
        return true;
    }

    @Override
    public int read(byte[] target, int offset, int length) {
        if (peekLength == 0) return readStream(target, offset, length);
        int count = Math.min(length, peekLength);
        System.arraycopy(peekBuffer, 0, target, offset, count);
        System.arraycopy(peekBuffer, count, peekBuffer, 0, peekLength - count);
        peekLength -= count;
        peekPosition = Math.max(0, peekPosition - count);
        return count;
    }

    public int readStream(byte[] target, int offset, int length) {
        try {
            return stream.read(target, offset, length);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
