/*
 * Checks TNE_Complex against hand-worked values: arithmetic, the principal square root, the
 * exponential, and parsing of text forms.
 */
package TNE;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TNE_ComplexTest {

    /**
     * Absolute tolerance on each part, tight enough that only round-off may differ.
     */
    private static final double EPS = 1e-12;

    private static void assertComplex(double re, double im, TNE_Complex c) {
        assertEquals(re, c.getRe(), EPS);
        assertEquals(im, c.getIm(), EPS);
    }

    @Test
    void arithmetic() {
        TNE_Complex a = new TNE_Complex(1., 2.);
        TNE_Complex b = new TNE_Complex(3., -4.);
        // (1+2i)(3-4i) = 3 - 4i + 6i + 8 = 11+2i. Dividing instead gives (1+2i)(3+4i)/25 =
        // (-5+10i)/25 = -0.2+0.4i.
        assertComplex(11., 2., a.multiply(b));
        assertComplex(-0.2, 0.4, a.divide(b));
        assertComplex(0.12, 0.16, b.inverse());
        assertComplex(-3., 4., a.square());
        assertComplex(-11., -2., TNE_Complex.powComplex(a, 3));
        assertComplex(4., -2., TNE_Complex.addComplex(a, b).add(0.).subtract(new TNE_Complex()));
        // a still holds 1+2i, so none of the calls above changed their receiver.
        assertComplex(1., 2., a);
        assertEquals(5., b.mod(), EPS);
        assertEquals(Math.PI / 2., new TNE_Complex(0., 1.).getArg(), EPS);
    }

    @Test
    void sqrtPrincipalBranch() {
        assertComplex(0., 2., new TNE_Complex(-4.).sqrt());
        // The root with non-negative real part is expected: (2-i)^2 = 3-4i and (1-2i)^2 = -3-4i.
        assertComplex(2., -1., new TNE_Complex(3., -4.).sqrt());
        assertComplex(1., -2., new TNE_Complex(-3., -4.).sqrt());
        assertComplex(0., 0., new TNE_Complex().sqrt());
    }

    @Test
    void exp() {
        assertComplex(-1., 0., TNE_Complex.expComplex(new TNE_Complex(0., Math.PI)));
        assertComplex(Math.E * Math.cos(1.), Math.E * Math.sin(1.), TNE_Complex.expComplex(new TNE_Complex(1., 1.)));
    }

    @Test
    void parseComplex() {
        assertComplex(1.5, 2.3, TNE_Complex.parseComplex("1.5+2.3i"));
        assertComplex(-1e-3, -2., TNE_Complex.parseComplex("-1e-3-2i"));
        // A leading space, an upper-case exponent and a j suffix are accepted too.
        assertComplex(1.2e-5, -3.4e-6, TNE_Complex.parseComplex(" 1.2E-05-3.4E-06j"));
        assertComplex(3., 0., TNE_Complex.parseComplex("3"));
        assertComplex(0., 2., TNE_Complex.parseComplex("2i"));
        assertComplex(0., -1., TNE_Complex.parseComplex("-i"));
        assertComplex(0., 1e5, TNE_Complex.parseComplex("1e+5i"));
    }
}
