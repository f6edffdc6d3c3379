/*
 * Holds static helpers for ints that carry a value scaled by 4096, so the low 12 bits are the
 * fraction and 4096 means 1.0. Values enter through toFixed or parseFixed, are combined with
 * fixedMul and fixedDiv, and leave through roundFixed or fixedToInt, with no state kept between
 * calls.
 */
package unnamed;

// Fixed-point arithmetic with 12 fractional bits.
public abstract class FixedMath {
   private FixedMath() {
   }

   public static int toFixed(int value) {
      return value << 12;
   }

   /**
    * Reads an optional minus sign, whole digits and up to four decimal digits, padding short
    * fractions and dropping extra digits. For "1.5" the fraction becomes "5000", giving 4096 +
    * (5001 << 12) / 10000 = 4096 + 2048 = 6144.
    */
   public static int parseFixed(String text) {
      int start = 0;
      if (text.charAt(0) == '-') {
         start = 1;
      }

      // With no dot this stays "-1", so the fraction term is (-1 + 1) << 12 = 0.
      String fraction = "-1";
      int dotIndex;
      if ((dotIndex = text.indexOf(46)) >= 0) {
         for(fraction = text.substring(dotIndex + 1, text.length()); fraction.length() < 4; fraction = fraction + "0") {
         }

         if (fraction.length() > 4) {
            fraction = fraction.substring(0, 4);
         }
      } else {
         dotIndex = text.length();
      }

      int result = (Integer.parseInt(text.substring(start, dotIndex)) << 12) + (Integer.parseInt(fraction) + 1 << 12) / 10000;
      if (start == 1) {
         result = -result;
      }

      return result;
   }

   public static int roundFixed(int value) {
      // Halves round away from zero: 6144 (1.5) gives 2 and -6144 gives -2.
      value = value >= 0 ? value + 2048 : value - 2048;
      return value >= 0 ? value >> 12 : -(-value >> 12);
   }

   public static int fixedToInt(int value) {
      return value >> 12;
   }

   public static int fixedDiv(int dividend, int divisor) {
      boolean negative = false;
      // A whole-number divisor divides by its integer part, truncating toward zero; a zero divisor
      // also takes that branch and throws ArithmeticException.
      if (divisor == 4096) {
         return dividend;
      } else if ((divisor & 4095) == 0) {
         return dividend / (divisor >> 12);
      } else {
         if (dividend < 0) {
            dividend = -dividend;
            negative = true;
         }

         if (divisor < 0) {
            divisor = -divisor;
            negative = !negative;
         }

         // Shift down large operands to avoid overflow.
         int shift = 0;
         if (dividend > 413695) {
            shift = 3;
         }

         if (dividend > 4100095) {
            shift = 4;
         }

         if (dividend > 8257535) {
            shift = 6;
         }

         if (dividend > 32833535) {
            shift = 8;
         }

         if (dividend > 132120575) {
            shift = 10;
         }

         // Adding 1 << shift to the divisor keeps divisor >> shift at least 1.
         if (shift > 0) {
            int rounding = 2 << shift - 1;
            dividend += rounding;
            divisor += rounding;
         }

         // With shift 0, 2.0 / 1.5 is (8192 << 12) / 6144 = 5461, about 1.333.
         int quotient = (dividend << 12 - shift) / (divisor >> shift);
         return negative ? -quotient : quotient;
      }
   }

   public static int fixedMul(int left, int right) {
      boolean negative = false;
      if ((left & 4095) == 0) {
         return (left >> 12) * right;
      } else if ((right & 4095) == 0) {
         return left * (right >> 12);
      } else {
         if (left < 0 && right > 0 || left > 0 && right < 0) {
            negative = true;
         }

         if (left < 0) {
            left = -left;
         }

         if (right < 0) {
            right = -right;
         }

         // Shift down large operands to avoid overflow.
         int shift = 0;
         if (left > 413695 || right > 413695) {
            shift = 2;
         }

         if (left > 4100095 || right > 4100095) {
            shift = 4;
         }

         if (left > 41025535 || right > 41025535) {
            shift = 6;
         }

         if (shift > 0) {
            int rounding = 2 << shift - 1;
            left += rounding;
            right += rounding;
         }

         // Sums four partial products of integer and fraction parts, each brought back to 12
         // fractional bits; the cross terms drop shift bits from each factor, then shift by 12 -
         // 2*shift to make up for it. For 1.5 * 1.5: 4096 + 1024 + 2048 + 2048 = 9216, which is
         // 2.25.
         int product = ((left >> 12) * (right >> 12) << 12) + ((left & 4095) * (right & 4095) >> 12) + (((left & -4096) >> shift) * ((right & 4095) >> shift) >> 12 - (shift << 1)) + (((left & 4095) >> shift) * ((right & -4096) >> shift) >> 12 - (shift << 1));
         // A negative sum means the magnitude wrapped past the int range.
         if (product < 0) {
            throw new ArithmeticException("Overflow");
         }

         return negative ? -product : product;
      }
   }

   static {
      // Sine of 0 to 90 degrees in fixed point.
      int[] sineTable = new int[]{0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265,
            1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349,
            2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227,
            3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
            3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086,
            4090, 4093, 4095, 4096};
   }
}
