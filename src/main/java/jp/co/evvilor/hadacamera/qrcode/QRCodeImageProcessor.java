package jp.co.evvilor.hadacamera.qrcode;

import android.graphics.Bitmap;
import android.graphics.YuvImage;

/**
 * A processor class which is related to an image including QRCode.
 * 
 */
class QRCodeImageProcessor {

	/**
	 * Return a bitmap instance converted from YuvImage data in order to
	 * execute an QR Code picker.
	 *
	 * @param image
	 *           YuvImage data
	 * @return Bitmap instance which is converted from YuvImage data
	 */
	public static Bitmap yuvToBitmap(YuvImage image) {
		// Expects width*height luma bytes followed by rows of interleaved V,U pairs, with one pair
		// per 2x2 pixel block.
		byte[] yuv = image.getYuvData();

		final int imgWidth = image.getWidth();
		final int imgHeight = image.getHeight();
		final int frameSize = imgWidth * imgHeight;

		int pix[] = new int[frameSize];
		int r, g, b, y, u = 0, v = 0;
		for (int j = 0, ypos = 0; j < imgHeight; j++) {
			// Each chroma row serves two luma rows. For example, rows 4 and 5 both read chroma row
			// 2.
			int uvpos = imgWidth * imgHeight + (j >> 1) * imgWidth;
			for (int i = 0; i < imgWidth; i++) {
				y = 0xff & (yuv[ypos]);
				y -= 16;
				if (y < 0) {
					y = 0;
				}
				// chroma bytes are interleaved as V then U
				if ((i & 1) == 0) {
					v = 0xff & (yuv[uvpos++]);
					v = v - 128;
					u = 0xff & (yuv[uvpos++]);
					u = u - 128;
				}
				y = (1192 * y);
				r = y + (1634 * v);
				g = y - (833 * v) - (400 * u);
				b = y + (2066 * u);

				// Each channel is clamped to 0..262143, which is 2^18-1. The packing then takes
				// bits 10..17 of each one: r<<6, g>>2 and b>>10 all put the value/1024 into its
				// own byte.
				if (r < 0) {
					r = 0;
				} else if (r > 262143) {
					r = 262143;
				}
				if (g < 0) {
					g = 0;
				} else if (g > 262143) {
					g = 262143;
				}
				if (b < 0) {
					b = 0;
				} else if (b > 262143) {
					b = 262143;
				}
				// rgb(RGB形式)形式にデコードする
				pix[ypos] = ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff) | 0xff000000;
				ypos++;
			}
		}

		// RGB_565 keeps only the top 5 or 6 bits of each channel.
		return Bitmap.createBitmap(pix, 0, imgWidth, imgWidth, imgHeight, Bitmap.Config.RGB_565);
	}

	/**
	 * Return a YUVImage instanc rotated 90 degrees. This internal format of YUVImage data set an U and V data after the Y data,
	 * YUVImage data are refered by {@link YuvImage#getYuvData()}. YUV to RGB is {@link #yuvToBitmap(YuvImage)}.
	 *
	 * @param image
	 *           YuvImage
	 * @return rotated YuvImage
	 */
	public static YuvImage rotateYuvImage90(YuvImage image) {
		byte[] yuv = image.getYuvData();

		final int width = image.getWidth();
		final int height = image.getHeight();
		final int ySize = width * height;
		// The chroma plane is half the luma size. For example, 640x480 gives 307200 Y bytes plus
		// 153600 chroma bytes.
		final int uvSize = ySize / 2;

		byte[] rotatedYuv = new byte[ySize + uvSize];
		int pos = 0;

		// rotate Y
		for (int i = 0; i < width; i++) {
			// Reads each source column from bottom to top, so column i becomes row i of the
			// clockwise-rotated image.
			for (int j = height - 1; j >= 0; j--) {
				rotatedYuv[pos++] = yuv[i + j * width];
			}
		}

		// rotate UV
		pos = ySize + uvSize - 1;
		// Fills the chroma plane from its end backward, writing the two bytes of each pair in
		// reverse so they keep their forward order.
		for (int i = width - 1; i > 0; i -= 2) {
			for (int j = 0; j < height / 2; j++) {
				rotatedYuv[pos--] = yuv[ySize + i + j * width];
				rotatedYuv[pos--] = yuv[ySize + i - 1 + j * width];
			}
		}

		// Width and height swap in the result.
		return new YuvImage(rotatedYuv, image.getYuvFormat(), height, width, null);
	}
}
