package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.nio.ByteBuffer;

/**
 * Utility methods for parsing AC-3 and E-AC-3 headers.
 */
public final class Ac3Util {

    /**
     * Number of blocks per syncframe, indexed by the block count code.
     */
    private static final int[] NUM_BLOCKS = new int[]{1, 2, 3, 6};
    private static final int[] CHANNEL_COUNTS = new int[]{2, 1, 2, 3, 3, 4, 4, 5};
    private static final int[] BITRATES = new int[]{32, 40, 48, 56, 64, 80, 96, 112, 128, 160,
            192, 224, 256, 320, 384, 448, 512, 576, 640};
    private static final int[] FRAME_SIZES_44100 = new int[]{69, 87, 104, 121, 139, 174, 208,
            243, 278, 348, 417, 487, 557, 696, 835, 975, 1114, 1253, 1393};

    /**
     * Returns the number of audio samples represented by an AC-3 frame.
     */
    public static int getSampleCount() {
        // All syncframes represent the same number of PCM samples (6 blocks of 256 samples).
        return 6 * 256;
    }

    /**
     * Returns the AC-3 format parsed from the syncframe header in {@code data}.
     *
     * @param trackId     The track identifier to set on the format.
     * @param language    The language to set on the format.
     * @param drmInitData The {@link DrmInitData} for the format.
     * @return The AC-3 format parsed from data in the header.
     */
    public static Format parseAc3Format(ParsableBitArray data, String trackId, String language,
                                        DrmInitData drmInitData) {
        data.skipBits(32);
        int fscod = data.readBits(2);
        data.skipBits(14);
        int acmod = data.readBits(3);
        if ((acmod & 0x1) != 0 && acmod != 1) {
            data.skipBits(2);
        }
        if ((acmod & 0x4) != 0) {
            data.skipBits(2);
        }
        if (acmod == 0x2) {
            data.skipBits(2);
        }
        boolean lfeon = data.readBit();
        int channelCount = CHANNEL_COUNTS[acmod] + (lfeon ? 1 : 0);
        return createAudioSampleFormat(trackId, "audio/ac3", null, -1,
                -1, channelCount, rateAt(SAMPLE_RATES, fscod), null, drmInitData, 0, language);
    }

    /**
     * Returns the frame size in bytes of an E-AC-3 syncframe, given the initial 16 bytes of the
     * syncframe.
     */
    public static int getEAc3FrameSize(byte[] syncframe) {
        return ((((syncframe[2] & 0x7) << 8) + (syncframe[3] & 0xFF)) + 1) * 2;
    }

    /**
     * Reads an ec-3 format from the provided data.
     *
     * @param trackId     The track identifier to set on the format.
     * @param language    The language to set on the format.
     * @param drmInitData The {@link DrmInitData} for the format.
     * @return The E-AC-3 format parsed from data in the header.
     */
    public static Format parseEAc3Format(ParsableBitArray data, String trackId,
                                         String language, DrmInitData drmInitData) {
        data.skipBits(32);
        int sampleRate;
        int fscod = data.readBits(2);
        if (fscod == 0x3) {
            sampleRate = rateAt(HALF_SAMPLE_RATES, data.readBits(2));
        } else {
            data.skipBits(2);
            sampleRate = rateAt(SAMPLE_RATES, fscod);
        }
        int acmod = data.readBits(3);
        boolean lfeon = data.readBit();
        int channelCount = CHANNEL_COUNTS[acmod] + (lfeon ? 1 : 0);
        return createAudioSampleFormat(trackId, "audio/eac3", null, -1,
                -1, channelCount, sampleRate, null, drmInitData, 0, language);
    }

    /**
     * Returns the AC-3 format parsed from the header bytes in {@code data}.
     *
     * @param trackId     The track identifier to set on the format.
     * @param language    The language to set on the format.
     * @param drmInitData The {@link DrmInitData} for the format.
     * @return The AC-3 format parsed from a header.
     */
    public static Format parseAc3Format(ParsableByteArray data, String trackId, String language,
                                        DrmInitData drmInitData) {
        int fscod = (data.readUnsignedByte() & 0xC0) >> 6;
        int sampleRate = rateAt(SAMPLE_RATES, fscod);
        int nextByte = data.readUnsignedByte();
        int channelCount = CHANNEL_COUNTS[(nextByte & 0x38) >> 3];
        if ((nextByte & 0x04) != 0) { // lfeon
            channelCount++;
        }
        return createAudioSampleFormat(trackId, "audio/ac3", null, -1,
                -1, channelCount, sampleRate, null, drmInitData, 0, language);
    }

    /**
     * Reads an ec-3 format from the provided data.
     *
     * @param trackId     The track identifier to set on the format.
     * @param language    The language to set on the format.
     * @param drmInitData The {@link DrmInitData} for the format.
     * @return The E-AC-3 format parsed from data in the header.
     */
    public static Format parseEAc3Format(ParsableByteArray data, String trackId,
                                         String language, DrmInitData drmInitData) {
        data.skipBytes(2);
        int fscod = (data.readUnsignedByte() & 0xC0) >> 6;
        int sampleRate = rateAt(SAMPLE_RATES, fscod);
        int nextByte = data.readUnsignedByte();
        int channelCount = CHANNEL_COUNTS[(nextByte & 0x0E) >> 1];
        if ((nextByte & 0x01) != 0) { // lfeon
            channelCount++;
        }
        return createAudioSampleFormat(trackId, "audio/eac3", null, -1,
                -1, channelCount, sampleRate, null, drmInitData, 0, language);
    }

    private static final int[] HALF_SAMPLE_RATES = new int[]{24000, 22050, 16000};

    private static final int[] SAMPLE_RATES = {48000, 44100, 32000};

    /**
     * Builds an audio sample format with the arguments of ExoPlayer r2's
     * {@code Format.createAudioSampleFormat}, through 2.19.1's {@link Format.Builder}.
     */
    private static Format createAudioSampleFormat(String id, String sampleMimeType, String codecs,
                                                  int bitrate, int maxInputSize, int channelCount,
                                                  int sampleRate, java.util.List<byte[]> initializationData,
                                                  DrmInitData drmInitData, int selectionFlags,
                                                  String language) {
        return new Format.Builder().setId(id).setSampleMimeType(sampleMimeType).setCodecs(codecs)
                .setAverageBitrate(bitrate).setPeakBitrate(bitrate).setMaxInputSize(maxInputSize)
                .setChannelCount(channelCount).setSampleRate(sampleRate)
                .setInitializationData(initializationData).setDrmInitData(drmInitData)
                .setSelectionFlags(selectionFlags).setLanguage(language).build();
    }// createAudioSampleFormat()

    private static int rateAt(int[] rates, int code) {
        return code >= 0 && code < rates.length ? rates[code] : -1;
    }

    /**
     * Returns the AC-3 frame size in bytes, given data starting at the beginning of the frame.
     */
    public static int getFrameSize(byte[] data) {
        if (data.length < 5) {
            return -1;
        }

        return getFrameSize((data[4] & 0xC0) >> 6, data[4] & 0x3F);
    }

    /**
     * Returns the number of audio samples represented by an E-AC-3 frame.
     */
    public static int getSampleCount(byte[] data) {
        int blockCountCode = (data[4] & 0xC0) >> 6;
        int numBlocks = blockCountCode == 0x03 ? 6 : NUM_BLOCKS[(data[4] & 0x30) >> 4];
        // 256 samples in each block.
        return numBlocks * 256;
    }

    /**
     * Returns the number of audio samples represented by the E-AC-3 frame starting at the
     * buffer's current position.
     */
    public static int getSampleCount(ByteBuffer buffer) {
        int blockCountCode = (buffer.get(buffer.position() + 4) & 0xC0) >> 6;
        int numBlocks = blockCountCode == 0x03 ? 6 : NUM_BLOCKS[(buffer.get(buffer.position() + 4) & 0x30) >> 4];
        // 256 samples in each block.
        return numBlocks * 256;
    }

    private static int getFrameSize(int sampleRateCode, int frameSizeCode) {
        if (sampleRateCode < 0 || sampleRateCode >= SAMPLE_RATES.length || frameSizeCode < 0
                || frameSizeCode / 2 >= FRAME_SIZES_44100.length) {
            return -1;
        }

        int sampleRate = SAMPLE_RATES[sampleRateCode];
        int bitrate = BITRATES[frameSizeCode / 2];

        if (sampleRate == 44100) {
            int paddingBytes = frameSizeCode % 2;
            return (FRAME_SIZES_44100[frameSizeCode / 2] + paddingBytes) * 2;
        } else {
            int frameSize = sampleRate == 32000 ? 6 * bitrate : 4 * bitrate;
            return frameSize;
        }
    }
}
