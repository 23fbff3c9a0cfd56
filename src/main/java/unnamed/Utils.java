package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Holds shared static state and helpers. The constructor only loads the background image, and a
 * failed load leaves backgroundImage null.
 */
public final class Utils {
	public static Image scaledBackground;
	
	public static Image backgroundImage;
	
	public static int clearKey = 0;

	public static int leftSoftKey = 0;

	public static int rightSoftKey = 0;

	public static boolean noClearKey = false;

	public static int effects = 0;
	
	public static String version;
	
	public static Display display;

	public Utils() {
		try {
			// Any exception is swallowed here, so readers of backgroundImage must cope with null.
			backgroundImage = Image.createImage("/img/background.png");
		} catch (Exception e) {
		}
	}
	
	public static void setVersion(String version){
		Utils.version = version;
	}
	
	public static String getVersion(){
		return version;
	}
	
	public static void setEffects(int effects){
		Utils.effects = effects;
	}
	
	public static int getEffects(){
		return Utils.effects;
	}

	/**
	 * Searches the byte array for the bytes of the pattern, starting at index
	 * i, like String.indexOf(); returns -1 if not found.
	 */
	public static int indexOf(String pattern, byte[] data, int i) {
		// The parameter i holds the start position until it is copied into j, and then it is
		// reused as the inner match counter.
		byte patternBytes[];
		int end, max, j;
		boolean found = false;

		patternBytes = pattern.getBytes();
		end = data.length;
		max = patternBytes.length;
		for (j = i; j < end; ++j) {
			if (data[j] == patternBytes[0]) {
				// A pattern that would run past the end of data cannot match, because j + i < end
				// stops the loop before i reaches max. An empty pattern fails at patternBytes[0]
				// whenever the search range is non-empty.
				for (i = 0; i < max && j + i < end && data[j + i] == patternBytes[i]; ++i)
					;
				if (i == max) {
					found = true;
					break;
				}
			}
		}

		// j holds the match start only because the break leaves it unchanged.
		return found ? j : -1;
	}

	/**
	 * Nearest-neighbour scaling, so no pixels are blended. Alpha is kept because getRGB returns
	 * ARGB and createRGBImage is told processAlpha is true.
	 */
	public static Image scaleImage(Image img, int w, int h) {

		int srcWidth = img.getWidth();
		int srcHeight = img.getHeight();

		int[] srcPix = new int[srcWidth * srcHeight];
		int[] destPix = new int[w * h];

		img.getRGB(srcPix, 0, srcWidth, 0, 0, srcWidth, srcHeight);

		for (int destY = 0, destOff = 0; destY < h; ++destY, destOff += w) {
			// Multiply before dividing so the row index stays exact. For example, srcHeight 100, h
			// 40 and destY 39 give 3900 / 40 = 97, which is always below srcHeight.
			int srcY = (destY * srcHeight / h) * srcWidth;
			for (int destX = 0; destX < w; ++destX) {
				int srcX = destX * srcWidth / w;
				destPix[destOff + destX] = srcPix[srcY + srcX];
			}
		}

		return Image.createRGBImage(destPix, w, h, true);
	}

	/* MD5 per-step shift amounts */
	final static int[] S = {7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12,
			17, 22, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 4,
			11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 6, 10, 15,
			21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21};

	/* MD5 per-step additive constants */
	final static int[] K = {0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee,
			0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501, 0x698098d8,
			0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193,
			0xa679438e, 0x49b40821, 0xf61e2562, 0xc040b340, 0x265e5a51,
			0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
			0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905,
			0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a, 0xfffa3942, 0x8771f681,
			0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60,
			0xbebfbc70, 0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05,
			0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665, 0xf4292244,
			0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92,
			0xffeff47d, 0x85845dd1, 0x6fa87e4f, 0xfe2ce6e0, 0xa3014314,
			0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391};

	/**
	 * MD5
	 */
	public static int[] md5(String str) {
		// Returns the four state words byte-swapped, so each int reads as four consecutive digest
		// bytes in big-endian order. Only the low 8 bits of each char reach the hash.
		char[] cstr;

		cstr = new char[str.length()];
		// getChars is skipped for an empty string; toWords still pads the empty input to one full
		// 64-byte block.
		if (str.length() != 0)
			str.getChars(0, str.length(), cstr, 0);

		int AA, BB, CC, DD;
		int count = 0;
		int a0 = 0x67452301;
		int a1 = 0xefcdab89;
		int a2 = 0x98badcfe;
		int a3 = 0x10325476;

		// toWords always returns a multiple of 16 words, so count is exact.
		int[] x = toWords(cstr);

		count = x.length / 16;

		int[] X = new int[16];
		for (int i = 0; i < count; ++i) {
			for (int j = 0; j < 16; ++j) {
				// toWords packs bytes big-endian, but MD5 reads message words little-endian, so
				// each word is swapped first.
				X[j] = reverseBytes(x[i * 16 + j]);
			}

			// The state is saved here for the feed-forward after the 64 steps.
			AA = a0;
			BB = a1;
			CC = a2;
			DD = a3;
			// The target register rotates a0, a3, a2, a1, and each step reads the values that the
			// steps before it just wrote, so the calls must stay in this order.
			a0 = ffStep(a0, a1, a2, a3, X[0], S[0] /* 7 */, K[0] /* 0xd76aa478 */);
			a3 = ffStep(a3, a0, a1, a2, X[1], S[1] /* 12 */, K[1] /* 0xe8c7b756 */);
			a2 = ffStep(a2, a3, a0, a1, X[2], S[2] /* 17 */, K[2] /* 0x242070db */);
			a1 = ffStep(a1, a2, a3, a0, X[3], S[3] /* 22 */, K[3] /* 0xc1bdceee */);
			a0 = ffStep(a0, a1, a2, a3, X[4], S[4] /* 7 */, K[4] /* 0xf57c0faf */);
			a3 = ffStep(a3, a0, a1, a2, X[5], S[5] /* 12 */, K[5] /* 0x4787c62a */);
			a2 = ffStep(a2, a3, a0, a1, X[6], S[6] /* 17 */, K[6] /* 0xa8304613 */);
			a1 = ffStep(a1, a2, a3, a0, X[7], S[7] /* 22 */, K[7] /* 0xfd469501 */);
			a0 = ffStep(a0, a1, a2, a3, X[8], S[8] /* 7 */, K[8] /* 0x698098d8 */);
			a3 = ffStep(a3, a0, a1, a2, X[9], S[9] /* 12 */, K[9] /* 0x8b44f7af */);
			a2 = ffStep(a2, a3, a0, a1, X[10], S[10] /* 17 */, K[10] /* 0xffff5bb1 */);
			a1 = ffStep(a1, a2, a3, a0, X[11], S[11] /* 22 */, K[11] /* 0x895cd7be */);
			a0 = ffStep(a0, a1, a2, a3, X[12], S[12] /* 7 */, K[12] /* 0x6b901122 */);
			a3 = ffStep(a3, a0, a1, a2, X[13], S[13] /* 12 */, K[13] /* 0xfd987193 */);
			a2 = ffStep(a2, a3, a0, a1, X[14], S[14] /* 17 */, K[14] /* 0xa679438e */);
			a1 = ffStep(a1, a2, a3, a0, X[15], S[15] /* 22 */, K[15] /* 0x49b40821 */);

			// In round two the message index starts at 1 and steps by 5 mod 16. Round three starts
			// at 5 and steps by 3, and round four starts at 0 and steps by 7.
			a0 = ggStep(a0, a1, a2, a3, X[1], S[16] /* 5 */, K[16] /* 0xf61e2562 */);
			a3 = ggStep(a3, a0, a1, a2, X[6], S[17] /* 9 */, K[17] /* 0xc040b340 */);
			a2 = ggStep(a2, a3, a0, a1, X[11], S[18] /* 14 */, K[18] /* 0x265e5a51 */);
			a1 = ggStep(a1, a2, a3, a0, X[0], S[19] /* 20 */, K[19] /* 0xe9b6c7aa */);
			a0 = ggStep(a0, a1, a2, a3, X[5], S[20] /* 5 */, K[20] /* 0xd62f105d */);
			a3 = ggStep(a3, a0, a1, a2, X[10], S[21] /* 9 */, K[21] /* 0x02441453 */);
			a2 = ggStep(a2, a3, a0, a1, X[15], S[22] /* 14 */, K[22] /* 0xd8a1e681 */);
			a1 = ggStep(a1, a2, a3, a0, X[4], S[23] /* 20 */, K[23] /* 0xe7d3fbc8 */);
			a0 = ggStep(a0, a1, a2, a3, X[9], S[24] /* 5 */, K[24] /* 0x21e1cde6 */);
			a3 = ggStep(a3, a0, a1, a2, X[14], S[25] /* 9 */, K[25] /* 0xc33707d6 */);
			a2 = ggStep(a2, a3, a0, a1, X[3], S[26] /* 14 */, K[26] /* 0xf4d50d87 */);
			a1 = ggStep(a1, a2, a3, a0, X[8], S[27] /* 20 */, K[27] /* 0x455a14ed */);
			a0 = ggStep(a0, a1, a2, a3, X[13], S[28] /* 5 */, K[28] /* 0xa9e3e905 */);
			a3 = ggStep(a3, a0, a1, a2, X[2], S[29] /* 9 */, K[29] /* 0xfcefa3f8 */);
			a2 = ggStep(a2, a3, a0, a1, X[7], S[30] /* 14 */, K[30] /* 0x676f02d9 */);
			a1 = ggStep(a1, a2, a3, a0, X[12], S[31] /* 20 */, K[31] /* 0x8d2a4c8a */);

			a0 = hhStep(a0, a1, a2, a3, X[5], S[32] /* 4 */, K[32] /* 0xfffa3942 */);
			a3 = hhStep(a3, a0, a1, a2, X[8], S[33] /* 11 */, K[33] /* 0x8771f681 */);
			a2 = hhStep(a2, a3, a0, a1, X[11], S[34] /* 16 */, K[34] /* 0x6d9d6122 */);
			a1 = hhStep(a1, a2, a3, a0, X[14], S[35] /* 23 */, K[35] /* 0xfde5380c */);
			a0 = hhStep(a0, a1, a2, a3, X[1], S[36] /* 4 */, K[36] /* 0xa4beea44 */);
			a3 = hhStep(a3, a0, a1, a2, X[4], S[37] /* 11 */, K[37] /* 0x4bdecfa9 */);
			a2 = hhStep(a2, a3, a0, a1, X[7], S[38] /* 16 */, K[38] /* 0xf6bb4b60 */);
			a1 = hhStep(a1, a2, a3, a0, X[10], S[39] /* 23 */, K[39] /* 0xbebfbc70 */);
			a0 = hhStep(a0, a1, a2, a3, X[13], S[40] /* 4 */, K[40] /* 0x289b7ec6 */);
			a3 = hhStep(a3, a0, a1, a2, X[0], S[41] /* 11 */, K[41] /* 0xeaa127fa */);
			a2 = hhStep(a2, a3, a0, a1, X[3], S[42] /* 16 */, K[42] /* 0xd4ef3085 */);
			a1 = hhStep(a1, a2, a3, a0, X[6], S[43] /* 23 */, K[43] /* 0x04881d05 */);
			a0 = hhStep(a0, a1, a2, a3, X[9], S[44] /* 4 */, K[44] /* 0xd9d4d039 */);
			a3 = hhStep(a3, a0, a1, a2, X[12], S[45] /* 11 */, K[45] /* 0xe6db99e5 */);
			a2 = hhStep(a2, a3, a0, a1, X[15], S[46] /* 16 */, K[46] /* 0x1fa27cf8 */);
			a1 = hhStep(a1, a2, a3, a0, X[2], S[47] /* 23 */, K[47] /* 0xc4ac5665 */);

			a0 = iiStep(a0, a1, a2, a3, X[0], S[48] /* 6 */, K[48] /* 0xf4292244 */);
			a3 = iiStep(a3, a0, a1, a2, X[7], S[49] /* 10 */, K[49] /* 0x432aff97 */);
			a2 = iiStep(a2, a3, a0, a1, X[14], S[50] /* 15 */, K[50] /* 0xab9423a7 */);
			a1 = iiStep(a1, a2, a3, a0, X[5], S[51] /* 21 */, K[51] /* 0xfc93a039 */);
			a0 = iiStep(a0, a1, a2, a3, X[12], S[52] /* 6 */, K[52] /* 0x655b59c3 */);
			a3 = iiStep(a3, a0, a1, a2, X[3], S[53] /* 10 */, K[53] /* 0x8f0ccc92 */);
			a2 = iiStep(a2, a3, a0, a1, X[10], S[54] /* 15 */, K[54] /* 0xffeff47d */);
			a1 = iiStep(a1, a2, a3, a0, X[1], S[55] /* 21 */, K[55] /* 0x85845dd1 */);
			a0 = iiStep(a0, a1, a2, a3, X[8], S[56] /* 6 */, K[56] /* 0x6fa87e4f */);
			a3 = iiStep(a3, a0, a1, a2, X[15], S[57] /* 10 */, K[57] /* 0xfe2ce6e0 */);
			a2 = iiStep(a2, a3, a0, a1, X[6], S[58] /* 15 */, K[58] /* 0xa3014314 */);
			a1 = iiStep(a1, a2, a3, a0, X[13], S[59] /* 21 */, K[59] /* 0x4e0811a1 */);
			a0 = iiStep(a0, a1, a2, a3, X[4], S[60] /* 6 */, K[60] /* 0xf7537e82 */);
			a3 = iiStep(a3, a0, a1, a2, X[11], S[61] /* 10 */, K[61] /* 0xbd3af235 */);
			a2 = iiStep(a2, a3, a0, a1, X[2], S[62] /* 15 */, K[62] /* 0x2ad7d2bb */);
			a1 = iiStep(a1, a2, a3, a0, X[9], S[63] /* 21 */, K[63] /* 0xeb86d391 */);

			// The additions wrap mod 2^32 through int overflow, as MD5 requires.
			a0 += AA;
			a1 += BB;
			a2 += CC;
			a3 += DD;
		}

		int[] arr = new int[4];

		arr[0] = reverseBytes(a0);
		arr[1] = reverseBytes(a1);
		arr[2] = reverseBytes(a2);
		arr[3] = reverseBytes(a3);

		return arr;
	}

	/**
	 * f (X,Y,Z) = ( X & Y) | ((~X) & Z )
	 */
	private static int funcF(int x, int y, int z) {
		return (x & y) | ((~x) & z);
	}

	/**
	 * g (X,Y,Z) = ( X & Z) | ( Y & (~Z) )
	 */
	private static int funcG(int x, int y, int z) {
		return (x & z) | (y & (~z));
	}

	/**
	 * h (X, Y, Z) = X xor Y xor Z
	 */
	private static int funcH(int x, int y, int z) {
		return x ^ y ^ z;
	}

	/**
	 * i ( X , Y , Z ) = Y xor ( X | (~Z))
	 */
	private static int funcI(int x, int y, int z) {
		return y ^ (x | (~z));
	}

	/**
	 * @see: MD5 function FF(a, b, c, d, x, s, ac): a = b +
	 *       ((a + F(b,c,d) + x + ac) <<< s)
	 */
	private static int ffStep(int a, int b, int c, int d, int x, int s, int ac) {
		int W, R;

		W = a + funcF(b, c, d) + x + ac;
		// This is a 32-bit rotate left. Here s is always between 4 and 23, so neither shift count
		// reaches 0 or 32.
		R = W << s | W >>> (32 - s);
		R += b;
		return R;
	}

	/**
	 * @see: MD5 function GG(a, b, c, d, x, s, ac): a = b +
	 *       ((a + G(b,c,d) + x + ac) <<< s)
	 */
	private static int ggStep(int a, int b, int c, int d, int x, int s, int ac) {
		int W, R;

		W = a + funcG(b, c, d) + x + ac;
		R = W << s | W >>> (32 - s);
		R += b;
		return R;
	}

	/**
	 * @see: MD5 function HH(a, b, c, d, x, s, ac): a = b +
	 *       ((a + H(b,c,d) + x + ac) <<< s)
	 */
	private static int hhStep(int a, int b, int c, int d, int x, int s, int ac) {
		int W, R;

		W = a + funcH(b, c, d) + x + ac;
		R = W << s | W >>> (32 - s);
		R += b;
		return R;
	}

	/**
	 * @see: MD5 function II(a, b, c, d, x, s, ac): a = b +
	 *       ((a + I(b,c,d) + x + ac) <<< s)
	 */
	private static int iiStep(int a, int b, int c, int d, int x, int s, int ac) {
		int W, R;

		W = a + funcI(b, c, d) + x + ac;
		R = W << s | W >>> (32 - s);
		R += b;
		return R;
	}

	/**
	 * @param i
	 *            number
	 * @return the reverse byte order of the input number
	 */
	private static int reverseBytes(int i) {
		// Example: 0x11223344 becomes 0x44332211. The arithmetic shift drags in sign bits, but the
		// 0xFF mask drops them.
		int r = 0;

		for (int j = 0; j < 4; ++j) {
			r = r << 8;
			r |= i & 0xFF;
			i = i >> 8;
		}
		return r;
	}

	/**
	 * @param a
	 *            message
	 * @return the message padded for MD5, as an array of words
	 */
	private static int[] toWords(char[] a) {
		int fillBlanks = 0;
		// The padding leaves room for the 0x80 byte and the 8-byte length. A length of 10 gives
		// fillBlanks 54, a total of 64 bytes and 16 words. A length of 60 gives 4 + 64, a total of
		// 128 bytes.
		int tmp = a.length % 64;
		if ((tmp % 64 < 56))
			fillBlanks = 64 - tmp;
		else
			fillBlanks = 64 - tmp + 64;
		int[] M = new int[(a.length + fillBlanks) / 4];

		int cpt = 0;
		int i = 0;
		for (i = 0; i < a.length; ++i) {
			// Four chars are packed per word, most significant first; cpt advances after every
			// fourth char.
			M[cpt] = M[cpt] << 8;
			M[cpt] |= (((byte) a[i]));
			if ((i + 1) % 4 == 0)
				cpt++;
		}

		// The 0x80 marker goes directly after the last message byte.
		M[cpt] = M[cpt] << 8;
		M[cpt] |= 0x80;

		// This shift left-aligns the last partial word. For example, a length of 5 gives (5 + 1) %
		// 4 = 2, so modulo is 2 and the word shifts by 16.
		int modulo = (4 - ((a.length + 1) % 4)) % 4;

		if (modulo == 1)
			M[cpt] = M[cpt] << 8;
		if (modulo == 2)
			M[cpt] = M[cpt] << 16;
		if (modulo == 3)
			M[cpt] = M[cpt] << 24;

		// The bit length goes into the second-to-last word, swapped to little-endian. The last
		// word stays zero.
		M[M.length - 2] = a.length * 8;
		M[M.length - 2] = reverseBytes(M[M.length - 2]);

		return M;
	}

	/**
	 * Luhn-style checksum over the four low hex digits, modulo 16
	 */
	public static boolean luhnCheck(int number) {
		// Nibbles at odd positions are doubled without folding the result back to one digit. For
		// example, 0x0808 sums to 8 + 0 + 8 + 0 = 16 and passes, while 0x1010 sums to 4 and fails.
		int sum = 0;
		int digit;

		for (int i = 0; i < 4; ++i) {
			digit = number & 0xf;
			number >>= 4;
			if (i % 2 == 1)
				digit *= 2;
			sum += digit;
		}

		return sum % 16 == 0;
	}

	/**
	 * Read the imei by looping through the all properties until getting a match
	 * or null value
	 * 
	 * @return IMEI
	 */
	private static String readDeviceId() {
		// System properties to search!
		String[] props = {"com.siemens.IMEI", // Siemens
				"com.samsung.imei", // Samsung
				"com.sonyericsson.imei", // SonyEricsson
				"IMEI", // Generic
				"com.motorola.IMEI", // Motorola
				"com.nokia.mid.imei" // Nokia S40/S60
		};

		String imei = null;

		// User loop index to traverse the properties table
		int index = 0;

		// The first property that is not null wins.
		while ((index < props.length) && (imei == null)) {
			// Try to get the required property
			imei = System.getProperty(props[index]);
			index++;
		}

		// If a property is null, string concatenation appends the text "null".
		if (imei == null) {
			String tmpimei = "";
			tmpimei += System.getProperty("microedition.hostname");
			tmpimei += System.getProperty("wireless.messaging.sms.smsc");
			imei = tmpimei;
		}

		return imei;
	}

	/**
	 * Computes the phone code from the device id: the hex sum of its MD5
	 * words followed by a checksum digit, padded with zeros to 9 characters
	 * 
	 * @return the phone code
	 */
	public static String computeUnlockCode() {
		
		String mystr = readDeviceId();
		// The 'm' suffix is part of the hash input, so removing it changes every phone code.
		mystr += 'm';
		
		int[] myArr = md5(mystr);
		// The sum wraps on overflow; only its 32-bit value matters.
		int sum = (myArr[0] + myArr[1] + myArr[2] + myArr[3]);
		int sum2 = sum;
		byte v;
		int csum = 0;

		// All 8 nibbles are used, and here the even positions are doubled, the reverse of
		// luhnCheck. A doubled nibble is at most 30, so it fits in a byte.
		for (int i = 0; i < 8; ++i) {
			v = (byte) (sum & 0xF);
			if (i % 2 == 0)
				v <<= 1;
			csum += v;
			sum = sum >> 4;
		}
		// v is the digit that makes csum + v a multiple of 16. The mask turns 16 into 0. csum is
		// never negative, so % cannot go negative.
		v = (byte) (0x10 - csum % 0x10);
		v &= 0xF;

		mystr = "";
		mystr += Integer.toHexString(sum2);
		mystr += Integer.toHexString(v);
		String add = "";
		// toHexString drops leading zeros, so the code is left-padded to 9 characters: 8 for the
		// sum plus 1 check digit.
		for (int i = 0; i < 9 - mystr.length(); ++i) {
			add += "0";
		}
		mystr = add + mystr;

		return mystr;
	}

	public static void dumpMidi(byte[] a) {
		int max = a.length;

		System.out.println("the length of midi:" + max);

		String result = new String();
		String charresult = new String();
		for (int i = 0; i < max; ++i) {
			result += toHex(a[i]);
			if (a[i] <= 0xA)
				charresult += (char) 0;
			else
				charresult += (char) a[i];
			if ((i + 1) % 20 == 0) {
				result += "\n";
				charresult = new String();
			} else
				result += " ";
		}
		System.out.println(result);
	}

	/**
	 * Produces two uppercase hex digits. Adding 7 skips from just past '9' to 'A', so 0xAF becomes
	 * "AF".
	 */
	private static String toHex(byte a) {
		char[] digits = new char[]{0, 0};

		byte major = (byte) ((a >> 4) & 0xF);
		byte minor = (byte) (a & 0xF);

		major += 0x30;
		if (major > 0x39)
			major += 7;
		minor += 0x30;
		if (minor > 0x39)
			minor += 7;

		digits[0] = (char) major;
		digits[1] = (char) minor;

		return new String(digits);
	}
	
	
}
