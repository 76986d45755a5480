/*
 * Unit tests, run under Robolectric, for several small media pieces: an AC-3 extractor fed a
 * synthetic stream, a map's key-set view, the equality of an MLLT table, a decoder failure
 * exception, and a few factory and handler objects. The extractor tests share two helpers.
 * ac3Stream builds the bytes, and extract drives init, sniff and read in that order into a Frames
 * sink that records what arrives. The other tests build their objects fresh and check only
 * observable results.
 */
package com.dorrivan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.dorrivan.app.AppStart.Answer;
import unnamed.Ac3Extractor;
import unnamed.ActionHandler;
import unnamed.DecoderFailedException;
import unnamed.DecoderInfo;
import unnamed.EqualityToken;
import unnamed.ExtractorParams;
import unnamed.ExtractorSink;
import unnamed.FactoryResult;
import unnamed.HashMapBase;
import unnamed.MpegLocationLookupTable;
import unnamed.PeekableInput;
import unnamed.PlaybackChain;
import unnamed.PlayerSession;
import unnamed.TimeSeekPoint;
import unnamed.ValueFactory;

@RunWith(RobolectricTestRunner.class)
public final class MediaPiecesTest {
    /** The caller's output: the frames with their times. */
    static final class Frames implements ExtractorSink {
        final List<Long> times = new ArrayList<>();
        final List<Integer> sizes = new ArrayList<>();
        int tracksEnded;
        TimeSeekPoint seekMap;

        @Override
        public void endTracks() {
            tracksEnded++;
        }

        @Override
        public void setSeekMap(TimeSeekPoint seekMap) {
            this.seekMap = seekMap;
        }

        @Override
        public void sampleData(byte[] frame, long timeUs) {
            times.add(timeUs);
            sizes.add(frame.length);
        }
    }

    /** Sync frames of 32 kHz at 640 kbit/s (3840 bytes, larger than one read), after a 20-byte ID3v2 tag. */
    static byte[] ac3Stream(int frames) {
        // The ID3 header is 'ID3', version 4, revision 0, flags 0, then a four-byte size of 20. A
        // reader must therefore skip 10 + 20 = 30 bytes before the first sync word.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 20}, 0, 10);
        stream.write(new byte[20], 0, 20);
        for (int index = 0; index < frames; index++) {
            byte[] frame = new byte[3840];
            // Bytes 0 and 1 are the AC-3 sync word 0x0B77, without which the extractor would find
            // no frame.
            frame[0] = 0x0b;
            frame[1] = 0x77;
            // Byte 4 puts sample-rate code 2 in its top two bits and frame-size code 36 below
            // them. At 640 kbit/s and 32 kHz, a 1536-sample frame is 640000 * 1536 / 32000 / 8 =
            // 3840 bytes and lasts 48 ms, which is why the expected times step by 48000 µs.
            frame[4] = (byte) (2 << 6 | 36);
            // Byte 5 holds 8 in its top five bits, the bitstream id field.
            frame[5] = 8 << 3;
            stream.write(frame, 0, frame.length);
        }
        return stream.toByteArray();
    }

    /**
     * The sink goes to init before sniff and read, since read delivers into it; if sniff fails,
     * the test fails at once.
     */
    static Frames extract(Ac3Extractor extractor, byte[] stream) {
        Frames frames = new Frames();
        extractor.init(frames);
        PeekableInput input = new PeekableInput(new ByteArrayInputStream(stream));
        assertTrue(extractor.sniff(input));
        // read returns -1 once the stream is used up, and each call gets a fresh ExtractorParams.
        while (extractor.read(input, new ExtractorParams()) != -1) {
            // Each read delivers the frames it completes.
        }
        return frames;
    }

    @Test
    public void ac3ExtractorDeliversTimedSyncFrames() {
        Ac3Extractor extractor = new Ac3Extractor();
        Frames frames = extract(extractor, ac3Stream(4));
        // Four frames of 48 ms give times of 0, 48, 96 and 144 ms in microseconds. Each 3840-byte
        // frame arrives whole even though it spans more than one read.
        assertEquals(Arrays.asList(0L, 48_000L, 96_000L, 144_000L), frames.times);
        assertEquals(Arrays.asList(3840, 3840, 3840, 3840), frames.sizes);
        assertEquals(1, frames.tracksEnded);
        // The seek map's duration is expected to be the value one above Long.MIN_VALUE.
        assertEquals(-9223372036854775807L, frames.seekMap.durationUs);

        // seek(0, 0) lets the same extractor read a new stream from its start, so times begin at 0
        // again instead of continuing from 192 ms.
        extractor.seek(0, 0);
        assertEquals(Arrays.asList(0L, 48_000L, 96_000L, 144_000L), extract(extractor, ac3Stream(4)).times);
    }

    @Test
    public void ac3SniffRefusesOtherBytes() {
        // 9000 zero bytes hold no sync word, so sniff must answer false.
        assertFalse(new Ac3Extractor().sniff(new PeekableInput(new ByteArrayInputStream(new byte[9000]))));
    }

    @Test
    public void keySetViewIsALiveSetOfTheKeys() {
        HashMapBase map = new HashMapBase();
        for (String key : new String[] {"a", "b", "c", "d", "e"}) map.put(key, key.toUpperCase());
        Set<?> keys = map.keySet();
        Set<String> expected = new HashSet<>(Arrays.asList("a", "b", "c", "d", "e"));
        // Equality is checked in both directions, and hashCode must match a HashSet's so the view
        // can be compared with standard sets.
        assertTrue(keys.equals(expected) && expected.equals(keys));
        assertEquals(expected.hashCode(), keys.hashCode());
        assertNotEquals(keys, new HashSet<>(Arrays.asList("a", "b", "c", "d", "z")));
        assertTrue(keys.contains("c") && keys.containsAll(Arrays.asList("a", "e")));

        // Removing through the iterator or through the view changes the map itself. The first key
        // returned is "a", as the later containsKey check shows.
        Iterator<?> iterator = keys.iterator();
        iterator.next();
        iterator.remove();
        assertTrue(keys.remove("b"));
        assertFalse(keys.remove("b"));
        assertFalse(map.containsKey("a"));
        // removeAll answers true when any listed key was present and false when none was.
        assertTrue(keys.removeAll(Arrays.asList("c", "z")));
        assertFalse(keys.removeAll(Arrays.asList("z")));
        assertArrayEquals(new Object[] {"d", "e"}, keys.toArray());
        // When the passed array is longer than the view, the slot after the last key is set to
        // null. So the third "x" becomes null.
        assertArrayEquals(new String[] {"d", "e", null}, keys.toArray(new String[] {"x", "x", "x"}));
        assertTrue(keys.retainAll(Arrays.asList("e")));
        assertEquals(1, map.size);
        keys.clear();
        assertTrue(map.isEmpty() && keys.isEmpty());
        // The view refuses add, and a refused add must leave it empty.
        try {
            ((Set<Object>) keys).add("f");
            fail("add changed a key view");
        } catch (UnsupportedOperationException refused) {
            assertTrue(keys.isEmpty());
        }
    }

    @Test
    public void mpegLocationLookupTablesAreEqualByContent() {
        MpegLocationLookupTable table = new MpegLocationLookupTable(1, 2, 3, new int[] {4}, new int[] {5});
        MpegLocationLookupTable same = new MpegLocationLookupTable(1, 2, 3, new int[] {4}, new int[] {5});
        assertTrue(table.equals(same));
        assertEquals(table.hashCode(), same.hashCode());
        // Arrays are compared by content, so one differing element makes the tables unequal, and a
        // plain string equal to the id is never equal to a table.
        assertFalse(table.equals(new MpegLocationLookupTable(1, 2, 3, new int[] {4}, new int[] {6})));
        assertFalse(table.equals("MLLT"));
        assertEquals("MLLT", table.id);
    }

    @Test
    public void decoderFailedExceptionNamesTheDecoderAndItsErrorCode() {
        // CodecException has no public constructor, so reflection builds one with error code 1100.
        MediaCodec.CodecException codecFailure = ReflectionHelpers.callConstructor(MediaCodec.CodecException.class,
                ClassParameter.from(int.class, 1100), ClassParameter.from(int.class, 1),
                ClassParameter.from(String.class, "codec"));
        DecoderFailedException failure = new DecoderFailedException(codecFailure, new DecoderInfo("c2.avc.decoder"));
        assertEquals("Decoder failed: c2.avc.decoder", failure.getMessage());
        assertEquals(1100, failure.errorCode);
        // A failure that is not a CodecException gets error code 0, and a missing DecoderInfo
        // prints as null in the message.
        DecoderFailedException plain = new DecoderFailedException(new IllegalStateException(), null);
        assertEquals("Decoder failed: null", plain.getMessage());
        assertEquals(0, plain.errorCode);
    }

    @Test
    public void equalityTokenValueFactoryAndActionHandler() {
        assertTrue(EqualityToken.INSTANCE.equals(new EqualityToken()));
        assertFalse(EqualityToken.INSTANCE.equals("token"));
        assertEquals(0, new EqualityToken().hashCode());

        int[] values = new int[5];
        // Kinds 0, 1, 3 and 4 create FactoryResult objects, and each value goes into the matching
        // slot. Slot 2 stays 0 because kind 2 creates a plain number, which is checked next.
        for (int kind : new int[] {0, 1, 3, 4}) values[kind] = ((FactoryResult) new ValueFactory(kind).create()).value;
        assertArrayEquals(new int[] {1, 0, 0, 2, 1}, values);
        assertEquals(33554432, new ValueFactory(2).create());

        PlaybackChain chain = new PlaybackChain();
        // Kind 0 writes three bytes to the chain's pipeline messages; both apply arguments may be
        // null.
        new ActionHandler(0, chain).apply(null, null);
        assertArrayEquals(new byte[] {2, 0, 22}, chain.pipeline.messages.toByteArray());

        PlayerSession session = new PlayerSession();
        Answer answer = new Answer();
        session.callback = answer;
        ActionHandler dispose = new ActionHandler(1, session);
        // Applying kind 1 twice must answer the session's callback only once and then drop it.
        dispose.apply(null, null);
        dispose.apply(null, null);
        assertTrue(session.disposed);
        assertEquals(Boolean.TRUE, answer.value);
        assertEquals(1, answer.count);
        assertNull(session.callback);
    }
}
