package au.com.meltefen.tools.as1;

/**
 * Generate the RTD linearization coefficients.
 */
public class CoeffRTD
{
    // Fixed-point scale factors used for the generated table
    private static final int R_SCALE = 65536;
    private static final int T_SCALE = 160;
    
    // RTD (Pt100) parameters
    private static final double A         = 3.9083e-3;
    private static final double B         = -5.775e-7;
    private static final double C         = -4.183e-12;
    
    private static final int     NSEG     = 50;
    private static final double  TMIN     = -200.0;
    private static final double  TMAX     = 850.0;
    
    // The nominal resistance of the RTD at 0 deg.C
    private static final double R0 = 100.0;
    
    // minimum and maximum resistances covered by segments
    // these figures are slightly beyond TMIN and TMAX
    /** Minimum (quantized) resistance covered by segments */
    private static final double RMIN = (Math.floor(rtdResistance(TMIN) * R_SCALE / NSEG) * NSEG) / R_SCALE;
    /** Maximum (quantized) resistance covered by segments */
    private static final double RMAX = (Math.ceil(rtdResistance(TMAX) * R_SCALE / NSEG) * NSEG) / R_SCALE;
    /** Segment length */
    private static final double RSEG = (RMAX - RMIN) / NSEG;
    
    /** RTD linearisation coefficients */
    private static final double[] rtdCoeffs = new double[NSEG + 1];
    
    /** Minimum linearisation error */
    private static double minError;
    
    /** Maximum linearisation error */
    private static double maxError;
    
    static
    {
        computeCoefficients();
    }
    
    /**
     * Calculate the resistance of the RTD sensor at a given temperature.
     * 
     * @param t Temperature, expressed in degrees Celsius
     * @return Resistance, expressed in ohms
     */
    public static double rtdResistance(double t)
    {
        // Resistance
        double r;
        
        if(t < 0.0)
        {
            r = R0 * (1.0 + A * t + B * (Math.pow(t, 2)) + C * (t - 100.0) * (Math.pow(t, 3)));
        }
        else
        {
            r = R0 * (1.0 + A * t + B * (Math.pow(t, 2)));
        }
        
        return r;
    }
    
    /**
     * Calculate the temperature of the RTD sensor that has a given resistance.
     * 
     * @param r Resistance, expressed in ohms
     * @return Temperature, expressed in degrees Celsius, or NaN for a resistance outside the
     *         reachable range
     */
    public static double rtdTemperature(double r)
    {
        // Bisection start: 325 plus or minus the first 263 step reaches 62 or 588, and the halving
        // steps sum to under 526, so results stay within about -201 to 851 deg.C.
        double t = 325.0;
        double tindex = 263.0;
        double rtst = rtdResistance(t);
        
        // Stops once the trial resistance is within one part per billion of r; an r outside the
        // reachable range runs until the step has halved to zero, and gives NaN.
        while(
                ((0.999999999 * r) > rtst) ||
                (rtst > (1.000000001 * r)))
        {
            if(rtst < r)
            {
                t += tindex;
            }
            else if(rtst > r)
            {
                t -= tindex;
            }
            
            tindex /= 2.0;
            if(tindex == 0.0)
            {
                return Double.NaN;
            }
            rtst = rtdResistance(t);
        }
        
        return t;
    }
    
    private static void computeCoefficients()
    {
        // Evaluate coefficients at segment boundaries
        for(int i = 0; i <= NSEG; ++i)
        {
            rtdCoeffs[i] = rtdTemperature(RMIN + RSEG * i);
        }
        
        // Now correct for average of maximum positive and negative
        // linearization errors
        double[] tempCoeffs = new double[NSEG + 1];
        for(int i = 0; i <= NSEG; ++i)
        {
            double minerr = 0.0;
            double maxerr = 0.0;
            // Each boundary's error is sampled over the half segments on either side of it, and
            // only one side at the two ends.
            double rtest = RMIN + RSEG * (i == 0 ? 0 : i - 0.5);
            while(rtest <= RMIN + RSEG * (i == NSEG ? i : i + 0.5))
            {
                double ttest = rtdTemperature(rtest);
                // The segment index is recomputed from rtest, so samples on either side of a
                // boundary use different neighbouring segments.
                int itest = (int)((rtest - RMIN) / RSEG);
                double tresult = rtdCoeffs[itest] +
                        (rtdCoeffs[itest + 1] - rtdCoeffs[itest])
                        * (rtest - (RMIN + RSEG * itest)) / RSEG;
                double terror = tresult - ttest;
                if(terror < minerr) minerr = terror;
                if(terror > maxerr) maxerr = terror;
                
                rtest += RSEG / 1000.0;
            }
            // Shifting each point by the midpoint of its min and max error centres the error band
            // on zero.
            tempCoeffs[i] = rtdCoeffs[i] - (minerr + maxerr) / 2.0;
        }
        
        // The corrections are collected first and copied afterwards so that every error sample is
        // measured against the uncorrected table.
        for(int i = 0; i <= NSEG; ++i)
        {
            rtdCoeffs[i] = tempCoeffs[i];
        }
        
        // Now evaluate linearization error
        double minerr = 0.0;
        double maxerr = 0.0;
        double ttest = TMIN;
        while(ttest <= TMAX)
        {
            double rtest = rtdResistance(ttest);
            // RMIN and RMAX lie slightly beyond TMIN and TMAX, so itest+1 stays within the table
            // for the temperatures sampled here.
            int itest = (int)((rtest - RMIN) / RSEG);
            double tresult = rtdCoeffs[itest] +
                    (rtdCoeffs[itest + 1] - rtdCoeffs[itest])
                    * (rtest - (RMIN + RSEG * itest)) / RSEG;
            double terror = tresult - ttest;
            if(terror < minerr) minerr = terror;
            if(terror > maxerr) maxerr = terror;
            
            ttest += 0.1;
        }
        
        minError = minerr;
        maxError = maxerr;
    }
    
    public static double[] getRtdCoeffs()
    {
        return rtdCoeffs.clone();
    }
    
    public static void main(String[] args)
            throws Exception
    {
        System.out.printf("Linearization error band: %.3f\u00b0C ... %.3f\u00b0C\n\n",
                minError, maxError);
        
        System.out.println("// Piecewise linear approximation table");
        System.out.println("// Index: resistance in 1/" + R_SCALE + " ohm, Value: temperature in 1/" + T_SCALE + " deg.C");
        System.out.println();
        System.out.println("#define RTD_PLA_NSEG\t\t\t\t\t\t" + NSEG);
        System.out.println("#define RTD_PLA_RMIN\t\t\t\t\t\t((int32) " + (Math.round(RMIN * R_SCALE)) + ")");
        System.out.println("#define RTD_PLA_RMAX\t\t\t\t\t\t((int32) " + (Math.round(RMAX * R_SCALE)) + ")");
        System.out.println("#define RTD_PLA_RSEG\t\t\t\t\t\t((int32) " + (Math.round(RSEG * R_SCALE)) + ")");
        System.out.println();
        System.out.println("const signed int32 RTD_PLA_TABLE[] = {");
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i <= NSEG; ++i)
        {
            String s = Math.round(rtdCoeffs[i] * T_SCALE) + ",";
            // Wraps the table before a line would go past 94 characters; the trailing space is
            // trimmed before printing.
            if(sb.length() + s.length() > 94)
            {
                sb.setLength(sb.length() - 1);
                System.out.println("\t\t" + sb);
                sb.setLength(0);
            }
            sb.append(s + " ");
        }
        // Removes the final ", " so the last entry is followed directly by the closing brace.
        sb.setLength(sb.length() - 2);
        sb.append("};");
        System.out.println("\t\t" + sb);
    }
}
