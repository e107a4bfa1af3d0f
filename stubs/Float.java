import java.math.BigDecimal;

/**
 * Stand-in for the CLDC 1.0 floating-point library's Float class, which no registry serves. It
 * keeps the value as m_Val * 2^m_E and lets the host JVM's double arithmetic do the work. Only the
 * members that PCalc calls are here.
 */
public class Float {
    long m_Val;
    long m_E;

    static final Float ZERO = new Float();
    static final Float ONE = new Float(1L);
    static final Float E = valueOf(Math.E);
    static final Float PI = valueOf(Math.PI);

    Float() {}

    Float(long value) { 
        m_Val = value;
    }

    Float(long value, long exponent) { 
        m_Val = value;
        m_E = exponent;
    }

    /**
     * Converts exactly: the 53-bit significand becomes m_Val. Not a finite number, such as the
     * result of a division by zero, throws ArithmeticException.
     */
    private static Float valueOf(double d) { 
        if (Double.isNaN(d) || Double.isInfinite(d)) { 
            throw new ArithmeticException();
        }
        int e = d == 0 ? 0 : Math.getExponent(d) - 52;
        return new Float((long)Math.scalb(d, -e), e);
    }

    private double toDouble() { 
        return Math.scalb((double)m_Val, (int)m_E);
    }

    /**
     * Reads decimal text such as "-2.5" or "1E+40". The code passes radix 10 only.
     */
    static Float parse(String s, int radix) throws NumberFormatException { 
        double d = new BigDecimal(s).doubleValue();
        if (Double.isInfinite(d)) { 
            throw new NumberFormatException(s);
        }
        return valueOf(d);
    }

    /**
     * The shortest decimal text that reads back as this value, with no fraction for whole
     * numbers, and in exponent form where plain digits would exceed 32 characters.
     */
    public String toString() { 
        BigDecimal b = new BigDecimal(Double.toString(toDouble())).stripTrailingZeros();
        String s = b.toPlainString();
        return s.length() <= 32 ? s : b.toString();
    }

    Float Add(Float x) { return valueOf(toDouble() + x.toDouble()); }
    Float Sub(Float x) { return valueOf(toDouble() - x.toDouble()); }
    Float Mul(Float x) { return valueOf(toDouble() * x.toDouble()); }
    Float Div(Float x) { return valueOf(toDouble() / x.toDouble()); }
    Float Div(long x) { return valueOf(toDouble() / x); }
    Float Neg() { return valueOf(-toDouble()); }
    boolean Equal(Float x) { return toDouble() == x.toDouble(); }
    boolean Great(Float x) { return toDouble() > x.toDouble(); }
    boolean Less(Float x) { return toDouble() < x.toDouble(); }

    static Float abs(Float x) { return valueOf(Math.abs(x.toDouble())); }
    static Float acos(Float x) { return valueOf(Math.acos(x.toDouble())); }
    static Float asin(Float x) { return valueOf(Math.asin(x.toDouble())); }
    static Float atan(Float x) { return valueOf(Math.atan(x.toDouble())); }
    static Float atan2(Float y, Float x) { return valueOf(Math.atan2(y.toDouble(), x.toDouble())); }
    static Float ceil(Float x) { return valueOf(Math.ceil(x.toDouble())); }
    static Float cos(Float x) { return valueOf(Math.cos(x.toDouble())); }
    static Float exp(Float x) { return valueOf(Math.exp(x.toDouble())); }
    static Float floor(Float x) { return valueOf(Math.floor(x.toDouble())); }
    static Float Frac(Float x) { return x.Sub(Int(x)); }
    static Float Int(Float x) { return x.Less(ZERO) ? ceil(x) : floor(x); }
    static Float log(Float x) { return valueOf(Math.log(x.toDouble())); }
    static Float log10(Float x) { return valueOf(Math.log10(x.toDouble())); }
    static Float pow(Float x, Float y) { return valueOf(Math.pow(x.toDouble(), y.toDouble())); }
    static Float sin(Float x) { return valueOf(Math.sin(x.toDouble())); }
    static Float sqrt(Float x) { return valueOf(Math.sqrt(x.toDouble())); }
    static Float tan(Float x) { return valueOf(Math.tan(x.toDouble())); }
}
