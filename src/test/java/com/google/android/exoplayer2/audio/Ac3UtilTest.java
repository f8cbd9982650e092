package com.google.android.exoplayer2.audio;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/**
 * Job 19: frame sizes, sample counts and formats of hand-made AC-3 and E-AC-3 headers.
 */
@RunWith(RobolectricTestRunner.class)
public class Ac3UtilTest {

    @Test
    public void ac3HeaderGivesFrameSizeAndFormat() {
        // 48 kHz, frmsizecod 28 (384 kbit/s), acmod 7 (3/2) with the LFE channel.
        final byte[] header = { 0x0B, 0x77, 0, 0, 0x1C, 0x40, (byte) 0xE1, 0 };
        assertEquals(1536, Ac3Util.getFrameSize(header));
        assertEquals(1536, Ac3Util.getSampleCount());
        Format format = Ac3Util.parseAc3Format(new ParsableBitArray(header), "1", "en", null);
        assertEquals("audio/ac3", format.sampleMimeType);
        assertEquals(6, format.channelCount);
        assertEquals(48000, format.sampleRate);
        assertEquals("en", format.language);

        // 44.1 kHz sizes come from the table, in words, with a padding word for odd codes.
        assertEquals(210, Ac3Util.getFrameSize(new byte[] { 0x0B, 0x77, 0, 0, 0x45 }));
        assertEquals(-1, Ac3Util.getFrameSize(new byte[] { 0x0B, 0x77, 0, 0, (byte) 0xC0 }));
        assertEquals(-1, Ac3Util.getFrameSize(new byte[] { 0x0B, 0x77 }));

        // The dac3 box: fscod 1 (44.1 kHz), acmod 7 with the LFE channel.
        format = Ac3Util.parseAc3Format(new ParsableByteArray(new byte[] { 0x40, 0x3C }), "1", null, null);
        assertEquals(6, format.channelCount);
        assertEquals(44100, format.sampleRate);
    }

    @Test
    public void eAc3HeaderGivesFrameSizeSampleCountAndFormat() {
        // frmsiz 0x2FF, 48 kHz, six blocks, acmod 2 (stereo), no LFE.
        final byte[] header = { 0x0B, 0x77, 0x02, (byte) 0xFF, 0x34, 0 };
        assertEquals(1536, Ac3Util.getEAc3FrameSize(header));
        assertEquals(1536, Ac3Util.getSampleCount(header));
        assertEquals(1536, Ac3Util.getSampleCount(ByteBuffer.wrap(header)));
        Format format = Ac3Util.parseEAc3Format(new ParsableBitArray(header), "2", null, null);
        assertEquals("audio/eac3", format.sampleMimeType);
        assertEquals(2, format.channelCount);
        assertEquals(48000, format.sampleRate);

        // fscod 3 takes the half rate of fscod2 (22.05 kHz); numblkscod 1 is two blocks.
        final byte[] half = { 0x0B, 0x77, 0x02, (byte) 0xFF, (byte) 0xD5, 0 };
        format = Ac3Util.parseEAc3Format(new ParsableBitArray(half), "2", null, null);
        assertEquals(3, format.channelCount);
        assertEquals(22050, format.sampleRate);
        assertEquals(1536, Ac3Util.getSampleCount(half));
        assertEquals(512, Ac3Util.getSampleCount(new byte[] { 0x0B, 0x77, 0, 0, 0x14 }));

        // The dec3 box: fscod 0 (48 kHz), acmod 2 with the LFE channel.
        format = Ac3Util.parseEAc3Format(new ParsableByteArray(new byte[] { 0, 0, 0, 0x05 }), "2", null, null);
        assertEquals(3, format.channelCount);
        assertEquals(48000, format.sampleRate);
    }
}
