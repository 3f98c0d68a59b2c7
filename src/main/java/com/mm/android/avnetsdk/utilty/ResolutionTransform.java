/*
 * Translates between numeric image-size codes and pixel dimensions. GetWidthHeight and
 * GetFenbianLv hold the same two tables, one picked when the System argument is 0 and the other
 * for any other value, and return the width and height or their product. getImageSize runs the
 * other way, turning a width and height back into a code. The two tables differ only for codes 0
 * to 4 and 28, whose heights are smaller in the second table, and getImageSize accepts either
 * height for those codes. The class keeps no state.
 */
package com.mm.android.avnetsdk.utilty;

public class ResolutionTransform 
{
	/**
	 * Codes 0 to 10 have names here; the methods below write codes 10 to 29 as bare literals, so a
	 * code is just an int, and any value outside 0 to 29 is treated as unknown.
	 */
	public static final int IMAGE_SIZE_D1 = 0;
	public static final int IMAGE_SIZE_HD1 = 1;
	public static final int IMAGE_SIZE_BCIF = 2;
	public static final int IMAGE_SIZE_CIF = 3;
	public static final int IMAGE_SIZE_QCIF = 4;
	public static final int IMAGE_SIZE_VGA = 5;
	public static final int IMAGE_SIZE_QVGA = 6;
	public static final int IMAGE_SIZE_SVCD = 7;
	public static final int IMAGE_SIZE_QQVGA = 8;
	/**
	 * IMAGE_SIZE_UXGA maps to 800 x 592 in both tables below.
	 */
	public static final int IMAGE_SIZE_UXGA =9;
	public static final int IMAGE_SIZE_WUXGA =10;
	/**
	 * IMAGE_SIZE_END equals 11, yet both lookups and getImageSize also handle codes 11 to 29, so a
	 * loop bounded by this constant would not reach those codes.
	 */
	public static final int IMAGE_SIZE_END = 11;
	
	
	/**
	 * Returns a new two-element array, width at index 0 and height at index 1, for the given code.
	 * Example: code 2 with System 0 gives {704, 288}; the same code with System 1 gives {704,
	 * 240}. A code with no case gives {1, 1} rather than an error, so callers must check for that
	 * pair if they need to detect an unknown code.
	 */
	public static int[] GetWidthHeight(int enuResolution,int System)
    {
        // Starting at 1 rather than 0 means an unknown code yields a 1 x 1 size, so the product of
        // the two is 1, not 0.
        int nWidth = 1;
        int nHeight = 1;
        
        // System 为 0 时返回 PAL 制式下的分辨率，否则为 NTSC 制式
        if (System == 0)
        {
            // Table used when System is exactly 0. Codes 0 to 4 and 28 have the taller heights
            // here (576, 288 or 144); every other code has the same size as in the second table.
            switch (enuResolution)
            {
                case IMAGE_SIZE_D1:
                    nWidth = 704;
                    nHeight = 576;
                    break;
                case IMAGE_SIZE_HD1:
                    nWidth = 352;
                    nHeight = 576;
                    break;
                // This is the D1 width with the CIF height: 704 x 288.
                case IMAGE_SIZE_BCIF:
                    nWidth = 704;
                    nHeight = 288;
                    break;
                case IMAGE_SIZE_CIF:
                    nWidth = 352;
                    nHeight = 288;
                    break;
                // 176 x 144 is half of CIF in each direction, a quarter of its pixel count.
                case IMAGE_SIZE_QCIF:
                    nWidth = 176;
                    nHeight = 144;
                    break;
                case IMAGE_SIZE_VGA:
                    nWidth = 640;
                    nHeight = 480;
                    break;
                case IMAGE_SIZE_QVGA:
                    nWidth = 320;
                    nHeight = 240;
                    break;
                case IMAGE_SIZE_SVCD:
                    nWidth = 480;
                    nHeight = 480;
                    break;
                case IMAGE_SIZE_QQVGA:
                    nWidth = 160;
                    nHeight = 128;
                    break;
                case IMAGE_SIZE_UXGA:
                    nWidth = 800;
                    nHeight = 592;
                    break;
                // From here on the cases use bare numbers; 10 has the same value as
                // IMAGE_SIZE_WUXGA.
                case 10:
                    nWidth = 1024;
                    nHeight = 768;
                    break;
                case 11:
                    nWidth = 1280;
                    nHeight = 800;
                    break;
                case 12:
                    nWidth = 1280;
                    nHeight = 1024;
                    break;
                case 13:
                    nWidth = 1600;
                    nHeight = 1024;
                    break;
                case 14:
                    nWidth = 1600;
                    nHeight = 1200;
                    break;
                case 15:
                    nWidth = 1920;
                    nHeight = 1200;
                    break;
                // Code 16 breaks the rising order with a small 240 x 192 size, so the codes are
                // not sorted by size.
                case 16:
                    nWidth = 240;
                    nHeight = 192;
                    break;
                case 17:
                    nWidth = 1280;
                    nHeight = 720;
                    break;
                case 18:
                    nWidth = 1920;
                    nHeight = 1080;
                    break;
                case 19:
                    nWidth = 1280;
                    nHeight = 960;
                    break;
                case 20:
                    nWidth = 1872;
                    nHeight = 1480;
                    break;
                case 21:
                    nWidth = 3744;
                    nHeight = 1408;
                    break;
                case 22:
                	nWidth = 2048;
                    nHeight = 1536;
                    break;
                case 23:
                    nWidth = 2432;
                    nHeight = 2050;
                    break;
                case 24:
                    nWidth = 1216;
                    nHeight = 1024;
                    break;
                case 25:
                    nWidth = 1408;
                    nHeight = 1024;
                    break;
                case 26:
                    nWidth = 3296;
                    nHeight = 2472;
                    break;
                case 27:
                    nWidth = 2560;
                    nHeight = 1920;
                    break;
                // Code 28 is 960 x 576 here and 960 x 480 in the second table; it is the only code
                // above 4 whose size depends on System.
                case 28:
                    nWidth = 960;
                    nHeight = 576;
                    break;
                case 29:
                    nWidth = 960;
                    nHeight = 720;
                    break;
                // Any other code, including negatives and values above 29, leaves the 1 x 1
                // defaults.
                default:
                    break;
            }
        }
        else
        {
            // Table for every non-zero System, so 1, 2 or -1 all select it. Only codes 0 to 4 and
            // 28 differ from the first table, all by a shorter height; a size changed in one table
            // must also be changed here, in both tables of GetFenbianLv and in getImageSize for
            // the methods to keep agreeing.
            switch (enuResolution)
            {
                case IMAGE_SIZE_D1:
                    nWidth = 704;
                    nHeight = 480;
                    break;
                case IMAGE_SIZE_HD1:
                    nWidth = 352;
                    nHeight = 480;
                    break;
                case IMAGE_SIZE_BCIF:
                    nWidth = 704;
                    nHeight = 240;
                    break;
                case IMAGE_SIZE_CIF:
                    nWidth = 352;
                    nHeight = 240;
                    break;
                // QCIF height drops from 144 to 120 here, so the pixel count becomes 176 x 120 =
                // 21120 instead of 25344.
                case IMAGE_SIZE_QCIF:
                    nWidth = 176;
                    nHeight = 120;
                    break;
                case IMAGE_SIZE_VGA:
                    nWidth = 640;
                    nHeight = 480;
                    break;
                case IMAGE_SIZE_QVGA:
                    nWidth = 320;
                    nHeight = 240;
                    break;
                case IMAGE_SIZE_SVCD:
                    nWidth = 480;
                    nHeight = 480;
                    break;
                case IMAGE_SIZE_QQVGA:
                    nWidth = 160;
                    nHeight = 128;
                    break;
                case IMAGE_SIZE_UXGA:
                    nWidth = 800;
                    nHeight = 592;
                    break;
                case 10:
                    nWidth = 1024;
                    nHeight = 768;
                    break;
                case 11:
                    nWidth = 1280;
                    nHeight = 800;
                    break;
                case 12:
                    nWidth = 1280;
                    nHeight = 1024;
                    break;
                case 13:
                    nWidth = 1600;
                    nHeight = 1024;
                    break;
                case 14:
                    nWidth = 1600;
                    nHeight = 1200;
                    break;
                case 15:
                    nWidth = 1920;
                    nHeight = 1200;
                    break;
                case 16:
                    nWidth = 240;
                    nHeight = 192;
                    break;
                case 17:
                    nWidth = 1280;
                    nHeight = 720;
                    break;
                case 18:
                    nWidth = 1920;
                    nHeight = 1080;
                    break;
                case 19:
                    nWidth = 1280;
                    nHeight = 960;
                    break;
                case 20:
                    nWidth = 1872;
                    nHeight = 1480;
                    break;
                case 21:
                    nWidth = 3744;
                    nHeight = 1408;
                    break;
                case 22:
                    nWidth = 2048;
                    nHeight = 1536;
                    break;
                case 23:
                    nWidth = 2432;
                    nHeight = 2050;
                    break;
                case 24:
                    nWidth = 1216;
                    nHeight = 1024;
                    break;
                case 25:
                    nWidth = 1408;
                    nHeight = 1024;
                    break;
                case 26:
                    nWidth = 3296;
                    nHeight = 2472;
                    break;
                case 27:
                    nWidth = 2560;
                    nHeight = 1920;
                    break;
                // Code 28 keeps its width and loses 96 rows against the first table: 960 x 480.
                case 28:
                    nWidth = 960;
                    nHeight = 480;
                    break;
                case 29:
                    nWidth = 960;
                    nHeight = 720;
                    break;
                // Unknown codes fall through with the 1 x 1 defaults, the same as in the first
                // table.
                default:
                    break;
            }
        }
        // A fresh array is built on each call, so a caller may change it without affecting later
        // calls.
        return new int[] { nWidth, nHeight };
    }
	
	/**
	 * Returns width times height for the code, using the same tables as GetWidthHeight. Example:
	 * code 3 gives 352 x 288 = 101376 when System is 0 and 352 x 240 = 84480 otherwise; an unknown
	 * code gives 1. The largest entry, code 26, gives 3296 x 2472 = 8147712, well inside int
	 * range, so the product does not overflow for any listed code.
	 */
	public static int GetFenbianLv(int enuResolution,int System)
    {
        // Same 1 x 1 start as in GetWidthHeight, which is why an unknown code returns 1 and never
        // 0.
        int nWidth = 1;
        int nHeight = 1;
        
        // System 为 0 时按 PAL 制式计算，否则按 NTSC 制式
        if (System == 0)
        {
            // This switch repeats the first table of GetWidthHeight case for case; the two must
            // stay equal or the pixel count will not match the reported size.
            switch (enuResolution)
            {
                case IMAGE_SIZE_D1:
                    nWidth = 704;
                    nHeight = 576;
                    break;
                case IMAGE_SIZE_HD1:
                    nWidth = 352;
                    nHeight = 576;
                    break;
                case IMAGE_SIZE_BCIF:
                    nWidth = 704;
                    nHeight = 288;
                    break;
                case IMAGE_SIZE_CIF:
                    nWidth = 352;
                    nHeight = 288;
                    break;
                case IMAGE_SIZE_QCIF:
                    nWidth = 176;
                    nHeight = 144;
                    break;
                case IMAGE_SIZE_VGA:
                    nWidth = 640;
                    nHeight = 480;
                    break;
                case IMAGE_SIZE_QVGA:
                    nWidth = 320;
                    nHeight = 240;
                    break;
                case IMAGE_SIZE_SVCD:
                    nWidth = 480;
                    nHeight = 480;
                    break;
                case IMAGE_SIZE_QQVGA:
                    nWidth = 160;
                    nHeight = 128;
                    break;
                case IMAGE_SIZE_UXGA:
                    nWidth = 800;
                    nHeight = 592;
                    break;
                case 10:
                    nWidth = 1024;
                    nHeight = 768;
                    break;
                case 11:
                    nWidth = 1280;
                    nHeight = 800;
                    break;
                case 12:
                    nWidth = 1280;
                    nHeight = 1024;
                    break;
                case 13:
                    nWidth = 1600;
                    nHeight = 1024;
                    break;
                case 14:
                    nWidth = 1600;
                    nHeight = 1200;
                    break;
                case 15:
                    nWidth = 1920;
                    nHeight = 1200;
                    break;
                case 16:
                    nWidth = 240;
                    nHeight = 192;
                    break;
                case 17:
                    nWidth = 1280;
                    nHeight = 720;
                    break;
                case 18:
                    nWidth = 1920;
                    nHeight = 1080;
                    break;
                case 19:
                    nWidth = 1280;
                    nHeight = 960;
                    break;
                case 20:
                    nWidth = 1872;
                    nHeight = 1480;
                    break;
                case 21:
                    nWidth = 3744;
                    nHeight = 1408;
                    break;
                case 22:
                	nWidth = 2048;
                    nHeight = 1536;
                    break;
                case 23:
                    nWidth = 2432;
                    nHeight = 2050;
                    break;
                case 24:
                    nWidth = 1216;
                    nHeight = 1024;
                    break;
                case 25:
                    nWidth = 1408;
                    nHeight = 1024;
                    break;
                case 26:
                    nWidth = 3296;
                    nHeight = 2472;
                    break;
                case 27:
                    nWidth = 2560;
                    nHeight = 1920;
                    break;
                // As in GetWidthHeight, code 28 is 960 x 576 here, 552960 pixels.
                case 28:
                    nWidth = 960;
                    nHeight = 576;
                    break;
                case 29:
                    nWidth = 960;
                    nHeight = 720;
                    break;
                default:
                    break;
            }
        }
        else
        {
            // Same as the second table of GetWidthHeight; for example code 0 gives 704 x 480 =
            // 337920 instead of 704 x 576 = 405504.
            switch (enuResolution)
            {
                case IMAGE_SIZE_D1:
                    nWidth = 704;
                    nHeight = 480;
                    break;
                case IMAGE_SIZE_HD1:
                    nWidth = 352;
                    nHeight = 480;
                    break;
                case IMAGE_SIZE_BCIF:
                    nWidth = 704;
                    nHeight = 240;
                    break;
                case IMAGE_SIZE_CIF:
                    nWidth = 352;
                    nHeight = 240;
                    break;
                case IMAGE_SIZE_QCIF:
                    nWidth = 176;
                    nHeight = 120;
                    break;
                case IMAGE_SIZE_VGA:
                    nWidth = 640;
                    nHeight = 480;
                    break;
                case IMAGE_SIZE_QVGA:
                    nWidth = 320;
                    nHeight = 240;
                    break;
                case IMAGE_SIZE_SVCD:
                    nWidth = 480;
                    nHeight = 480;
                    break;
                case IMAGE_SIZE_QQVGA:
                    nWidth = 160;
                    nHeight = 128;
                    break;
                case IMAGE_SIZE_UXGA:
                    nWidth = 800;
                    nHeight = 592;
                    break;
                case 10:
                    nWidth = 1024;
                    nHeight = 768;
                    break;
                case 11:
                    nWidth = 1280;
                    nHeight = 800;
                    break;
                case 12:
                    nWidth = 1280;
                    nHeight = 1024;
                    break;
                case 13:
                    nWidth = 1600;
                    nHeight = 1024;
                    break;
                case 14:
                    nWidth = 1600;
                    nHeight = 1200;
                    break;
                case 15:
                    nWidth = 1920;
                    nHeight = 1200;
                    break;
                case 16:
                    nWidth = 240;
                    nHeight = 192;
                    break;
                case 17:
                    nWidth = 1280;
                    nHeight = 720;
                    break;
                case 18:
                    nWidth = 1920;
                    nHeight = 1080;
                    break;
                case 19:
                    nWidth = 1280;
                    nHeight = 960;
                    break;
                case 20:
                    nWidth = 1872;
                    nHeight = 1480;
                    break;
                case 21:
                    nWidth = 3744;
                    nHeight = 1408;
                    break;
                case 22:
                    nWidth = 2048;
                    nHeight = 1536;
                    break;
                case 23:
                    nWidth = 2432;
                    nHeight = 2050;
                    break;
                case 24:
                    nWidth = 1216;
                    nHeight = 1024;
                    break;
                case 25:
                    nWidth = 1408;
                    nHeight = 1024;
                    break;
                case 26:
                    nWidth = 3296;
                    nHeight = 2472;
                    break;
                case 27:
                    nWidth = 2560;
                    nHeight = 1920;
                    break;
                // Code 28 here gives 960 x 480 = 460800 pixels.
                case 28:
                    nWidth = 960;
                    nHeight = 480;
                    break;
                case 29:
                    nWidth = 960;
                    nHeight = 720;
                    break;
                default:
                    break;
            }
        }
        // Computed as int; with the listed sizes the result stays below 8.2 million.
        return nWidth*nHeight;
    }
	
	/**
	 * Maps a width and height back to a code by testing each known pair in turn and stopping at
	 * the first match. No pair appears under two codes, so the order of the checks does not change
	 * the answer. It undoes GetWidthHeight for both System values: for example 352 x 240 and 352 x
	 * 288 both give IMAGE_SIZE_CIF (3), and 960 x 480 gives 28.
	 */
	public static int getImageSize(int nWidth, int nHeight)
	{
		// -1 is returned when no pair matches, for example for the 1 x 1 that GetWidthHeight gives
		// an unknown code, or for 576 x 704, since width and height are not interchangeable.
		int ImageSize = -1;
		// Codes 0 to 4 and 28 test both the System 0 and non-zero heights, so the caller need not
		// know which System produced the size; codes 5 to 27 and 29 have one pair each.
		if ((nWidth == 704 && nHeight == 576) || (nWidth == 704 && nHeight == 480))
            ImageSize = IMAGE_SIZE_D1;
        else if ((nWidth == 352 && nHeight == 576) || (nWidth == 352 && nHeight == 480))
            ImageSize = IMAGE_SIZE_HD1;
        else if ((nWidth == 704 && nHeight == 288) || (nWidth == 704 && nHeight == 240))
            ImageSize = IMAGE_SIZE_BCIF;
        else if ((nWidth == 352 && nHeight == 288) || (nWidth == 352 && nHeight == 240))
            ImageSize = IMAGE_SIZE_CIF;
        else if ((nWidth == 176 && nHeight == 144) || (nWidth == 176 && nHeight == 120))
            ImageSize = IMAGE_SIZE_QCIF;
        else if (nWidth == 640 && nHeight == 480)
            ImageSize = IMAGE_SIZE_VGA;
        else if (nWidth == 320 && nHeight == 240)
            ImageSize = IMAGE_SIZE_QVGA;
        else if (nWidth == 480 && nHeight == 480)
            ImageSize = IMAGE_SIZE_SVCD;
        else if (nWidth == 160 && nHeight == 128)
            ImageSize = IMAGE_SIZE_QQVGA;
		else if (nWidth == 800 && nHeight == 592)
		    ImageSize = IMAGE_SIZE_UXGA;
		else if (nWidth == 1024 && nHeight == 768)
		    ImageSize = 10;
		else if (nWidth == 1280 && nHeight == 800)
		    ImageSize = 11;
		else if (nWidth == 1280 && nHeight == 1024)
		    ImageSize = 12;
		else if (nWidth == 1600 && nHeight == 1024)
		    ImageSize = 13;
		else if (nWidth == 1600 && nHeight == 1200)
		    ImageSize = 14;
		else if (nWidth == 1920 && nHeight == 1200)
		    ImageSize = 15;
		else if (nWidth == 240 && nHeight == 192)
		    ImageSize = 16;
		else if (nWidth == 1280 && nHeight == 720)
		    ImageSize = 17;
		else if (nWidth == 1920 && nHeight == 1080)
		    ImageSize = 18;
		else if (nWidth == 1280 && nHeight == 960)
		    ImageSize = 19;
		else if (nWidth == 1872 && nHeight == 1480)
		    ImageSize = 20;
		else if (nWidth == 3744 && nHeight == 1408)
		    ImageSize = 21;
		else if (nWidth == 2048 && nHeight == 1536)
		    ImageSize = 22;
		else if (nWidth == 2432 && nHeight == 2050)
		    ImageSize = 23;
		else if (nWidth == 1216 && nHeight == 1024)
		    ImageSize = 24;
		else if (nWidth == 1408 && nHeight == 1024)
		    ImageSize = 25;
		else if (nWidth == 3296 && nHeight == 2472)
		    ImageSize = 26;
		else if (nWidth == 2560 && nHeight == 1920)
		    ImageSize = 27;
		else if ((nWidth == 960 && nHeight == 576) || (nWidth == 960 && nHeight == 480))
		    ImageSize = 28;
		else if (nWidth == 960 && nHeight == 720)
		    ImageSize = 29;
        // Example: 1280 x 720 matches the code 17 check and returns 17; 1280 x 721 matches nothing
        // and returns -1.
        return ImageSize;
	}
}
