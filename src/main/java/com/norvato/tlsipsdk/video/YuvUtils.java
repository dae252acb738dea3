/*
 * Converts YUV 4:2:0 camera buffers to and from ARGB pixels, reorders their chroma, mirrors or
 * turns them, and scales or rotates Android Bitmaps. The YUV methods expect a luma plane of
 * width*height bytes followed by width*height/2 chroma bytes, laid out either as interleaved pairs
 * or as two quarter-size planes, and they assume even dimensions. The 2x2-block converters share
 * yuvToArgbPixel, while the row-by-row converters carry their own fixed-point or float formulas.
 * Every method is static, and the only shared state is the HEX_DIGITS table.
 */
package com.norvato.tlsipsdk.video;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class YuvUtils {
    final static String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * Builds an opaque pixel from luma and two zero-centred chroma values. The second argument
     * feeds red and green, the third feeds green and blue, and each channel is clamped to 0..255;
     * y = 100 with zero chroma gives 0xFF646464.
     */
    private static int yuvToArgbPixel(int y, int u, int v) {
        int r = y + (int)(1.402F*u);
        int g = y - (int)(0.344F*v + 0.714F*u);
        int b = y + (int)(1.772F*v);
        r = r > 255? 255 : r<0 ? 0 : r;
        g = g > 255? 255 : g<0 ? 0 : g;
        b = b > 255? 255 : b<0 ? 0 : b;
        return 0xff000000 | (r<<16) | (g<<8) | b;
    }

    /**
     * Scales with filtering by the two factors; 0.5 and 0.5 turn a 640x480 bitmap into 320x240.
     */
    public static Bitmap scaleBitmap(Bitmap bm, float scaleWidth, float scaleHeight) {

        int w = bm.getWidth();
        int h = bm.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0,0, w, h, matrix, true);

        return resizedBitmap;
    }

    /**
     * Angles below 0 or above 360 return the input unchanged. Other angles rotate, and
     * createBitmap sizes the result to the turned bounds, so 90 degrees makes 640x480 into
     * 480x640.
     */
    public static Bitmap rotateBitmap(Bitmap bm, int orientation) {
        if(orientation < 0)
            return bm;
        if(orientation > 360)
            return bm;
        int w = bm.getWidth();
        int h = bm.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0,0, w, h, matrix, true);
        return resizedBitmap;
    }

    /**
     * Writes two uppercase digits per byte, high nibble first. The 0x0f mask drops the sign bits
     * that >> copies from negative bytes, so (byte) 0xFF gives FF; null returns null.
     */
    public static  String bytesToHex(byte[] bytes) {

        if (bytes == null) return null;

        StringBuilder ret = new StringBuilder(2 * bytes.length);

        for (int i = 0 ; i < bytes.length ; i++) {

            int b;

            b = 0x0f & (bytes[i] >> 4);

            ret.append(HEX_DIGITS.charAt(b));


            b = 0x0f & bytes[i];

            ret.append(HEX_DIGITS.charAt(b));
        }

        return ret.toString();
    }

    /**
     * Needs yuv420sp to hold width*height*3/2 bytes. a, R and G take bits 16-23, 8-15 and 0-7 of
     * each pixel and go into integer BT.601 formulas. For 0xFFFFFF, Y = ((220*255 + 128) >> 8) +
     * 16 = 235, and both chroma differences are 0, stored as 128.
     */
    public static void argbToYuv420Sp(byte[] yuv420sp, int[] argb, int width, int height) {
        final int frameSize = width * height;
        int U[] = new int[frameSize];
        int V[] = new int[frameSize];

        int a, R, G, Y, U2, V2;
        int index = 0;
        for (int j = 0; j < height; j++) {

            index = j * width;
            for (int i = 0; i < width; i++) {

                a = (argb[index] & 0xff0000) >> 16;
                R = (argb[index] & 0xff00) >> 8;
                G = argb[index] & 0xff;

                Y = ((66 * a + 129 * R + 25 * G + 128) >> 8) + 16;
                U2 = (-38 * a - 74 * R + 112 * G + 128) >> 8;
                V2 = (112 * a - 94 * R - 18 * G + 128) >> 8;

                yuv420sp[index] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                U[index] = U2;
                V[index] = V2;
                // Only the top-left pixel of each 2x2 block supplies chroma, written V2 then U2 at
                // chroma row j/2.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    yuv420sp[frameSize + (j >> 1) * width + i] = (byte) (V2 + 128);
                    yuv420sp[frameSize + (j >> 1) * width + i + 1] = (byte) (U2 + 128);
                }
                index += 1;
            }
        }
    }

    // NV21 to ARGB using integer arithmetic
    public static void nv21ToArgb(int[] rgba, byte[] rowData, int imageWidth, int imageHeigth)

    {

        // Fills a caller-supplied array of at least width*height ints. The coefficients are the
        // float ones times 1024 (1.164 to 1192, 1.596 to 1634, 2.018 to 2066), so each channel
        // carries 10 fractional bits. Rows j and j+1 share chroma row j/2, read as V,U pairs, one
        // pair per two pixels.
        final int frameSize = imageWidth * imageHeigth;

        int rowOffset = frameSize;

        for (int j = 0, yp = 0; j < imageHeigth; j++) {

            int uvp = rowOffset + (j >> 1) * imageWidth, u = 0, v = 0;

            for (int i = 0; i < imageWidth; i++, yp++) {

                int yV = (0xff & ((int) rowData[yp])) - 16;

                if (yV < 0) yV = 0;

                if ((i & 1) == 0) {

                    v = (0xff & rowData[uvp++]) - 128;

                    u = (0xff & rowData[uvp++]) - 128;

                }

                int y1192 = 1192 * yV;

                int r = (y1192 + 1634 * v);

                int g = (y1192 - 833 * v - 400 * u);

                int b = (y1192 + 2066 * u);

                // 262143 is 2^18 - 1, the largest value whose bits 10-17 are 255, so each channel
                // stays 8 bits wide after the shift.
                if (r < 0) r = 0;

                else if (r > 262143) r = 262143;

                if (g < 0) g = 0;

                else if (g > 262143) g = 262143;

                if (b < 0) b = 0;

                else if (b > 262143) b = 262143;

                // Moves bits 10-17 of each channel into its byte. Example: Y = 235 with neutral
                // chroma gives 1192 * 219 = 261048, whose bits 10-17 are 254.
                rgba[yp] = ((r << 6) & 0xff0000)

                        | ((g >> 2) & 0xff00)

                        | ((b >> 10) & 0xff)

                        | 0xff000000;

            }

        }

    }

    /**
     * Returns a same-size frame with every luma row reversed and every chroma row reversed pair by
     * pair, so the picture comes out mirrored left to right.
     */
    public static byte[] rotateNv21Left(byte[] rowData, int imageWidth, int imageHeigth)

    {

        final int frameSize = imageWidth * imageHeigth;



        byte[] rotateBuf = new byte[frameSize * 3 / 2];

        int index = 0;

        for (int y = 0; y < imageHeigth; y++) {

            for (int x = imageWidth - 1; x >= 0; x--) {

                rotateBuf[index++] = rowData[y * imageWidth + x];

            }

        }



        // Writing backwards while taking each pair's second byte first keeps the byte order inside
        // each pair: the row V0 U0 V1 U1 becomes V1 U1 V0 U0.
        index = frameSize * 3 / 2 - 1;

        for (int y = imageHeigth / 2 - 1; y >= 0; y--) {

            for (int x = 0; x < imageWidth; x += 2) {

                rotateBuf[index--] = rowData[frameSize + imageWidth * y + x + 1];

                rotateBuf[index--] = rowData[frameSize + imageWidth * y + x];

            }

        }



        return rotateBuf;

    }

    /**
     * Turns the frame 90 degrees clockwise into a buffer imageHeigth wide and imageWidth tall;
     * output luma row x is input column x read bottom to top.
     */
    public static byte[] rotateNv21Right(byte[] rowData, int imageWidth, int imageHeigth)

    {

        final int frameSize = imageWidth * imageHeigth;

        byte[] rotateBuf = new byte[frameSize * 3 / 2];

        int index = 0;

        for (int x = 0; x < imageWidth; x++) {

            for (int y = imageHeigth - 1; y >= 0; y--) {

                rotateBuf[index++] = rowData[y * imageWidth + x];

            }

        }



        index = frameSize * 3 / 2 - 1;

        // Filling backwards from the rightmost pair column, output chroma row k holds pair column
        // k read bottom to top, V before U; the last x is 1 when the width is even.
        for (int x = imageWidth - 1; x > 0; x = x - 2) {

            for (int y = 0; y < imageHeigth / 2; y++) {

                rotateBuf[index--] = rowData[frameSize + imageWidth * y + x];

                rotateBuf[index--] = rowData[frameSize + imageWidth * y + x - 1];

            }

        }



        return rotateBuf;

    }

    /**
     * Turns the frame 90 degrees counter-clockwise into a buffer imageHeigth wide and imageWidth
     * tall; the rightmost input column, read top to bottom, becomes the first output row.
     */
    public static byte[] rotateNv21Half(byte[] rowData, int imageWidth, int imageHeigth)

    {

        final int frameSize = imageWidth * imageHeigth;



        byte[] rotateBuf = new byte[frameSize * 3 / 2];

        int index = 0;

        for (int x = imageWidth - 1; x >= 0; x--) {

            for (int y = 0; y < imageHeigth; y++) {

                rotateBuf[index++] = rowData[y * imageWidth + x];

            }

        }



        index = frameSize * 3 / 2 - 1;

        // Filling backwards from pair column 0 puts the leftmost pair column in the last chroma
        // row, matching the luma turn, with V kept before U.
        for (int x = 0; x < imageWidth; x = x + 2) {

            for (int y = imageHeigth / 2 - 1; y >= 0; y--) {

                rotateBuf[index--] = rowData[frameSize + imageWidth * y + x + 1];

                rotateBuf[index--] = rowData[frameSize + imageWidth * y + x];

            }

        }



        return rotateBuf;

    }

    /**
     * Copies luma and exchanges the two quarter-size chroma planes, which turns I420 into YV12 and
     * back; in a 4x4 frame, bytes 16-19 trade places with 20-23.
     */
    public static byte[] swapUvPlanes(byte[] rowData, int imageWidth, int imageHeigth)

    {

        final int frameSize = imageWidth * imageHeigth;

        final int qFrameSize = frameSize / 4;



        byte[] rotateBuf = new byte[frameSize * 3 / 2];



        int sIndex = 0;

        int dIndex = 0;

        for (int i = 0; i < frameSize; i++) {

            rotateBuf[dIndex++] = rowData[sIndex++];

        }



        // From here on, sIndex and dIndex are the fixed starts of the two chroma planes, each read
        // and written.
        sIndex = frameSize;

        dIndex = frameSize + qFrameSize;



        for (int i = 0; i < qFrameSize; i++) {

            rotateBuf[dIndex + i] = rowData[sIndex + i];

            rotateBuf[sIndex + i] = rowData[dIndex + i];

        }





        return rotateBuf;

    }

    /**
     * Splits interleaved chroma pairs into planes: the first byte of each pair goes to the plane
     * at width*height and the second to the plane a quarter frame later, so NV12 input gives I420.
     */
    public static byte[] planarToNv12(byte[] rowData, int imageWidth, int imageHeigth)

    {

        final int frameSize = imageWidth * imageHeigth;

        final int qFrameSize = frameSize / 4;



        byte[] rotateBuf = new byte[frameSize * 3 / 2];



        int sIndex = 0;

        int dIndex = 0;

        for (int i = 0; i < frameSize; i++) {

            rotateBuf[dIndex++] = rowData[sIndex++];

        }



        int vIndex = dIndex + qFrameSize;



        for (int i = 0; i < qFrameSize; i++) {

            rotateBuf[dIndex++] = rowData[sIndex++];



            rotateBuf[vIndex++] = rowData[sIndex++];

        }



        return rotateBuf;

    }

    /**
     * Interleaves two quarter-size planes into pairs, second plane first, so I420 input (U then V)
     * gives V,U ordered NV21.
     */
    public static byte[] planarToNv21(byte[] rowData, int imageWidth, int imageHeigth)

    {

        final int frameSize = imageWidth * imageHeigth;

        final int qFrameSize = frameSize / 4;



        byte[] rotateBuf = new byte[frameSize * 3 / 2];



        int sIndex = 0;

        int dIndex = 0;

        for (int i = 0; i < frameSize; i++) {

            rotateBuf[dIndex++] = rowData[sIndex++];

        }



        int vIndex = sIndex + qFrameSize;



        for (int i = 0; i < qFrameSize; i++) {

            rotateBuf[dIndex++] = rowData[vIndex++];



            rotateBuf[dIndex++] = rowData[sIndex++];

        }



        return rotateBuf;

    }

    /**
     * Splits interleaved pairs with the order swapped: the first byte goes to the second plane and
     * the second byte to the first, so NV21 input gives I420.
     */
    public static byte[] planarToNv21Swapped(byte[] rowData, int imageWidth, int imageHeigth)

    {

        final int frameSize = imageWidth * imageHeigth;

        final int qFrameSize = frameSize / 4;



        byte[] rotateBuf = new byte[frameSize * 3 / 2];



        int sIndex = 0;

        int dIndex = 0;

        for (int i = 0; i < frameSize; i++) {

            rotateBuf[dIndex++] = rowData[sIndex++];

        }



        int vIndex = sIndex + qFrameSize;



        for (int i = 0; i < qFrameSize; i++) {

            rotateBuf[vIndex++] = rowData[sIndex++];

            rotateBuf[dIndex++] = rowData[sIndex++];

        }



        return rotateBuf;

    }



    /**
     * Reads chroma as two quarter-size planes, one byte per 2x2 block, and writes the four pixels
     * of that block per step; the plane right after luma feeds yuvToArgbPixel's red term, and the
     * next plane feeds its blue term.
     */
    public static int[] nv12ToArgb(byte[] nv, int width, int height) {

        int frameSize = width * height;

        int vIndex = frameSize + (frameSize / 4);

        int uIndex = frameSize;

        int[] argb = new int[frameSize];

        int uvIndex = 0;

        int yIndex = 0;



        while (yIndex < frameSize) {

            int y0 = nv[yIndex] & 0xff;

            int y1 = nv[yIndex + 1] & 0xff;

            int y2 = nv[yIndex + width] & 0xff;

            int y3 = nv[yIndex + width + 1] & 0xff;

            int u = nv[vIndex + uvIndex] & 0xff;

            int v = nv[uIndex + uvIndex] & 0xff;



            v = v - 128;

            u = u - 128;



            argb[yIndex] = yuvToArgbPixel(y0, v, u);

            argb[yIndex + 1] = yuvToArgbPixel(y1, v, u);

            argb[yIndex + width] = yuvToArgbPixel(y2, v, u);

            argb[yIndex + width + 1] = yuvToArgbPixel(y3, v, u);



            // at the end of a row pair, skip the second row already written above

            if (yIndex != 0 && (yIndex + 2) % width == 0) {

                // For width 4, yIndex 2 satisfies (2 + 2) % 4 == 0, so it jumps 4 and then 2 more,
                // to 8, the start of row three.
                yIndex += width;

            }



            yIndex += 2;



            uvIndex += 1;



        }

        return argb;

    }



    /**
     * Same 2x2 walk as nv12ToArgb with the planes reversed: the second quarter plane feeds red and
     * the plane right after luma feeds blue.
     */
    public static int[] nv21ToArgbRows(byte[] nv, int width, int height) {

        int frameSize = width * height;

        int vIndex = frameSize + (frameSize / 4);

        int uIndex = frameSize;

        int[] argb = new int[frameSize];

        int uvIndex = 0;

        int yIndex = 0;

        while (yIndex < frameSize) {



            int y0 = nv[yIndex] & 0xff;

            int y1 = nv[yIndex + 1] & 0xff;

            int y2 = nv[yIndex + width] & 0xff;

            int y3 = nv[yIndex + width + 1] & 0xff;

            int v = nv[vIndex + uvIndex] & 0xff;

            int u = nv[uIndex + uvIndex] & 0xff;



            v = v - 128;

            u = u - 128;





            argb[yIndex] = yuvToArgbPixel(y0, v, u);

            argb[yIndex + 1] = yuvToArgbPixel(y1, v, u);

            argb[yIndex + width] = yuvToArgbPixel(y2, v, u);

            argb[yIndex + width + 1] = yuvToArgbPixel(y3, v, u);



            if (yIndex != 0 && (yIndex + 2) % width == 0) {

                yIndex += width;

            }



            yIndex += 2;



            uvIndex += 1;



        }

        return argb;

    }



    /**
     * Feeds the planes as nv12ToArgb does: the first quarter plane after luma to red, the second
     * to blue.
     */
    public static int[] yv12ToArgb(byte[] nv, int width, int height) {

        int frameSize = width * height;

        int uIndex = frameSize;

        int[] argb = new int[frameSize];

        int uvIndex = 0;

        int yIndex = 0;



        while (yIndex < frameSize) {



            int y0 = nv[yIndex] & 0xff;

            int y1 = nv[yIndex + 1] & 0xff;

            int y2 = nv[yIndex + width] & 0xff;

            int y3 = nv[yIndex + width + 1] & 0xff;

            int v = nv[uIndex + uvIndex] & 0xff;

            int u = nv[uIndex + (frameSize / 4) + uvIndex] & 0xff;



            v = v - 128;

            u = u - 128;



            argb[yIndex] = yuvToArgbPixel(y0, v, u);

            argb[yIndex + 1] = yuvToArgbPixel(y1, v, u);

            argb[yIndex + width] = yuvToArgbPixel(y2, v, u);

            argb[yIndex + width + 1] = yuvToArgbPixel(y3, v, u);



            if (yIndex != 0 && (yIndex + 2) % width == 0) {

                yIndex += width;

            }



            yIndex += 2;



            uvIndex += 1;



        }

        return argb;

    }



    /**
     * Feeds the planes as nv21ToArgbRows does: the plane right after luma to blue, the next one to
     * red.
     */
    public static int[] i420ToArgb(byte[] nv, int width, int height) {

        int frameSize = width * height;

        int[] argb = new int[frameSize];

        int uvIndex = 0;

        int yIndex = 0;



        while (yIndex < frameSize) {



            int y0 = nv[yIndex] & 0xff;

            int y1 = nv[yIndex + 1] & 0xff;

            int y2 = nv[yIndex + width] & 0xff;

            int y3 = nv[yIndex + width + 1] & 0xff;

            int u = nv[frameSize + uvIndex] & 0xff;

            int v = nv[frameSize + (frameSize / 4) + uvIndex] & 0xff;



            v = v - 128;

            u = u - 128;



            argb[yIndex] = yuvToArgbPixel(y0, v, u);

            argb[yIndex + 1] = yuvToArgbPixel(y1, v, u);

            argb[yIndex + width] = yuvToArgbPixel(y2, v, u);

            argb[yIndex + width + 1] = yuvToArgbPixel(y3, v, u);



            if (yIndex != 0 && (yIndex + 2) % width == 0) {

                yIndex += width;

            }



            yIndex += 2;



            uvIndex += 1;



        }

        return argb;

    }



    /**
     * Runs the same integer conversion over V,U pairs as nv21ToArgb, but allocates and returns the
     * width*height array.
     */
    public static int[] nv21ToArgbBuffered(byte[] rowData, int imageWidth, int imageHeigth)



    {

        final int frameSize = imageWidth * imageHeigth;



        int rowOffset = frameSize;



        int[] rgba = new int[frameSize];





        for (int j = 0, yp = 0; j < imageHeigth; j++) {



            int uvp = rowOffset + (j >> 1) * imageWidth, u = 0, v = 0;



            for (int i = 0; i < imageWidth; i++, yp++) {



                int yV = (0xff & ((int) rowData[yp])) - 16;



                if (yV < 0) yV = 0;



                if ((i & 1) == 0) {



                    v = (0xff & rowData[uvp++]) - 128;



                    u = (0xff & rowData[uvp++]) - 128;



                }



                int y1192 = 1192 * yV;



                int r = (y1192 + 1634 * v);



                int g = (y1192 - 833 * v - 400 * u);



                int b = (y1192 + 2066 * u);



                if (r < 0) r = 0;



                else if (r > 262143) r = 262143;



                if (g < 0) g = 0;



                else if (g > 262143) g = 262143;



                if (b < 0) b = 0;



                else if (b > 262143) b = 262143;



                rgba[yp] = ((r << 6) & 0xff0000)



                        | ((g >> 2) & 0xff00)



                        | ((b >> 10) & 0xff)



                        | 0xff000000;



            }



        }



        return  rgba;



    }



    /**
     * Reads interleaved chroma, V then U, at (y/2)*w plus the even x, so a pixel pair across two
     * rows shares one chroma pair; the conversion uses float BT.601 coefficients.
     */
    public static int[] yuvPlanarToArgb(byte[] yuv, int w, int h) {

        int[] rgb = new int[w * h];

        int offest = w * h;

        for (int y = 0; y < h; ++y) {

            for (int x = 0, yi = y * w; x < w; ++x, ++yi) {

                // YUV byte to RGB int

                int y1 = yuv[yi] & 0xff;

                int u, v;

                int index = ((y >> 1) * w) + (x & ~1);



                v = yuv[offest + index] & 0xff;

                u = yuv[offest + index + 1] & 0xff;



                // Luma below 16 is raised to 16 and so converts to 0; y1 = 235 with neutral chroma
                // gives 219 * 1.164 = 254.9, stored as 254.
                if (y1 < 16) y1 = 16;

                final float luma = (y1 - 16) * 1.164F;

                v -= 128;

                u -= 128;

                int r = (int) (1.596F * v + luma);

                int g = (int) (luma - v * 0.813F - 0.391F * u);

                int b = (int) (luma + u * 2.018F);



                r = (r < 0 ? 0 : (r > 255 ? 255 : r));

                g = (g < 0 ? 0 : (g > 255 ? 255 : g));

                b = (b < 0 ? 0 : (b > 255 ? 255 : b));

                rgb[yi] = b | (0xff000000 | r << 16 | g << 8);

            }

        }

        return rgb;

    }

}
