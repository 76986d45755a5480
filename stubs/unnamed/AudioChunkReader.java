package unnamed;

import java.util.Arrays;

/**
 * Stand-in for ExoPlayer's Ac3Reader: finds sync frames across reads and writes each whole frame to
 * the output with its time, 1536 samples a frame at the header's sample rate.
 */
public final class AudioChunkReader {
    public static final int[] SAMPLE_RATES = {48000, 44100, 32000};

    public final String mimeType;
    public final byte[] frame = new byte[4096];
    public int frameBytes;
    public int frameSize;
    public int sampleRate;
    public long timeUs;
    public ExtractorSink output;

    public AudioChunkReader(String mimeType) {
        this.mimeType = mimeType;
    }

    public void init(ExtractorSink output, SeekParams trackIds) {
        this.output = output;
    }

    public void reset() {
        frameBytes = 0;
    }

    public void consume(ParsableBytes data) {
        while (data.position < data.limit) {
            int value = data.readUnsignedByte();
            if (frameBytes == 0) {
                if (value == 0x0b) frame[frameBytes++] = 0x0b;
            } else if (frameBytes == 1) {
                if (value == 0x77) frame[frameBytes++] = 0x77;
                else if (value != 0x0b) frameBytes = 0;
            } else {
                frame[frameBytes++] = (byte) value;
                if (frameBytes == 6) readHeader();
                if (frameBytes == frameSize) {
                    output.sampleData(Arrays.copyOf(frame, frameSize), timeUs);
                    // Every frame moves the time on by 1536 samples, while Ac3Reader takes the
                    // count from the header, which for E-AC-3 can be 256, 512 or 768.
                    timeUs += 1536 * 1_000_000L / sampleRate;
                    frameBytes = 0;
                }
            }
        }
    }

    // E-AC-3 (bsid above 10) gives its size in words; AC-3 through the size table. A reserved
    // sample rate or size drops the frame and searches for the next sync word.
    public void readHeader() {
        int fscod = (frame[4] & 0xc0) >> 6;
        frameSize = (frame[5] & 0xf8) >> 3 > 10
                ? (((frame[2] & 7) << 8 | frame[3] & 0xff) + 1) * 2
                : Ac3Sizes.syncFrameSize(fscod, frame[4] & 0x3f);
        // A sample-rate code of 3 drops the frame even for E-AC-3, where Ac3Util reads a second
        // code for a halved rate.
        if (fscod > 2 || frameSize < 6) {
            frameBytes = 0;
            return;
        }
        sampleRate = SAMPLE_RATES[fscod];
    }
}
