/*
 * Recognizes raw AC-3 streams and passes their bytes to an AudioChunkReader set up for
 * "audio/ac3". sniff peeks past any leading ID3 tags and then requires four consecutive sync
 * frames, resyncing one byte at a time. init must run before read so the reader has its output
 * track; read then hands each raw chunk to the reader without framing it. seek resets the reader
 * and makes the next read restart timestamps at zero.
 */
package unnamed;

public final class Ac3Extractor implements ContainerExtractor {
    public boolean hasOutputStarted;
    public final AudioChunkReader reader;
    public final ParsableBytes buffer = new ParsableBytes(2786);

    public Ac3Extractor() {
        this.reader = new AudioChunkReader("audio/ac3");
    }

    @Override
    public void seek(long timeUs, long position) {
        this.hasOutputStarted = false;
        this.reader.reset();
    }

    @Override
    public boolean sniff(MediaInput input) {
        ParsableBytes scratch = new ParsableBytes(10);
        int startPosition = 0;
        while (true) {
            PeekableInput peekInput = (PeekableInput) input;
            peekInput.peekFully(scratch.data, 0, 10, false);
            scratch.setPosition(0);
            // 0x494433 is the "ID3" tag marker
            if (scratch.readUnsignedInt24() != 0x494433) {
                // No further ID3 tag: peeking restarts from the beginning and jumps to the first
                // byte after the tags already skipped.
                peekInput.peekPosition = 0;
                peekInput.advancePeekPosition(startPosition, false);
                int validFrames = 0;
                int position = startPosition;
                while (true) {
                    peekInput.peekFully(scratch.data, 0, 6, false);
                    scratch.setPosition(0);
                    // 0x0B77 is the AC-3 sync word
                    if (scratch.readUnsignedShort() != 0x0B77) {
                        peekInput.peekPosition = 0;
                        // No sync word at this offset: move one byte on and restart the frame
                        // count. The scan gives up once 8192 bytes past the end of the tags have
                        // been tried.
                        position++;
                        if (position - startPosition < 8192) {
                            peekInput.advancePeekPosition(position, false);
                            validFrames = 0;
                            continue;
                        }
                    } else {
                        // Only sync words found exactly where the previous frame's size points
                        // count toward the four.
                        if (++validFrames >= 4) {
                            return true;
                        }
                        byte[] header = scratch.data;
                        int frameSize;
                        if (header.length < 6) {
                            frameSize = -1;
                        } else if ((header[5] & 0xf8) >> 3 > 10) {
                            frameSize = (((header[2] & 7) << 8 | header[3] & 0xff) + 1) * 2;
                        } else {
                            // Otherwise the size is looked up from the top two bits and the low
                            // six bits of header[4].
                            byte sizeCode = header[4];
                            frameSize = Ac3Sizes.syncFrameSize((sizeCode & 0xc0) >> 6, sizeCode & 0x3f);
                        }
                        if (frameSize != -1) {
                            // The six header bytes were already peeked, so only the rest of the
                            // frame is skipped to reach the next expected sync word.
                            frameSize -= 6;
                            peekInput.advancePeekPosition(frameSize, false);
                            continue;
                        }
                    }
                    return false;
                }
            }
            scratch.skipBytes(3);
            // The synchsafe size does not include the 10-byte tag header. A tag of size 100 moves
            // the audio start to 110, and the peek skips the remaining 100 bytes because 10 were
            // already peeked.
            int tagLength = scratch.readSynchSafeInt();
            startPosition += tagLength + 10;
            peekInput.advancePeekPosition(tagLength, false);
        }
    }

    @Override
    public int read(MediaInput input, ExtractorParams seekPosition) {
        int bytesRead = input.read(this.buffer.data, 0, 2786);
        if (bytesRead == -1) {
            return -1;
        } else {
            this.buffer.setPosition(0);
            this.buffer.setLimit(bytesRead);
            if (!this.hasOutputStarted) {
                // The first chunk after construction or a seek restarts the reader's timestamps at
                // zero.
                this.reader.timeUs = 0L;
                this.hasOutputStarted = true;
            }
            this.reader.consume(this.buffer);
            return 0;
        }
    }

    @Override
    public void init(ExtractorSink output) {
        SeekParams trackIds = new SeekParams(0, 1);
        this.reader.init(output, trackIds);
        output.endTracks();
        output.setSeekMap(new TimeSeekPoint(-9223372036854775807L));
    }

    @Override
    public void release() {
    }
}
