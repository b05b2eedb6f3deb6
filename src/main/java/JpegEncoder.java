/*
 * Encodes an LCDUI image into an in-memory JFIF byte array. The constructor scales the
 * quantization tables, derives the Huffman codes and precomputes the DCT cosines. write emits the
 * header segments, then converts each 8x8 block to level-shifted YCbCr for writeBlock, which
 * transforms, quantizes and codes it. All scan bits pass through writeBits and its bitBuffer.
 * Since out and the bit state persist, one instance encodes one image, so encode builds a fresh
 * encoder each call.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

// Baseline JPEG encoder for MIDP (CLDC 1.1 only): YCbCr 4:4:4, the standard quantization
// and Huffman tables of the JPEG standard's annex K, the quantization scaled by the quality 1..100.
public class JpegEncoder {

    /**
     * Maps zigzag scan position to row-major index; e.g. position 2 is index 8, row 1 column 0.
     */
    static final int ZIGZAG[] = {
         0,  1,  8, 16,  9,  2,  3, 10, 17, 24, 32, 25, 18, 11,  4,  5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13,  6,  7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };

    static final int LUMINANCE_QT[] = {
        16, 11, 10, 16,  24,  40,  51,  61,
        12, 12, 14, 19,  26,  58,  60,  55,
        14, 13, 16, 24,  40,  57,  69,  56,
        14, 17, 22, 29,  51,  87,  80,  62,
        18, 22, 37, 56,  68, 109, 103,  77,
        24, 35, 55, 64,  81, 104, 113,  92,
        49, 64, 78, 87, 103, 121, 120, 101,
        72, 92, 95, 98, 112, 100, 103,  99
    };

    static final int CHROMINANCE_QT[] = {
        17, 18, 24, 47, 99, 99, 99, 99,
        18, 21, 26, 66, 99, 99, 99, 99,
        24, 26, 56, 99, 99, 99, 99, 99,
        47, 66, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99
    };

    /**
     * Entry i counts the codes of length i + 1, and each list's counts must sum to its symbol
     * count: 12 for DC and 162 for AC.
     */
    static final int DC_LUMINANCE_BITS[] = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
    static final int DC_CHROMINANCE_BITS[] = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
    static final int DC_VALUES[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    static final int AC_LUMINANCE_BITS[] = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
    static final int AC_LUMINANCE_VALUES[] = {
        0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
        0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
        0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
        0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
        0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
        0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
        0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
        0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
        0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
        0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa
    };

    static final int AC_CHROMINANCE_BITS[] = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77};
    static final int AC_CHROMINANCE_VALUES[] = {
        0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
        0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
        0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
        0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
        0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
        0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
        0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
        0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
        0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
        0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa
    };

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int bitBuffer = 0;
    int bitCount = 0;

    /**
     * Row-major, [0] luminance and [1] chrominance; entries are clamped to 1..255 so they fit the
     * 8-bit DQT entries and never divide by zero.
     */
    int quant[][] = new int[2][64];
    // [table][symbol]: Huffman code and its length; tables 0, 1 DC and 2, 3 AC (luminance, chrominance)
    int codes[][] = new int[4][256];
    int lengths[][] = new int[4][256];
    /**
     * cos[u][x] includes the factor √(1/8) for u = 0 and 1/2 otherwise, so a row pass followed by
     * a column pass gives the orthonormal 2D DCT.
     */
    double cos[][] = new double[8][8];

    public static byte[] encode(Image image, int quality) {
        return new JpegEncoder(quality).write(image);
    }

    JpegEncoder(int quality) {
        if (quality < 1) quality = 1;
        if (quality > 100) quality = 100;
        // Quality 50 gives scale 100 and keeps the base tables; 25 gives 200 and doubles them; 75
        // gives 50; 100 gives 0, so every entry clamps to 1.
        int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;

        for (int i = 0; i < 64; i++) {
            // Adding 50 rounds to nearest: at quality 75 the first luminance entry is (16*50 +
            // 50)/100 = 8.
            quant[0][i] = Math.max(1, Math.min(255, (LUMINANCE_QT[i] * scale + 50) / 100));
            quant[1][i] = Math.max(1, Math.min(255, (CHROMINANCE_QT[i] * scale + 50) / 100));
        }

        makeCodes(0, DC_LUMINANCE_BITS, DC_VALUES);
        makeCodes(1, DC_CHROMINANCE_BITS, DC_VALUES);
        makeCodes(2, AC_LUMINANCE_BITS, AC_LUMINANCE_VALUES);
        makeCodes(3, AC_CHROMINANCE_BITS, AC_CHROMINANCE_VALUES);

        for (int u = 0; u < 8; u++) {
            for (int x = 0; x < 8; x++) {
                cos[u][x] = (u == 0 ? Math.sqrt(0.125) : 0.5) * Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
    }

    /**
     * Canonical Huffman codes: each length's codes are consecutive and the running code doubles at
     * the next length. For DC luminance, symbol 0 gets 00, symbols 1 to 5 get 010 to 110, and
     * symbol 6 gets 1110.
     */
    void makeCodes(int table, int bits[], int values[]) {
        int code = 0;
        int k = 0;
        for (int len = 1; len <= 16; len++) {
            for (int n = 0; n < bits[len - 1]; n++) {
                codes[table][values[k]] = code++;
                lengths[table][values[k++]] = len;
            }
            code <<= 1;
        }
    }

    byte[] write(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();

        writeMarker(0xD8);
        // JFIF APP0: version 1.1, unit 0 with 1:1 density, no thumbnail.
        writeMarker(0xE0);
        writeShort(16);
        out.write('J'); out.write('F'); out.write('I'); out.write('F'); out.write(0);
        writeShort(0x0101);
        out.write(0);
        writeShort(1);
        writeShort(1);
        out.write(0);
        out.write(0);

        writeMarker(0xDB);
        // Both tables go in one DQT, each as an id byte plus 64 entries in zigzag order.
        writeShort(2 + 2 * 65);
        for (int t = 0; t < 2; t++) {
            out.write(t);
            for (int i = 0; i < 64; i++) {
                out.write(quant[t][ZIGZAG[i]]);
            }
        }

        writeMarker(0xC0);
        writeShort(17);
        out.write(8);
        writeShort(h);
        writeShort(w);
        out.write(3);
        for (int c = 1; c <= 3; c++) {
            out.write(c);
            // 1x1 sampling for every component, so there is no chroma subsampling; Y uses
            // quantization table 0 and chroma uses table 1.
            out.write(0x11);
            out.write(c == 1 ? 0 : 1);
        }

        writeMarker(0xC4);
        // Four tables of an id byte and 16 counts each, plus 12 + 12 DC and 162 + 162 AC symbols.
        writeShort(2 + 4 * 17 + 2 * 12 + 2 * 162);
        writeHuffmanTable(0x00, DC_LUMINANCE_BITS, DC_VALUES);
        writeHuffmanTable(0x10, AC_LUMINANCE_BITS, AC_LUMINANCE_VALUES);
        writeHuffmanTable(0x01, DC_CHROMINANCE_BITS, DC_VALUES);
        writeHuffmanTable(0x11, AC_CHROMINANCE_BITS, AC_CHROMINANCE_VALUES);

        // Y uses DC/AC tables 0/0 and chroma uses 1/1; spectral range 0..63 with approximation 0
        // makes this one sequential scan.
        writeMarker(0xDA);
        writeShort(12);
        out.write(3);
        for (int c = 1; c <= 3; c++) {
            out.write(c);
            out.write(c == 1 ? 0x00 : 0x11);
        }
        out.write(0);
        out.write(63);
        out.write(0);

        // previous keeps the last DC per component and starts at 0, as every scan does.
        int rgb[] = new int[w * 8];
        double block[][][] = new double[3][8][8];
        int previous[] = new int[3];

        for (int by = 0; by < h; by += 8) {
            int rows = Math.min(8, h - by);
            image.getRGB(rgb, 0, w, 0, by, w, rows);
            for (int bx = 0; bx < w; bx += 8) {
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        // Clamping repeats the last row and column into partial blocks; with w =
                        // 10 and bx = 8, x = 5 reads column 9.
                        int p = rgb[Math.min(y, rows - 1) * w + Math.min(bx + x, w - 1)];
                        int r = (p >> 16) & 0xff;
                        int g = (p >> 8) & 0xff;
                        int b = p & 0xff;
                        // The chroma formulas omit both the +128 offset and the −128 level shift,
                        // which cancel.
                        block[0][y][x] = 0.299 * r + 0.587 * g + 0.114 * b - 128;
                        block[1][y][x] = -0.168736 * r - 0.331264 * g + 0.5 * b;
                        block[2][y][x] = 0.5 * r - 0.418688 * g - 0.081312 * b;
                    }
                }
                for (int c = 0; c < 3; c++) {
                    previous[c] = writeBlock(block[c], previous[c], c == 0 ? 0 : 1);
                }
            }
        }

        // Pads any pending partial byte with one bits before EOI.
        writeBits(0x7f, 7);
        writeMarker(0xD9);
        return out.toByteArray();
    }

    // transforms, quantizes and codes one 8x8 block; returns its DC value
    int writeBlock(double block[][], int previous, int table) {
        // Separable DCT: rows go first into temp, then columns below, giving coefficient (v, u) at
        // v*8 + u, the same index quant uses.
        double temp[][] = new double[8][8];
        for (int y = 0; y < 8; y++) {
            for (int u = 0; u < 8; u++) {
                double s = 0;
                for (int x = 0; x < 8; x++) {
                    s += cos[u][x] * block[y][x];
                }
                temp[y][u] = s;
            }
        }

        int coefficients[] = new int[64];
        for (int v = 0; v < 8; v++) {
            for (int u = 0; u < 8; u++) {
                double s = 0;
                for (int y = 0; y < 8; y++) {
                    s += cos[v][y] * temp[y][u];
                }
                int i = v * 8 + u;
                double q = s / quant[table][i];
                // Rounds half away from zero: −2.5 becomes −3.
                coefficients[i] = (int) (q < 0 ? q - 0.5 : q + 0.5);
            }
        }

        int dc = coefficients[0];
        // DC is coded as the difference from this component's previous block.
        writeValue(table, dc - previous);

        int run = 0;
        for (int k = 1; k < 64; k++) {
            int value = coefficients[ZIGZAG[k]];
            if (value == 0) {
                run++;
            } else {
                // Runs above 15 emit ZRL (0xF0), 16 zeros each; a run of 20 gives one ZRL, then
                // symbol (4 << 4) | size.
                while (run > 15) {
                    writeBits(codes[2 + table][0xF0], lengths[2 + table][0xF0]);
                    run -= 16;
                }
                int size = bitSize(value);
                int symbol = (run << 4) | size;
                writeBits(codes[2 + table][symbol], lengths[2 + table][symbol]);
                // Negatives go out as value − 1 in size bits: −3 (size 2) writes 00, and 3 writes
                // 11.
                writeBits(value < 0 ? value - 1 : value, size);
                run = 0;
            }
        }
        // Trailing zeros end with EOB, symbol 0; none is written when the last coefficient is
        // nonzero.
        if (run > 0) {
            writeBits(codes[2 + table][0], lengths[2 + table][0]);
        }
        return dc;
    }

    void writeValue(int table, int value) {
        int size = bitSize(value);
        writeBits(codes[table][size], lengths[table][size]);
        writeBits(value < 0 ? value - 1 : value, size);
    }

    /**
     * Counts the bits in the magnitude: 5 gives 3, −1 gives 1, and 0 gives 0, which writeValue
     * codes as size 0 with no extra bits.
     */
    static int bitSize(int value) {
        if (value < 0) value = -value;
        int size = 0;
        while (value > 0) {
            size++;
            value >>= 1;
        }
        return size;
    }

    void writeBits(int bits, int count) {
        for (int i = count - 1; i >= 0; i--) {
            bitBuffer = (bitBuffer << 1) | ((bits >> i) & 1);
            bitCount++;
            if (bitCount == 8) {
                out.write(bitBuffer);
                // Byte stuffing: a 0xFF data byte is followed by 0x00 so a decoder does not read
                // it as a marker.
                if (bitBuffer == 0xff) {
                    out.write(0);
                }
                bitBuffer = 0;
                bitCount = 0;
            }
        }
    }

    void writeHuffmanTable(int id, int bits[], int values[]) {
        out.write(id);
        for (int i = 0; i < 16; i++) {
            out.write(bits[i]);
        }
        for (int i = 0; i < values.length; i++) {
            out.write(values[i]);
        }
    }

    void writeMarker(int marker) {
        out.write(0xff);
        out.write(marker);
    }

    /**
     * Big-endian, keeping only the low 16 bits.
     */
    void writeShort(int value) {
        out.write((value >> 8) & 0xff);
        out.write(value & 0xff);
    }
}
