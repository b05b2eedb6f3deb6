/*
 * Applies per-pixel colour effects, neighbourhood filters, resizing, a lens distortion and simple
 * fill helpers to MIDP images. Most methods read the source into an ARGB int array with getRGB and
 * build a new image from a fresh array with createRGBImage. setEffect dispatches on a mode code:
 * kernel modes go to core with a CORE_ table, edge, glass and median modes go to their own
 * methods, and the rest are handled pixel by pixel inline. Neighbourhood methods clamp coordinates
 * to the border, so edge pixels reuse their nearest neighbours. The lens needs initLens before
 * imageLens, since both share the static max, glassnew and glassold.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of utilities for image manipulation (grayscale, sepia, soften etc).
 */
public class ImageEffects
{

  public static final String LICENCE =
      "@(#)ImageEffects.java 1.6 09/09/10\n" +
      "Copyright (c) 2009 Anton Velesky. All Rights Reserved.\n\n" +
      "This software is the confidential and proprietary information of Anton\n" +
      "Velesky. (\"Confidential Information\").  You shall not\n" +
      "disclose such Confidential Information and shall use it only in\n" +
      "accordance with the terms of the license agreement you entered into\n" +
      "with Velesky.\n\n" +
      "VELESKY MAKES NO REPRESENTATIONS OR WARRANTIES ABOUT THE\n" +
      "SUITABILITY OF THE SOFTWARE, EITHER EXPRESS OR IMPLIED, INCLUDING\n" +
      "BUT NOT LIMITED TO THE IMPLIED WARRANTIES OF MERCHANTABILITY,\n" +
      "FITNESS FOR A PARTICULAR PURPOSE, OR NON-INFRINGEMENT.\n" +
      "VELESKY SHALL NOT BE LIABLE FOR ANY DAMAGES\n" +
      "SUFFERED BY LICENSEE AS A RESULT OF USING, MODIFYING OR\n" +
      "DISTRIBUTING THIS SOFTWARE OR ITS DERIVATIVES.";

  /**
   * Codes tested with == in setEffect; the fields are not final, so reassigning one changes which
   * branch a caller's number reaches. Codes 1, 2, 3, 6 and 10 are handled pixel by pixel, all
   * others through a filter method.
   */
  public static int GRAY_SCALE_MODE      = 1;
  public static int INVERT_COLOURS_MODE  = 2;
  public static int SEPIA_MODE           = 3;
  public static int SOFTEN_MODE          = 4;
  public static int EMBOSS_MODE          = 5;
  public static int STATIC_MODE          = 6;
  public static int EDGE_SOB_MODE        = 7;
  public static int EDGE_LAP_MODE        = 8;
  public static int GLASS_MODE           = 9;
  public static int SOLARIZE_MODE        = 10;
  public static int MEDIAN_MODE          = 11;
  public static int SHARP_MODE           = 12;
  public static int CONTOUR_MODE         = 13;
  public static int RELIEF_MODE          = 14;
  public static int MOTION_BLUR_MODE     = 15;
  
  /**
   * Approximation of pi used by initLens for its falloff curve.
   */
  public static double PI = 3.1415926;

  /**
   * Lens radius set by initLens, raised to at least 5; it sizes both 2*max square offset tables.
   */
  public static int max;
  /**
   * Working arrays for imageLens, reallocated on every call; methods that declare a local buffer
   * shadow this field.
   */
  public static int[] picture, buffer;
  /**
   * Flat offsets from the image centre, one per lens pixel, filled by initLens: glassnew gives
   * destination offsets, glassold source offsets.
   */
  public static int[][] glassnew, glassold;

//- first row: kernel width, kernel height, divisor, offset
//- second row: kernel weights, row by row starting from the upper left corner
  public static int CORE_SOFTEN[][] =
  {
    {3, 3, 16, 0},
    { 1,  2,  1,
      2,  4,  2,
      1,  2,  1 } // 3x3 soften
  };

  /**
   * Result is the centre minus the lower-right neighbour plus 128, so a flat area becomes mid grey
   * 128 in each channel.
   */
  public static int CORE_EMBOSS[][] =
  {
    { 3, 3, 1, 128 },
    {  0,  0,  0,
       0,  1,  0,
       0,  0, -1 } // 3x3 emboss
  };

  /**
   * Weights sum to 3 and the divisor is 3, so a flat area keeps its value: all samples 100 gives
   * (1100 - 800) / 3 = 100.
   */
  public static int CORE_SHARP[][] =
  {
    { 3, 3, 3, 0 },
    { -1, -1, -1,
      -1, 11, -1,
      -1, -1, -1 } // 3x3 sharpness
  };

  /**
   * Weights sum to 0, so flat areas go to 0 and only changes in value stay bright.
   */
  public static int CORE_CONTOUR[][] =
  {
    { 3, 3, 1, 0 },
    { -1, -1, -1,
      -1,  8, -1,
      -1, -1, -1 } // 3x3 Laplas contour
  };

  /**
   * Upper-left plus centre minus lower-right sums to 1 with divisor 1, so flat areas keep their
   * value.
   */
  public static int CORE_RELIEF[][] =
  {
    {3, 3, 1, 0},
    {  1,  0,  0,
       0,  1,  0,
       0,  0, -1 } // 3x3 relief
  };

  /**
   * Fifteen columns by three rows holding fifteen ones, averaged by the divisor 15; the ones sit
   * left in the top row, central in the middle row and right in the bottom row, giving a diagonal
   * streak.
   */
  public static int CORE_MOTION_BLUR[][] =
  {
    {15, 3, 15, 0},
    {  1,  1,  1,  1,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,
       0,  0,  0,  0,  1,  1,  1,  1,  1,  1,  1,  0,  0,  0,  0,
       0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  1,  1,  1,  1 } // 15x3 motion blur
  };

  /**
   * Shared generator for random; supGlass creates it before its loop and sets it back to null
   * afterwards, so random throws NullPointerException while rnd is unset.
   */
  static Random rnd = null;

  /**
   * Image effect according to the image and mode.
   */
  public static Image setEffect(Image source, int mode)
  {
    // cores for filters
    if (mode == SOFTEN_MODE)
    {
      return core(source, CORE_SOFTEN);
    }
    else if (mode == EMBOSS_MODE)
    {
      return core(source, CORE_EMBOSS);
    }
    else if (mode == EDGE_SOB_MODE)
    {
      // Edge, glass and median modes use their own neighbourhood code instead of a CORE_ table.
      return supSobelEdge(source);
    }
    else if (mode == EDGE_LAP_MODE)
    {
      return supLaplaceEdge(source);
    }
    else if (mode == GLASS_MODE)
    {
      return supGlass(source);
    }
    else if (mode == MEDIAN_MODE)
    {
      return supMedian(source);
    }
    else if (mode == SHARP_MODE)
    {
      return core(source, CORE_SHARP);
    }
    else if (mode == CONTOUR_MODE)
    {
      return core(source, CORE_CONTOUR);
    }
    else if (mode == RELIEF_MODE)
    {
      return core(source, CORE_RELIEF);
    }
    else if (mode == MOTION_BLUR_MODE)
    {
      return core(source, CORE_MOTION_BLUR);
    }
    // others
    int w = source.getWidth();
    int h = source.getHeight();
    int rgbdata[] = new int[w * h];
    source.getRGB(rgbdata, 0, w, 0, 0, w, h);
    // Dropping the reference before requesting collection lets the source be reclaimed while the
    // array is in use, if the caller holds no other reference.
    source = null;
    System.gc();
    Image image = null;
    for (int i = 0; i < rgbdata.length; i++)
    {
      // The arithmetic shift sign-extends alpha of 128 and above to a negative number, but the
      // later a << 24 keeps only the low byte, so the original alpha is restored.
      int a = (rgbdata[i] & 0xff000000) >> 24;
      int r = (rgbdata[i] & 0x00ff0000) >> 16;
      int g = (rgbdata[i] & 0x0000ff00) >> 8;
      int b = rgbdata[i] & 0x000000ff;
      if (mode == GRAY_SCALE_MODE)
      {
        // Weighted luminance; r=200, g=100, b=50 gives 60 + 59 + 5.5 = 124.5, truncated to 124.
        int c = (int)(0.3 * r + 0.59 * g + 0.11 * b);
        r = c;
        g = c;
        b = c;
      }
      else if (mode == INVERT_COLOURS_MODE)
      {
        r = 255 - r;
        g = 255 - g;
        b = 255 - b;
      }
      else if (mode == SEPIA_MODE)
      {
        int c = (int)(0.3 * r + 0.59 * g + 0.11 * b);
        // Tints the grey towards brown: grey 124 becomes r=158, g=124, b=75, with red capped at
        // 255 and blue floored at 0.
        r = c + 34;
        if (r > 255) r = 255;
        g = c;
        b = c - 49;
        if (b < 0) b = 0;
      }
      else if (mode == STATIC_MODE)
      {
        int c = (int)(0.3 * r + 0.59 * g + 0.11 * b);
        // Thresholds to pure black or white; a grey of exactly 128 becomes black.
        if (c > 128)
        {
          c = 255;
        }
        else
        {
          c = 0;
        }
        r = c;
        g = c;
        b = c;

      }
      if (mode == SOLARIZE_MODE)
      {
        // Folds each channel around 159/160: 159 and 160 map to 255, 255 maps to 65, and 0 maps to
        // -63, clamped to 0.
        r = Math.max( 0, Math.min( 255 - ( r > 159 ?  2 * ( r - 160 ) : 2 * ( 159 - r ) ), 255 ) );
        g = Math.max( 0, Math.min( 255 - ( g > 159 ?  2 * ( g - 160 ) : 2 * ( 159 - g ) ), 255 ) );
        b = Math.max( 0, Math.min( 255 - ( b > 159 ?  2 * ( b - 160 ) : 2 * ( 159 - b ) ), 255 ) );
      }
      rgbdata[i] = (a << 24) | (r << 16) | (g << 8) | b;
    }
    // true keeps the per-pixel alpha carried through from the source.
    image = Image.createRGBImage(
                                 rgbdata, w, h, true);
    rgbdata = null;
    System.gc();
    return image;
  }
  
  
  //----------------------------- Borders LaplaceEdge ----------------------------------------
  public static Image supLaplaceEdge(Image source)
  {
    int w = source.getWidth();
    int h = source.getHeight();
    int rgbdata[] = new int[w * h];
    int buffer[]  = new int[w * h];
    source.getRGB(rgbdata, 0, w, 0, 0, w, h);
    source = null;
    System.gc();
    int color = 0;
    // Weights sum to zero (24 against twenty-four -1s), so a uniform area gives s = 0, which the
    // inversion turns into white; each luminance is truncated to int before weighting.
    int matrix[][] =
    {
      {-1, -1, -1, -1, -1},
      {-1, -1, -1, -1, -1},
      {-1, -1, 24, -1, -1},
      {-1, -1, -1, -1, -1},
      {-1, -1, -1, -1, -1},
    };
    for (int y = 0; y < h ; y ++) // y-coordinate
    {
      for (int x = 0; x < w; x ++) // x-coordinate
      {
        int s = 0, addr, xx;
        for (int i = -2; i <= 2; i ++) // convolution
        {
          // Clamping repeats the edge row or column near the border instead of reading outside the
          // array.
          xx = Math.max(Math.min(x + i, w - 1), 0);
          for (int j = -2; j <= 2; j ++)
          {
            addr = Math.max(Math.min(y + j, h - 1), 0);
            s += (int)(0.3 *  ( (rgbdata[xx + addr * w] & 0x00ff0000) >> 16 ) +
                       0.59 * ( (rgbdata[xx + addr * w] & 0x0000ff00) >> 8 ) +
                       0.11 * (rgbdata[xx + addr * w] & 0x000000ff)) * matrix[i + 2][j + 2];
          }
        }
        if (s > 255) s = 255;
        if (s < 0) s = 0;
        // Inversion makes strong responses dark on a white field; any s of 255 or more becomes
        // black, any negative s white.
        int GS = 255 - s; // negative version
        color = 0xFF000000 | (GS << 16) | (GS << 8) | GS;
        buffer[x + y * w] = color;
      }
    }
    // false gives an opaque image, matching the alpha byte forced to FF.
    source = Image.createRGBImage(buffer, w, h, false);
    buffer = null;
    System.gc();
    return source;
  }


  //----------------------------- Borders SobelEdge ----------------------------------------
  public static Image supSobelEdge(Image source)
  {
    int w = source.getWidth();
    int h = source.getHeight();
    int rgbdata[] = new int[w * h];
    int buffer[]  = new int[w * h];
    source.getRGB(rgbdata, 0, w, 0, 0, w, h);
    source = null;
    System.gc();
    int color = 0;
    int mx[][] =
    {
      {-1, 0, 1},
      {-2, 0, 2},
      {-1, 0, 1},
    };
    int my[][] =
    {
      {1, 2, 1},
      {0, 0, 0},
      {-1, -2, -1},
    };
    for (int y = 0; y < h ; y ++) // y-coordinate
    {
      for (int x = 0; x < w; x ++) // x-coordinate
      {
        int sx = 0, sy = 0, addr, xx;
        for (int i = -1; i <= 1; i ++) // convolution
        {
          xx = Math.max(Math.min(x + i, w - 1), 0);
          for (int j = -1; j <= 1; j ++)
          {
            addr = Math.max(Math.min(y + j, h - 1), 0);
            int s = (int)(0.3 *  ( (rgbdata[xx + addr * w] & 0x00ff0000) >> 16 ) +
                          0.59 * ( (rgbdata[xx + addr * w] & 0x0000ff00) >> 8 )  +
                          0.11 * (rgbdata[xx + addr * w] & 0x000000ff));
            // Both matrices are indexed by horizontal offset i first and vertical offset j second,
            // so each row of mx and my weighs one column of neighbours.
            sx += s * mx[i + 1][j + 1];
            sy += s * my[i + 1][j + 1];
          }
        }
        // Absolute responses are summed, inverted and clamped: flat areas give 0 and stay white, a
        // total of 255 or more becomes black.
        int GS = Math.max(Math.min(255 - (Math.abs(sx) + Math.abs(sy)), 255), 0); // negative version
        color = 0xFF000000 | (GS << 16) | (GS << 8) | GS;
        buffer[x + y * w] = color;
      }
    }
    source = Image.createRGBImage(buffer, w, h, false);
    buffer = null;
    System.gc();
    return source;
  }


  //-------------------------------- Glass -------------------------------------------------------------
  public static Image supGlass(Image source)
  {
    int w = source.getWidth();
    int h = source.getHeight();
    int rgbdata[] = new int[w * h];
    int buffer[]  = new int[w * h];
    source.getRGB(rgbdata, 0, w, 0, 0, w, h);
    source = null;
    System.gc();
    int x1 = 0, y1 = 0;
    rnd = new Random();
    for (int i = 0; i < w; i ++)
    {
      for (int j = 0; j < h; j ++)
      {
        // Each output pixel copies a source pixel shifted by -5 to 4 in each direction, wrapping
        // to the opposite edge; adding w or h keeps the sum non-negative while that dimension is
        // at least 5. With w=100, i=0 and shift -3 it reads column 97.
        x1 = (w + i + random(-5, 5)) % w;
        y1 = (h + j + random(-5, 5)) % h;
        if ((x1 >= 0) && (x1 < w) && (y1 >= 0) && (y1 < h))
        {
          buffer[i + j * w] = rgbdata[x1 + y1 * w];
        }
      }
    }
    rnd = null;
    source = Image.createRGBImage(buffer, w, h, true);
    buffer = null;
    System.gc();
    return source;
  }


   //---------------------------------------------- Median ----------------------------------------------------
  public static Image supMedian(Image source)
  {
    int w = source.getWidth();
    int h = source.getHeight();
    int rgbdata[] = new int[w * h];
    int buffer[]  = new int[w * h];
    source.getRGB(rgbdata, 0, w, 0, 0, w, h);
    source = null;
    System.gc();
    int a, xImage, yImage;
    // Scratch windows reused for every pixel, each holding one channel of the 25 samples from the
    // clamped 5x5 neighbourhood.
    int red[] = new int[25];
    int grn[] = new int[25];
    int blu[] = new int[25];
    for (int x = 0; x < w; x ++)
    {
      for (int y = 0; y < h; y ++)
      {
        a = (rgbdata[x + y * w] & 0xff000000) >> 24;
        for (int i = -2; i <= 2; i ++) // convolution
        {
          xImage = Math.max(Math.min(x + i, w - 1), 0);
          for (int j = -2; j <= 2; j ++)
          {
            yImage = Math.max(Math.min(y + j, h - 1), 0);
            red[i + 2 + (j + 2) * 5 ] = ( rgbdata[xImage + yImage * w] & 0x00ff0000) >> 16;
            grn[i + 2 + (j + 2) * 5 ] = ( rgbdata[xImage + yImage * w] & 0x0000ff00) >> 8;
            blu[i + 2 + (j + 2) * 5 ] =   rgbdata[xImage + yImage * w] & 0x000000ff;
          }
        }
        // Each channel takes its own median, so the output colour need not match any single
        // neighbour; alpha comes from the centre pixel.
        buffer[x + y * w] = (a << 24) | (sortMedian5x5(red) << 16) |
                            (sortMedian5x5(grn) << 8) | sortMedian5x5(blu);
      }
    }
    source = Image.createRGBImage(buffer, w, h, true);
    buffer = null;
    System.gc();
    return source;
  }

  /**
   * Bubble-sorts the array in place into ascending order and returns element 12, the middle of 25
   * values; the caller's array is left sorted and must have at least 13 elements.
   */
  public static int sortMedian5x5(int[] a)
  {
    for(int i = a.length - 1; i > 0; i --)
    {
     for(int j = 0; j < i; j ++)
     {
      if (a[j]> a[j + 1])
      {
        int b = a[j];
        a[j] = a[j + 1];
        a[j + 1] = b;
      }
     }
    }
    return a[12]; // median
  }


  //--------------------------------- Core filters ---------------------------------------------------
  public static Image core(Image source, int[][] matrix)
  {
    int w = source.getWidth();
    int h = source.getHeight();
    int rgbdata[] = new int[w * h];
    source.getRGB(rgbdata, 0, w, 0, 0, w, h);
    source = null;
    System.gc();
    int[] buffer = new int[w * h];
    int color = 0, a = 0, r = 0, g = 0, b = 0;
    // The header row of the kernel table supplies size, divisor and offset; a divisor of 0 would
    // throw ArithmeticException in the division below.
    int divisor = matrix[0][2];
    int offset = matrix[0][3];
    int kernelWidth = matrix[0][0];
    int kernelHeight = matrix[0][1];
    // convolution
    for (int x = 0; x < w; x ++)
    {
      for (int y = 0; y < h; y ++)
      {
        int red = 0, grn = 0, blu = 0, xImage, yImage;
        // Offsets run from -(size/2) to size/2, so odd sizes cover the kernel exactly; width 15
        // gives i = -7..7.
        for (int i = -(kernelWidth / 2); i <= (kernelWidth / 2); i ++)
        {
          xImage = Math.max(Math.min(x + i, w - 1), 0); // do not allow to run out of range
          for (int j = -(kernelHeight / 2); j <= (kernelHeight / 2); j ++)
          {
            yImage = Math.max(Math.min(y + j, h - 1), 0);
            int p = ( rgbdata[xImage + yImage * w] & 0x00ff0000) >> 16;
            int q = ( rgbdata[xImage + yImage * w] & 0x0000ff00) >> 8;
            int k =   rgbdata[xImage + yImage * w] & 0x000000ff;
            // Flat index into the weight row: column i + width/2 plus row j + height/2 times
            // width, matching the row-by-row layout of the tables.
            red += p * matrix[1][i + kernelWidth / 2 + (j + kernelHeight / 2) * kernelWidth];
            grn += q * matrix[1][i + kernelWidth / 2 + (j + kernelHeight / 2) * kernelWidth];
            blu += k * matrix[1][i + kernelWidth / 2 + (j + kernelHeight / 2) * kernelWidth];
          }
        }
        // Alpha is copied from the centre pixel, not filtered.
        a = (rgbdata[x + y * w] & 0xff000000)  >> 24;
        // Integer division truncates toward zero before the offset is added; each channel is then
        // clamped to 0..255.
        r = red / divisor + offset;
        g = grn / divisor + offset;
        b = blu / divisor + offset;
        if (r > 255) r = 255;
        if (g > 255) g = 255;
        if (b > 255) b = 255;
        if (r < 0) r = 0;
        if (g < 0) g = 0;
        if (b < 0) b = 0;
        color = (a << 24) | (r << 16) | (g << 8) | b;
        buffer[x + y * w] = color;
      }
    }
    System.gc();
    source = Image.createRGBImage(buffer, w, h, true);
    buffer = null;
    System.gc();
    return source;
  }


  /**
   * Resize an image by an arbitrary factor, using bilinear filtering or
   * nearest-neighbour sampling.
   */
  public static final Image resizeImage(Image image, int newWidth, int newHeight, boolean bilinear) {
    if (image == null)
        return null;
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();

    // Intermediate images that may be passed to garbage collection
    int source[] = new int[imageWidth * imageHeight];
    image.getRGB(source, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    image = null;
    System.gc();
    int input[] = new int[newWidth * newHeight]; // new sink

    if (source != null && input != null) {
        int ySX, xSX, y, x;
        // Step per output pixel in 12-bit fixed point, spanning width-1 source pixels; 101 wide to
        // 50 gives (100 << 12) / 50 = 8192, two source pixels per step. A zero new width or height
        // throws ArithmeticException here.
        int sx = (((imageWidth-1)<<12) / newWidth); // source image step x
        int sy = (((imageHeight-1)<<12) / newHeight); // source image step y
        int tw = 0; // source image row offset (width)
        int i = 0; // counter current sink index
        if (bilinear) {
            // weight the four neighbouring source points p1..p4 (12 bit fixed point)
            for (y = 0, ySX = 0; y < newHeight; i+= newWidth, y++,
              ySX += sy, tw = (ySX>>12) * imageWidth) {
                for (x = xSX = 0; x < newWidth; x++, xSX += sx) {
                    // Because the steps span less than imageWidth-1 pixels, xSX >> 12 stays at
                    // most imageWidth-2 when the width is at least 2, so the +1 and +imageWidth
                    // neighbours stay inside the array; rows work the same way.
                    int p1 = source[(xSX>>12) + tw];
                    int p2 = source[(xSX>>12) + tw + 1];
                    int p3 = source[(xSX>>12) + tw + imageWidth];
                    int p4 = source[(xSX>>12) + tw + imageWidth + 1];
                    // The fraction within the pixel and its complement always add to 4096; xSX =
                    // 6144 gives rx = 2048, weighting p1 and p2 equally.
                    int rx = xSX & 0x0FFF; // calc relative sx
                    int rxr = 0x1000 - rx; // relative sx inverse
                    int ry = ySX & 0x0FFF; // relative sy
                    // Each channel is blended across and then down, shifting right by 12 after
                    // each stage so it stays within 0..255, which lets the shifted channels be
                    // joined with + without carrying into one another.
                    int ryr = 0x1000 - ry; // relative sy inverse
                    // alpha component
                    input[i + x] =
                      ((((((((p1 & 0xFF000000)>>>24) * rxr + ((p2 & 0xFF000000)>>>24) * rx)>>>12) * ryr) +
                      (((((p3 & 0xFF000000)>>>24) * rxr + ((p4 & 0xFF000000)>>>24) * rx)>>>12) * ry)))>>>12<<24) +
                      // R component
                      ((((((((p1 & 0x00FF0000)>>>16) * rxr + ((p2 & 0x00FF0000)>>>16) * rx)>>>12) * ryr) +
                      (((((p3 & 0x00FF0000)>>>16) * rxr + ((p4 & 0x00FF0000)>>>16) * rx)>>>12) * ry)))>>>12<<16) +
                      // G component
                      ((((((((p1 & 0x0000FF00)>>>8) * rxr + ((p2 & 0x0000FF00)>>>8) * rx)>>>12) * ryr) +
                      (((((p3 & 0x0000FF00)>>>8) * rxr + ((p4 & 0x0000FF00)>>>8) * rx)>>>12) * ry)))>>>12<<8) +
                      // B component
                      (((((p1 & 0x000000FF) * rxr + (p2 & 0x000000FF) * rx)>>>12) * ryr) +
                      (((((p3 & 0x000000FF)) * rxr + (p4 & 0x000000FF) * rx)>>>12) * ry)>>>12);
                }
            }
      }
      else
      {
        // nearest-neighbour sampling, starting from the middle of the first pixel
        for (y = 0, ySX = 2048; y < newHeight; i += newWidth, y++,
          ySX += sy, tw = (ySX>>12) * imageWidth) {
            // Starting at 2048, half a pixel, samples pixel centres, so each output takes the
            // source pixel nearest its scaled position instead of always the left one.
            for (x = 0, xSX = 2048; x < newWidth; x++, xSX += sx) {
                input[i + x] = source[tw + (xSX>>12)];
            }
        }
      }
    }
    source = null;
    System.gc();   // subject for gc: used source
    // true keeps the source alpha, including the interpolated alpha of the bilinear path.
    image = Image.createRGBImage(input, newWidth, newHeight, true);
    System.gc();
    return image;
  }


//------------------------ Lens ----------------------------------------
  public static final void initLens(int _radius, int _width)
  {
    // _width must equal the row length of images later passed to imageLens, because the tables
    // hold flat offsets.
    max = _radius;
    if(max < 5) max = 5;
    glassnew = new int[2 * max][2 * max];
    glassold = new int[2 * max][2 * max];
    for(int y = -max; y < max; y ++)
    {
      for(int x = -max; x < max; x ++)
      {
        // Falloff factor: 1 at the centre and falling with distance; it would reach 0 at 2.2*max,
        // but the corners lie at about 1.41*max, so it stays positive.
        double turn = Math.sin(PI / 2 + PI / 2 / (max * 2.2) * Math.sqrt(y * y + x * x));
        // y is used as the column offset and x, multiplied by _width, as the row offset; source
        // offsets are halved, so a patch half the lens size is spread over the lens area.
        glassnew[y + max][x + max] = (int)(y * turn) + (int)(x * turn) * _width;
        glassold[y + max][x + max] = y / 2 + (x / 2) * _width;
      }
    }
  }


  public static final Image imageLens(Image paintimage)
  {
    // Linear index of the image centre, the origin for both offset tables.
    int w = paintimage.getWidth() / 2 + (paintimage.getHeight() / 2) * paintimage.getWidth();
    // Requires initLens to have set max and the tables first.
    picture = new int[paintimage.getWidth() * paintimage.getHeight()];
    buffer  = new int[paintimage.getWidth() * paintimage.getHeight()];
    paintimage.getRGB(picture, 0, paintimage.getWidth(), 0, 0, paintimage.getWidth(), paintimage.getHeight());
    // Only the 2*max square is written; the rest of buffer stays zero, which createRGBImage with
    // alpha makes fully transparent. Centre plus every offset must fall inside the image array.
    for(int y = 0; y < 2 * max; y ++)
    {
      for(int x = 0; x < 2 * max; x ++)
      {
        buffer[w + glassnew[y][x]] = picture[w + glassold[y][x]];
      }
    }
    return Image.createRGBImage(buffer, paintimage.getWidth(), paintimage.getHeight(), true);
  }


  public static Image createCheckedField(int Color1, int Color2, int width, int height, int size)
  {
    Image image = Image.createImage(width, height);
    Graphics g = image.getGraphics();
    g.setColor(Color1);
    g.fillRect(0, 0, width, height);
    g.setColor(Color2);
    boolean flag = false;
    int _size = size * 2;
    int x, y = 0;
    // Columns of size-wide squares start at 0 or size in turn and step by 2*size, giving a
    // checkerboard; with size 10, column 0 fills y=0, 20, … and column 10 fills y=10, 30, ….
    for (x = 0; x < width; x += size)
    {
      y = flag? size : 0;
      flag = !flag;
      for (; y < height; y += _size)
      {
        g.fillRect(x, y, size, size);
      }
    }
    return image;
  }
   /**
    * Draws the string at the eight positions around (x, y) but not at (x, y) itself, giving a
    * one-pixel outline in the current colour.
    */
   public static void drawString(Graphics g, String s, int x, int y, int anchor) {
    g.drawString(s, x, y-1, anchor);
    g.drawString(s, x+1, y-1, anchor);
    g.drawString(s, x+1, y, anchor);
    g.drawString(s, x+1, y+1, anchor);
    g.drawString(s, x, y+1, anchor);
    g.drawString(s, x-1, y+1, anchor);
    g.drawString(s, x-1, y, anchor);
    g.drawString(s, x-1, y-1, anchor);
}


  /**
   * Returns a width by height image filled with ARGBColor. With argb set, the alpha byte is kept
   * through createRGBImage; if that array cannot be allocated, or when argb is false, a mutable
   * image is painted with setColor, which ignores the top byte, so the result is opaque.
   */
  public static Image createDrap(int ARGBColor, int width, int height, boolean argb)
  {
     if(argb){
       try{
       int[] rgbData = new int[(width * height)];
       for (int i = 0; i < rgbData.length; i ++)
       {
         rgbData[i] = ARGBColor;
       }
         return Image.createRGBImage(rgbData, width, height, true);
        }catch(OutOfMemoryError e){
            Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(ARGBColor);
        g.fillRect(0, 0, width, height);
        return image;
        }
      } else{
    Image image = Image.createImage(width, height);
    Graphics g = image.getGraphics();
    g.setColor(ARGBColor);
    g.fillRect(0, 0, width, height);
    return image;
     }
  }

  /**
   * Returns min plus a value from 0 to 9, so random(-5, 5) gives -5..4; it reads the shared rnd,
   * which must be set first.
   */
  public static int random(int min, int max) {
      return min + rnd.nextInt(10);
  }
  /**
   * Package-private constructor; it prints two lines to standard output and sets no state.
   */
  ImageEffects()
  {
    System.out.println("ANTON VELESKY");
    System.out.println("VELESKY IS NOT FREE SOFTWARE");
  }
}
