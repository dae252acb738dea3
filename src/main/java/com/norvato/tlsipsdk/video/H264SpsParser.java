/*
 * Pulls the coded picture size out of an H.264 sequence parameter set held as a NAL unit behind a
 * 4-byte start code. parseResolution wraps parseSps. parseSps reads the SPS header fields in
 * stream order through readBit, readBits and the unsigned and signed Exp-Golomb readers. Every
 * reader advances the one static cursor bitPosition, which parseSps resets when it starts. Fields
 * must therefore be read strictly in order, and all callers share that cursor.
 */
package com.norvato.tlsipsdk.video;

public class H264SpsParser {

    private static final String TAG = "com.norvato.tlsipsdk.a.c.d";
    private static final int START_CODE_LENGTH = 4;

    /**
     * Counts bits from the start of the array, most significant bit of each byte first; 32 is the
     * first bit after the start code.
     */
    private static int bitPosition = 0;


    /**
     * Reads the bit at bitPosition and advances. Running past the array throws
     * IllegalArgumentException, which parseResolution turns into a 0 x 0 result.
     */
    private static int readBit(byte[] data) {
        int index = bitPosition / 8;
        if (index >= data.length) {
            throw new IllegalArgumentException("SPS data truncated");
        }
        int bit = (data[index] >> (7 - (bitPosition % 8))) & 1;
        bitPosition++;
        return bit;
    }

    /**
     * Packs the bits big-endian, so the bits 0, 1, 1 give 3; a count above 32 would shift the
     * earliest bits out of the int.
     */
    private static int readBits(int numBits, byte[] data) {
        int value = 0;
        for (int i = 0; i < numBits; i++) {
            value = (value << 1) | readBit(data);
        }
        return value;
    }

    /**
     * Decodes an unsigned Exp-Golomb code: count the leading zero bits, skip the terminating 1,
     * read that many bits and add 2^zeros - 1. Example: 00111 has two zeros and the suffix 11 = 3,
     * so the value is 3 + 4 - 1 = 6; a lone 1 bit is 0. length limits the zero scan, in bytes.
     */
    private static int readExpGolomb(byte[] data, int length) {
        int zeros = 0;

        while (bitPosition < length * 8 && (data[bitPosition / 8] & (0x80 >> (bitPosition % 8))) == 0) {
            zeros++;
            bitPosition++;
        }

        // Rejects a code with no terminating 1 before the end, or with a prefix longer than 30
        // zeros; the second limit keeps 1 << zeros and the sum inside int range.
        if (bitPosition >= length * 8 || zeros > 30) {
            throw new IllegalArgumentException("Invalid Exp-Golomb code in SPS");
        }

        bitPosition++; // Skip the '1' bit

        int value = 0;

        for (int i = 0; i < zeros; i++) {
            value = (value << 1) | readBit(data);
        }

        return value + (1 << zeros) - 1;
    }

    private static boolean parseSps(byte[] data, int length, int[] resolution) {
        // The reset is what lets parseSps run again on the shared cursor.
        bitPosition = 32; // Skip the 4-byte start code

        // These three fields are the one-byte NAL header; only the type is checked.
        int forbidden_zero_bit = readBits(1, data);
        int nal_ref_idc = readBits(2, data);
        int nal_unit_type = readBits(5, data);

        if (nal_unit_type != 7) {
            return false; // Not an SPS unit
        }

        int profile_idc = readBits(8, data);
        // Reads four constraint flags and four reserved bits; only the 8-bit advance matters,
        // since the sum is never used.
        int constraint_flags = readBits(1, data) + readBits(1,data) + readBits(1, data) +
                readBits(1,data) + readBits(4, data);
        int level_idc = readBits(8, data);

        int seq_parameter_set_id = readExpGolomb( data, length);

        // These profiles carry chroma and bit-depth fields before log2_max_frame_num; other
        // profiles go straight to it.
        if (profile_idc == 100 || profile_idc == 110 ||
                profile_idc == 122 || profile_idc == 144) {
            int chroma_format_idc = readExpGolomb(data,length);

            if (chroma_format_idc == 3) {
                int separate_colour_plane_flag = readBits(1, data);
            }

            int bit_depth_luma_minus8 = readExpGolomb(data,length);
            int bit_depth_chroma_minus8 = readExpGolomb(data,length);
            int qpprime_y_zero_transform_bypass_flag = readBits(1, data);
            int seq_scaling_matrix_present_flag = readBits(1, data);

            int[] seq_scaling_list_present_flag = new int[8];
            if (seq_scaling_matrix_present_flag != 0) {
                for (int i = 0; i < 8; i++) {
                    seq_scaling_list_present_flag[i] = readBits(1, data);
                }
            }
        }

        int log2_max_frame_num_minus4 = readExpGolomb(data, length);
        int pic_order_cnt_type = readExpGolomb(data, length);

        // Picture order count type 0 adds one field, type 1 adds a list whose length is read from
        // the stream, and type 2 adds nothing.
        if (pic_order_cnt_type == 0) {
            int log2_max_pic_order_cnt_lsb_minus4 = readExpGolomb(data,length);
        } else if (pic_order_cnt_type == 1) {
            int delta_pic_order_always_zero_flag = readBits(1, data);
            int offset_for_non_ref_pic = readSignedExpGolomb(data, length);
            int offset_for_top_to_bottom_field = readSignedExpGolomb(data,length);
            int num_ref_frames_in_pic_order_cnt_cycle = readExpGolomb(data,length);

            // every offset takes at least one bit of the remaining data
            if (num_ref_frames_in_pic_order_cnt_cycle < 0 ||
                    num_ref_frames_in_pic_order_cnt_cycle > length * 8 - bitPosition) {
                return false;
            }

            int[] offset_for_ref_frame = new int[num_ref_frames_in_pic_order_cnt_cycle];
            for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                offset_for_ref_frame[i] = readSignedExpGolomb(data, length);
            }
        }

        int max_num_ref_frames = readExpGolomb(data, length);
        int gaps_in_frame_num_value_allowed_flag = readBits(1, data);
        int pic_width_in_mbs_minus1 = readExpGolomb(data,length);
        int pic_height_in_map_units_minus1 = readExpGolomb(data,length);

        // Sizes are whole 16-pixel macroblocks: pic_width_in_mbs_minus1 = 79 and
        // pic_height_in_map_units_minus1 = 44 give 1280 x 720.
        int width = (pic_width_in_mbs_minus1 + 1) * 16;
        int height = (pic_height_in_map_units_minus1 + 1) * 16;

        resolution[0] = width;
        resolution[1] = height;

        return true;
    }

    /**
     * Returns null when the array holds nothing beyond the 4-byte start code. Otherwise it returns
     * {width, height}, or {0, 0} when the data runs out or has a bad code. A NAL type other than 7
     * also gives {0, 0}, because the boolean from parseSps is ignored and a new int array starts
     * zeroed.
     */
    public static int[] parseResolution(byte[] nalu) {
        if (nalu.length - START_CODE_LENGTH > 0) {
            int[] resolution = new int[2];
            try {
                parseSps(nalu, nalu.length, resolution);
            } catch (IllegalArgumentException e) {
                resolution[0] = 0;
                resolution[1] = 0;
            }
            return resolution;
        }

        return null;
    }

    /**
     * Maps unsigned k to a signed value: odd k gives +ceil(k/2) and even k gives -k/2, so 0, 1, 2,
     * 3, 4 become 0, 1, -1, 2, -2.
     */
    private static int readSignedExpGolomb(byte[] data, int length) {
        int value = readExpGolomb(data, length);
        int sign = (value % 2 == 0) ? -1 : 1;
        return sign * (int) Math.ceil(value / 2.0);
    }
}
