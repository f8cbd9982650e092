package com.google.android.exoplayer2.audio;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.BundledExtractorsAdapter;
import com.google.android.exoplayer2.source.SampleQueue;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * ExoPlayer's default extractors, joined as the player joins them, read AC-3, E-AC-3 and
 * TrueHD through the app's Ac3Util; a file of random bytes ends in a player error.
 */
@RunWith(RobolectricTestRunner.class)
public class Ac3UtilTest {

    /** 44.1 kHz, frmsizecod 10 (80 kbit/s, 174 words), bsid 8, acmod 7 (3/2) with LFE. */
    private static final byte[] AC3 = { 0x0B, 0x77, 0, 0, 0x4A, 0x40, (byte) 0xE1 };
    /** frmsiz 159 (320 bytes), 48 kHz, numblkscod 1 (two blocks), acmod 2 with LFE, bsid 16. */
    private static final byte[] EAC3 = { 0x0B, 0x77, 0, (byte) 0x9F, 0x15, (byte) 0x80 };
    /** A TrueHD access unit with a major sync at 48 kHz (40 samples). */
    private static final byte[] TRUEHD = Arrays.copyOf(new byte[] { 0, 0, 0, 0, (byte) 0xF8, 0x72, 0x6F, (byte) 0xBA }, 32);

    /**
     * AC-3 frames hold 1536 samples (six blocks of 256) and two-block E-AC-3 frames hold 512. For
     * TrueHD, 17 units of 32 bytes make two samples, the first joining 16 units of 40, so
     * timestamps step by 640 samples (13333 us at 48 kHz).
     */
    @Test
    public void syncframesAndMp4BoxesGiveFormatAndSamples() throws Exception {
        // Eight frames of 348 bytes, the 174 two-byte words the header gives.
        SampleQueue track = read(frames(AC3, 348, 8));
        check(track, "audio/ac3", 6, 44100, 8, 1536);
        // The bitrate comes from frmsizecod.
        assertEquals(80000, track.getUpstreamFormat().bitrate);
        // Three channels are acmod 2's two plus LFE.
        check(read(frames(EAC3, 320, 6)), "audio/eac3", 3, 48000, 6, 512);

        // dac3 and dec3 at 48 kHz, acmods 7 and 2 with LFE; the sample entries say stereo.
        check(read(mp4("ac-3", box("dac3", new byte[] { 0x10, 0x3D, 0x40 }), frames(AC3, 348, 5), 348, 1536)),
                "audio/ac3", 6, 48000, 5, 1536);
        // The channel counts 6 and 3 follow the dac3 and dec3 boxes, not the stereo sample
        // entries.
        check(read(mp4("ec-3", box("dec3", new byte[] { 0x07, (byte) 0x80, 0x20, 0x05, 0 }), frames(EAC3, 320, 5), 320, 512)),
                "audio/eac3", 3, 48000, 5, 512);
        // Access units are joined 16 at a time once one holds a major sync.
        check(read(mp4("mlpa", new byte[0], Arrays.copyOf(TRUEHD, 17 * 32), 32, 40)), "audio/true-hd", 2, 48000, 2, 16 * 40);
    }

    /**
     * The fixed seed makes the bytes, and so the outcome, the same on every run.
     */
    @Test
    public void randomBytesEndInPlayerError() throws Exception {
        byte[] bytes = new byte[64 * 1024];
        new Random(17).nextBytes(bytes);
        bytes[100] = 0x0B; // A sync word, as random data holds now and then: the AC-3 sniff parses a header.
        bytes[101] = 0x77;
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "random.mp4");
        Files.write(file.toPath(), bytes);
        ExoPlayer player = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
        player.prepare();
        // Up to 1000 rounds until the player reports an error.
        for (int i = 0; i < 1000 && player.getPlayerError() == null; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // The player's clock is the main looper's.
            Thread.sleep(10);
        }
        PlaybackException error = player.getPlayerError();
        player.release();
        // No extractor takes the file, so the error is an unsupported container.
        assertEquals(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED, error.errorCode);
    }

    /** Checks the format, and that count samples start every frameSamples audio samples. */
    private static void check(SampleQueue track, String mimeType, int channels, int sampleRate, int count, int frameSamples) {
        assertEquals(mimeType, track.getUpstreamFormat().sampleMimeType);
        assertEquals(channels, track.getUpstreamFormat().channelCount);
        assertEquals(sampleRate, track.getUpstreamFormat().sampleRate);
        assertEquals(count, track.getWriteIndex());
        // The first sample starts at 0.
        assertEquals(0, track.getFirstTimestampUs());
        // For 8 AC-3 frames at 44.1 kHz: 7 × 1536 × 1e6 / 44100 ≈ 243810 us. A delta of count us
        // allows rounding per frame.
        assertEquals((count - 1) * frameSamples * 1e6 / sampleRate, track.getLargestQueuedTimestampUs(), count);
    }

    /** Reads data through the player's adapter over the default extractors into a sample queue. */
    private static SampleQueue read(byte[] data) throws IOException {
        ByteArrayDataSource source = new ByteArrayDataSource(data);
        source.open(new DataSpec(Uri.EMPTY));
        // The queue keeps the format and the samples that the extractor writes.
        SampleQueue track = SampleQueue.createWithoutDrm(new DefaultAllocator(true, 4096));
        // Sniffs the default extractors in turn, as the player does, and reads with the first that
        // takes the data.
        BundledExtractorsAdapter adapter = new BundledExtractorsAdapter(new DefaultExtractorsFactory());
        // Every track id gets the same queue; each test file has one track.
        adapter.init(source, Uri.EMPTY, Collections.emptyMap(), 0, data.length, new ExtractorOutput() {
            @Override
            public TrackOutput track(int id, int type) {
                return track;
            }

            @Override
            public void endTracks() {
            }

            @Override
            public void seekMap(SeekMap seekMap) {
            }
        });
        // Any result other than continue ends reading, including a seek request. mp4() puts moov
        // before mdat, so the file reads straight through.
        while (adapter.read(new PositionHolder()) == Extractor.RESULT_CONTINUE) {
        }
        return track;
    }

    /** count frames of the given size that begin with the header. */
    private static byte[] frames(byte[] header, int size, int count) {
        // Each frame is the header padded with zeros to size; the untyped box only joins them.
        return box("", Collections.nCopies(count, Arrays.copyOf(header, size)).toArray(new byte[0][]));
    }

    /** An MP4 file of one 48 kHz audio track of samples of the given size and duration. */
    private static byte[] mp4(String entry, byte[] config, byte[] samples, int size, int duration) {
        // Assumes samples.length is a multiple of size.
        int count = samples.length / size;
        // 20 bytes: the 8-byte header, brand, a zero version and one compatible brand.
        byte[] ftyp = box("ftyp", "isom".getBytes(), new byte[4], "isom".getBytes());
        byte[] moov = new byte[0];
        // moov's length does not depend on the offset value, since every field has a fixed width.
        // The first pass's length is therefore the final one.
        for (int pass = 0; pass < 2; pass++) { // The second pass knows where the samples start.
            // Timescale 48000 in mvhd and mdhd, so stts durations count samples at 48 kHz. The
            // entry packs channel count 2 with sample size 16 in one int, and 48000 << 16 is the
            // rate in 16.16 fixed point.
            moov = box("moov", box("mvhd", ints(0, 0, 0, 48000, 0)), box("trak", box("tkhd", ints(0, 0, 0, 1), new byte[68]),
                    box("mdia", box("mdhd", ints(0, 0, 0, 48000, 0, 0)), box("hdlr", ints(0, 0), "soun".getBytes()),
                            box("minf", box("stbl", box("stsd", ints(0, 1), box(entry, ints(0, 1, 0, 0, 2 << 16 | 16, 0, 48000 << 16), config)),
                                    box("stts", ints(0, 1, count, duration)), box("stsc", ints(0, 1, 1, count, 1)),
                                    box("stsz", ints(0, size, count)), box("stco", ints(0, 1, ftyp.length + moov.length + 8)))))));
        }
        // stco points past ftyp, moov and mdat's 8-byte header, which is where the samples start
        // in this order.
        return box("", ftyp, moov, box("mdat", samples));
    }

    /** A box of the given type around the parts; with no type, the parts alone. */
    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Arrays.stream(parts).forEach(out::writeBytes);
        // The size counts the 8-byte header: mdat around 5 × 348 = 1740 bytes is 1748 bytes.
        return type.isEmpty() ? out.toByteArray()
                : ByteBuffer.allocate(8 + out.size()).putInt(8 + out.size()).put(type.getBytes()).put(out.toByteArray()).array();
    }

    /**
     * ByteBuffer writes big-endian, as MP4 fields are.
     */
    private static byte[] ints(int... values) {
        ByteBuffer out = ByteBuffer.allocate(4 * values.length);
        Arrays.stream(values).forEach(out::putInt);
        return out.array();
    }
}
