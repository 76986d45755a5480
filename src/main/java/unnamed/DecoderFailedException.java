/*
 * Wraps a codec IllegalStateException with a message naming the decoder, or "null" when no decoder
 * info is given, and keeps MediaCodec's error code, or 0 for other exceptions.
 */
package unnamed;

import android.media.MediaCodec;

public class DecoderFailedException extends DecodingException {
    public final int errorCode;

    public DecoderFailedException(IllegalStateException cause, DecoderInfo decoderInfo) {
        super("Decoder failed: " + (decoderInfo != null ? decoderInfo.name : null), cause);
        boolean isCodecException = cause instanceof MediaCodec.CodecException;
        if (isCodecException) {
            ((MediaCodec.CodecException) cause).getDiagnosticInfo();
        }
        this.errorCode = isCodecException ? ((MediaCodec.CodecException) cause).getErrorCode() : 0;
    }
}
