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
    /**
     * Indexed by the 3-bit acmod. The LFE channel is added on top by the callers.
     */
    private static final int[] CHANNEL_COUNTS = new int[]{2, 1, 2, 3, 3, 4, 4, 5};
    /**
     * Indexed by frmsizecod / 2 and read in kbit/s: parseAc3SyncframeInfo() multiplies by 1000,
     * and getFrameSize() turns it into bytes.
     */
    private static final int[] BITRATES = new int[]{32, 40, 48, 56, 64, 80, 96, 112, 128, 160,
            192, 224, 256, 320, 384, 448, 512, 576, 640};
    /**
     * Also indexed by frmsizecod / 2, counted in 16-bit words. The odd code of each pair adds one
     * padding word.
     */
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
        // Skips frmsizecod (6), bsid (5) and bsmod (3) to reach acmod.
        data.skipBits(14);
        int acmod = data.readBits(3);
        // The optional 2-bit fields are skipped in this order to land on lfeon: the centre mix
        // level when there are three front channels (odd acmod other than 1), the surround mix
        // level when bit 2 is set, and the surround mode for acmod 2.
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
        // For example, acmod 7 with LFE on gives 5 + 1 = 6 channels.
        int channelCount = CHANNEL_COUNTS[acmod] + (lfeon ? 1 : 0);
        return createAudioSampleFormat(trackId, "audio/ac3", null, Format.NO_VALUE,
                Format.NO_VALUE, channelCount, rateAt(SAMPLE_RATES, fscod), null, drmInitData, 0, language);
    }

    /**
     * Returns the frame size in bytes of an E-AC-3 syncframe, given the initial 16 bytes of the
     * syncframe.
     */
    public static int getEAc3FrameSize(byte[] syncframe) {
        // frmsiz is the 11 bits ending in the fourth byte, counted in 16-bit words minus one. For
        // example, bytes 0x02 and 0xFF give (0x2FF + 1) * 2 = 1536 bytes.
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
        // fscod 3 selects a reduced rate, and the next 2 bits index HALF_SAMPLE_RATES, where code
        // 3 gives -1. Otherwise those 2 bits are the block count code and are skipped.
        if (fscod == 0x3) {
            sampleRate = rateAt(HALF_SAMPLE_RATES, data.readBits(2));
        } else {
            data.skipBits(2);
            sampleRate = rateAt(SAMPLE_RATES, fscod);
        }
        int acmod = data.readBits(3);
        boolean lfeon = data.readBit();
        int channelCount = CHANNEL_COUNTS[acmod] + (lfeon ? 1 : 0);
        return createAudioSampleFormat(trackId, "audio/eac3", null, Format.NO_VALUE,
                Format.NO_VALUE, channelCount, sampleRate, null, drmInitData, 0, language);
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
        // fscod is the top 2 bits of the first byte. acmod is bits 5..3 and lfeon bit 2 of the
        // second byte.
        int fscod = (data.readUnsignedByte() & 0xC0) >> 6;
        int sampleRate = rateAt(SAMPLE_RATES, fscod);
        int nextByte = data.readUnsignedByte();
        int channelCount = CHANNEL_COUNTS[(nextByte & 0x38) >> 3];
        if ((nextByte & 0x04) != 0) { // lfeon
            channelCount++;
        }
        return createAudioSampleFormat(trackId, "audio/ac3", null, Format.NO_VALUE,
                Format.NO_VALUE, channelCount, sampleRate, null, drmInitData, 0, language);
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
        // The first 2 bytes are skipped, and only the fields of the first substream are read.
        // fscod 3 gives -1 here because HALF_SAMPLE_RATES is not consulted.
        data.skipBytes(2);
        int fscod = (data.readUnsignedByte() & 0xC0) >> 6;
        int sampleRate = rateAt(SAMPLE_RATES, fscod);
        int nextByte = data.readUnsignedByte();
        int channelCount = CHANNEL_COUNTS[(nextByte & 0x0E) >> 1];
        if ((nextByte & 0x01) != 0) { // lfeon
            channelCount++;
        }
        return createAudioSampleFormat(trackId, "audio/eac3", null, Format.NO_VALUE,
                Format.NO_VALUE, channelCount, sampleRate, null, drmInitData, 0, language);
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
        // bitrate is set as both the average and the peak. Every caller here passes
        // Format.NO_VALUE for it and for maxInputSize.
        return new Format.Builder().setId(id).setSampleMimeType(sampleMimeType).setCodecs(codecs)
                .setAverageBitrate(bitrate).setPeakBitrate(bitrate).setMaxInputSize(maxInputSize)
                .setChannelCount(channelCount).setSampleRate(sampleRate)
                .setInitializationData(initializationData).setDrmInitData(drmInitData)
                .setSelectionFlags(selectionFlags).setLanguage(language).build();
    }// createAudioSampleFormat()

    /**
     * An out-of-range code gives -1 instead of throwing; fscod 3 with SAMPLE_RATES is one case.
     */
    private static int rateAt(int[] rates, int code) {
        return code >= 0 && code < rates.length ? rates[code] : -1;
    }

    /**
     * Returns the AC-3 frame size in bytes, given data starting at the beginning of the frame.
     */
    public static int getFrameSize(byte[] data) {
        // With fewer than 5 bytes, the byte holding fscod and frmsizecod is missing.
        if (data.length < 5) {
            return -1;
        }

        return getFrameSize((data[4] & 0xC0) >> 6, data[4] & 0x3F);
    }

    /**
     * Returns the number of audio samples represented by an E-AC-3 frame.
     */
    public static int getSampleCount(byte[] data) {
        // Needs at least 5 bytes. fscod 3 always means 6 blocks; otherwise bits 5..4 index
        // NUM_BLOCKS, so code 2 gives 3 * 256 = 768 samples.
        int fscod = (data[4] & 0xC0) >> 6;
        int numBlocks = fscod == 0x03 ? 6 : NUM_BLOCKS[(data[4] & 0x30) >> 4];
        // 256 samples in each block.
        return numBlocks * 256;
    }

    /**
     * Returns the number of audio samples represented by the E-AC-3 frame starting at the
     * buffer's current position.
     */
    public static int getSampleCount(ByteBuffer buffer) {
        // Absolute get() leaves the buffer position unchanged.
        int fscod = (buffer.get(buffer.position() + 4) & 0xC0) >> 6;
        int numBlocks = fscod == 0x03 ? 6 : NUM_BLOCKS[(buffer.get(buffer.position() + 4) & 0x30) >> 4];
        // 256 samples in each block.
        return numBlocks * 256;
    }

    private static int getFrameSize(int sampleRateCode, int frameSizeCode) {
        // Codes outside the tables give -1. With 19 table entries, any frmsizecod of 38 or more is
        // out of range.
        if (sampleRateCode < 0 || sampleRateCode >= SAMPLE_RATES.length || frameSizeCode < 0
                || frameSizeCode / 2 >= FRAME_SIZES_44100.length) {
            return -1;
        }

        int sampleRate = SAMPLE_RATES[sampleRateCode];
        int bitrate = BITRATES[frameSizeCode / 2];

        // At 44.1 kHz the size is not a whole multiple of the bitrate, so the table is used. For
        // example, code 9 gives (139 + 1) * 2 = 280 bytes.
        if (sampleRate == 44100) {
            int paddingBytes = frameSizeCode % 2;
            return (FRAME_SIZES_44100[frameSizeCode / 2] + paddingBytes) * 2;
        } else {
            // At 48 kHz the size is 2 words per kbit/s, and at 32 kHz it is 3. For example, 384
            // kbit/s at 48 kHz gives 4 * 384 = 1536 bytes.
            return sampleRate == 32000 ? 6 * bitrate : 4 * bitrate;
        }
    }

    /**
     * Length in bytes of the start of a TrueHD access unit that holds its major sync: the access
     * unit header (4 bytes), format_sync (4 bytes) and the 2 bytes that hold the rate code.
     */
    private static final int TRUEHD_SYNCFRAME_PREFIX_LENGTH = 10;

    /**
     * Information parsed from an AC-3 or E-AC-3 syncframe header.
     */
    public static final class SyncFrameInfo {

        /**
         * The sample mime type of the bitstream: {@code audio/ac3} or {@code audio/eac3}.
         */
        public final String mimeType;
        /**
         * The number of audio channels, the LFE channel included.
         */
        public final int channelCount;
        /**
         * The audio sampling rate in Hz.
         */
        public final int sampleRate;
        /**
         * The size of the syncframe in bytes.
         */
        public final int frameSize;
        /**
         * The number of audio samples represented by the syncframe.
         */
        public final int sampleCount;
        /**
         * The bitrate of the bitstream in bits per second.
         */
        public final int bitrate;

        private SyncFrameInfo(String mimeType, int channelCount, int sampleRate, int frameSize,
                              int sampleCount, int bitrate) {
            this.mimeType = mimeType;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.frameSize = frameSize;
            this.sampleCount = sampleCount;
            this.bitrate = bitrate;
        }// SyncFrameInfo()
    }

    /**
     * Returns the AC-3 format given the content of a dac3 box (ETSI TS 102 366 Annex F).
     *
     * @param trackId     The track identifier to set on the format.
     * @param language    The language to set on the format.
     * @param drmInitData The {@link DrmInitData} for the format.
     * @return The AC-3 format parsed from the box.
     */
    public static Format parseAc3AnnexFFormat(ParsableByteArray data, String trackId,
                                              String language, DrmInitData drmInitData) {
        return parseAc3Format(data, trackId, language, drmInitData);
    }

    /**
     * Returns the E-AC-3 format given the content of a dec3 box (ETSI TS 102 366 Annex F).
     *
     * @param trackId     The track identifier to set on the format.
     * @param language    The language to set on the format.
     * @param drmInitData The {@link DrmInitData} for the format.
     * @return The E-AC-3 format parsed from the box.
     */
    public static Format parseEAc3AnnexFFormat(ParsableByteArray data, String trackId,
                                               String language, DrmInitData drmInitData) {
        return parseEAc3Format(data, trackId, language, drmInitData);
    }

    /**
     * Returns the information in the AC-3 or E-AC-3 syncframe header that starts at the
     * (byte-aligned) position of {@code data}.
     */
    public static SyncFrameInfo parseAc3SyncframeInfo(ParsableBitArray data) {
        // The first 6 header bytes are copied, then the position is rewound so the format parsers
        // start again at the syncword. This relies on data being byte-aligned.
        int position = data.getPosition();
        byte[] header = new byte[6];
        data.readBytes(header, 0, header.length);
        data.setPosition(position);
        boolean eAc3 = isEAc3(header[5]);
        Format format = eAc3 ? parseEAc3Format(data, null, null, null)
                : parseAc3Format(data, null, null, null);
        int frameSize = parseAc3SyncframeSize(header);
        // The E-AC-3 bitrate comes from this count. For example, 1536 bytes * 8 * 48000 / 1536
        // gives 384000. The product stays within int up to the 4096-byte maximum frmsiz allows.
        int sampleCount = eAc3 ? getSampleCount(header) : getSampleCount();
        // E-AC-3: the frame's bits times frames per second; AC-3: the bitrate of frmsizecod.
        int bitrate = eAc3 ? frameSize * 8 * format.sampleRate / sampleCount
                : BITRATES[(header[4] & 0x3F) / 2] * 1000;
        return new SyncFrameInfo(format.sampleMimeType, format.channelCount, format.sampleRate,
                frameSize, sampleCount, bitrate);
    }// parseAc3SyncframeInfo()

    /**
     * Returns the size in bytes of the AC-3 or E-AC-3 syncframe whose first 6 bytes are in
     * {@code data}, or -1 if the AC-3 header holds a reserved code.
     */
    public static int parseAc3SyncframeSize(byte[] data) {
        // Needs the first 6 bytes. bsid in the sixth byte decides which size rule applies.
        return isEAc3(data[5]) ? getEAc3FrameSize(data) : getFrameSize(data);
    }

    /**
     * Returns the number of audio samples represented by the AC-3 or E-AC-3 syncframe starting at
     * the buffer's current position.
     */
    public static int parseAc3SyncframeAudioSampleCount(ByteBuffer buffer) {
        // Reads at position + 5 without moving the buffer.
        return isEAc3(buffer.get(buffer.position() + 5)) ? getSampleCount(buffer) : getSampleCount();
    }

    /**
     * Returns whether the byte holding bsid (the sixth of the syncframe) is that of an E-AC-3
     * syncframe: AC-3 uses bsid up to 10, E-AC-3 uses 16.
     */
    private static boolean isEAc3(byte bsidByte) {
        // For example, 0x80 >> 3 = 16 counts as E-AC-3, and 0x40 >> 3 = 8 counts as AC-3.
        return ((bsidByte & 0xF8) >> 3) > 10;
    }

    /**
     * Returns the offset from the buffer's position of the first TrueHD (or MLP) access unit that
     * holds a major sync, or -1 if there is none.
     */
    public static int findTrueHdSyncframeOffset(ByteBuffer buffer) {
        // Each candidate offset needs 10 bytes after it. With fewer than 10 remaining, last is
        // negative and the method returns -1 without reading.
        int last = buffer.remaining() - TRUEHD_SYNCFRAME_PREFIX_LENGTH;
        for (int offset = 0; offset <= last; offset++) {
            if (parseTrueHdSyncframeAudioSampleCount(buffer, offset) != 0) {
                return offset;
            }
        }
        return -1;
    }// findTrueHdSyncframeOffset()

    /**
     * Returns the number of audio samples represented by the TrueHD (or MLP) access unit whose
     * first 10 bytes are in {@code syncframe}, or 0 if the access unit holds no major sync.
     */
    public static int parseTrueHdSyncframeAudioSampleCount(byte[] syncframe) {
        // format_sync follows the 4-byte access unit header: F8 72 6F BA (TrueHD) or BB (MLP).
        if (syncframe[4] != (byte) 0xF8 || syncframe[5] != 0x72 || syncframe[6] != 0x6F
                || (syncframe[7] & 0xFE) != 0xBA) {
            return 0;
        }
        // An access unit lasts 1/1200 s: 40 samples at the base rate, doubled by each step of the
        // rate code (the high nibble of the next byte; MLP has its word lengths first).
        int rateCode = (syncframe[syncframe[7] == (byte) 0xBB ? 9 : 8] & 0x70) >> 4;
        // For example, rate code 2 gives 40 << 2 = 160 samples.
        return 40 << rateCode;
    }// parseTrueHdSyncframeAudioSampleCount()

    /**
     * Returns the number of audio samples represented by the TrueHD (or MLP) access unit at
     * {@code offset} from the buffer's position, or 0 if it holds no major sync.
     */
    public static int parseTrueHdSyncframeAudioSampleCount(ByteBuffer buffer, int offset) {
        // Uses absolute reads, so the buffer position stays put. The caller must make sure 10
        // bytes exist from offset, or get() throws IndexOutOfBoundsException.
        byte[] syncframe = new byte[TRUEHD_SYNCFRAME_PREFIX_LENGTH];
        for (int i = 0; i < syncframe.length; i++) {
            syncframe[i] = buffer.get(buffer.position() + offset + i);
        }
        return parseTrueHdSyncframeAudioSampleCount(syncframe);
    }// parseTrueHdSyncframeAudioSampleCount()
}
