/*
 * Represents a complex number as a final pair of doubles and gives its arithmetic. Instance
 * methods build each result as a new object from the two parts, and the static helpers forward to
 * them or combine them, as powComplex does with repeated multiply and a final inverse.
 * parseComplex turns text into an instance by finding where the imaginary part starts, so it can
 * feed the same arithmetic.
 */
package TNE;

// Immutable complex number used by JavaRodel and the mobility plots: every operation returns a new instance
public class TNE_Complex {

    /**
     * Both parts are final and there are no setters, so no operation changes either operand.
     */
    private final double re;
    private final double im;

    public TNE_Complex() { this(0., 0.); }

    public TNE_Complex(double re) { this(re, 0.); }

    public TNE_Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double getRe() { return re; }

    public double getIm() { return im; }

    /**
     * hypot avoids the overflow or underflow that squaring re and im directly could cause, for
     * example with parts near 1e200.
     */
    public double mod() { return Math.hypot(re, im); }

    public double getArg() { return Math.atan2(im, re); }

    public TNE_Complex add(TNE_Complex c) { return new TNE_Complex(re + c.re, im + c.im); }

    public TNE_Complex add(double d) { return new TNE_Complex(re + d, im); }

    public TNE_Complex subtract(TNE_Complex c) { return new TNE_Complex(re - c.re, im - c.im); }

    public TNE_Complex subtract(double d) { return new TNE_Complex(re - d, im); }

    public TNE_Complex multiply(TNE_Complex c) { return new TNE_Complex(re * c.re - im * c.im, re * c.im + im * c.re); }

    public TNE_Complex multiply(double d) { return new TNE_Complex(re * d, im * d); }

    /**
     * Multiplies top and bottom by the conjugate of c, so d is |c|^2; e.g. (1+2i)/(3+4i): d=25,
     * giving (3+8)/25 + (6-4)/25 i = 0.44+0.08i. A zero c makes d 0, so the parts come out NaN or
     * infinite instead of throwing.
     */
    public TNE_Complex divide(TNE_Complex c) {
        double d = c.re * c.re + c.im * c.im;
        return new TNE_Complex((re * c.re + im * c.im) / d, (im * c.re - re * c.im) / d);
    }

    public TNE_Complex divide(double d) { return new TNE_Complex(re / d, im / d); }

    public TNE_Complex negate() { return new TNE_Complex(-re, -im); }

    public TNE_Complex inverse() { return new TNE_Complex(1.).divide(this); }

    // principal square root (real part >= 0)
    public TNE_Complex sqrt() {
        // r is the larger-magnitude part of the root, and the other part is im/(2r), which avoids
        // subtracting nearly equal numbers; e.g. -4+0i gives r=2 and takes the last branch to
        // 0+2i, while -4-0i gives 0-2i through copySign.
        double r = Math.sqrt((mod() + Math.abs(re)) / 2.);
        // r is 0 only for 0+0i, and returning here avoids dividing by zero below.
        if (r == 0.) return new TNE_Complex();
        if (re >= 0.) return new TNE_Complex(r, im / (2. * r));
        return new TNE_Complex(Math.abs(im) / (2. * r), Math.copySign(r, im));
    }

    public TNE_Complex square() { return multiply(this); }

    public static TNE_Complex addComplex(TNE_Complex a, TNE_Complex b) { return a.add(b); }

    public static TNE_Complex subtractComplex(TNE_Complex a, TNE_Complex b) { return a.subtract(b); }

    public static TNE_Complex multiplyComplex(TNE_Complex a, TNE_Complex b) { return a.multiply(b); }

    public static TNE_Complex divideComplex(TNE_Complex a, TNE_Complex b) { return a.divide(b); }

    public static TNE_Complex expComplex(TNE_Complex a) {
        double e = Math.exp(a.re);
        return new TNE_Complex(e * Math.cos(a.im), e * Math.sin(a.im));
    }

    /**
     * Multiplies a by itself |n| times, so n == 0 gives 1; a negative n inverts the product, e.g.
     * powComplex(2i, -2) = 1/(-4) = -0.25.
     */
    public static TNE_Complex powComplex(TNE_Complex a, int n) {
        TNE_Complex res = new TNE_Complex(1.);
        for (int i = 0; i < Math.abs(n); i++) res = res.multiply(a);
        return n < 0 ? res.inverse() : res;
    }

    // parse CSV text such as "1.5+2.3i", "-1e-3-2i", "3", "2i", "-i" or "(1+2j)"
    public static TNE_Complex parseComplex(String s) {
        // Text with no trailing i or j is parsed as a plain real number, and an empty string then
        // throws NumberFormatException.
        s = s.replaceAll("[\\s()]", "");
        char last = s.isEmpty() ? ' ' : Character.toLowerCase(s.charAt(s.length() - 1));
        if (last != 'i' && last != 'j') return new TNE_Complex(Double.parseDouble(s));
        s = s.substring(0, s.length() - 1);
        int split = 0;
        // Scans back for the last sign not preceded by 'e', which starts the imaginary part; index
        // 0 is never checked, so a leading sign stays with the first part. E.g. "-1e-3-2" splits
        // at index 5 into "-1e-3" and "-2".
        for (int k = s.length() - 1; k > 0; k--) {
            char c = s.charAt(k), p = Character.toLowerCase(s.charAt(k - 1));
            if ((c == '+' || c == '-') && p != 'e') { split = k; break; }
        }
        String imText = s.substring(split);
        // A bare sign or nothing before the i means a unit coefficient: "-i" gives -1, and "2i"
        // leaves split at 0 so the real part is 0.
        double imVal = imText.isEmpty() || imText.equals("+") ? 1. : imText.equals("-") ? -1. : Double.parseDouble(imText);
        return new TNE_Complex(split > 0 ? Double.parseDouble(s.substring(0, split)) : 0., imVal);
    }
}
