/*
 * Simulates measuring an RTD against a reference resistor and reports the resulting temperature
 * errors. codeForTemp gets the RTD resistance from CoeffRTD and scales the divider fraction
 * rRtd/(rRef+rRtd) up to a full-range long code. tempForCode inverts that divider and converts the
 * resistance back to a temperature. The tests disturb either the code or the reference resistor
 * before converting back, and rRefCal searches for the reference offset that cancels an error.
 */
package au.com.meltefen.tools.as1;

public class Analyser
{
    private static final double rRef = 12400.0;
    private static final double rRefTcr = 25;
    
    public static void main(String[] args) throws Exception
    {
        testRin();
    }
    
    private static void testRin() throws Exception
    {
        int cAdjust = 7;
        
        double[] rtdTemps = {-200.0, 0, 200.0, 500.0};
        
        for(double rtdTemp : rtdTemps)
        {
            double tActual = rtdTemp;
            
            // Offset the ideal code by a fixed number of 2^40 steps
            long cActual = codeForTemp(tActual) + (long)cAdjust * (long)Math.pow(2, 40);
            double tMeasured = tempForCode(cActual);
            double tError = tMeasured - tActual;
            System.out.format("tActual=%.4f, tMeasured=%.4f, tError=%.4f\n", tActual, tMeasured, tError);
        }
    }
    
    private static void testRRefCal() throws Exception
    {
        double[] rRefErrors = {-1000.0, -124.0, -12.4, 0.0, 12.4, 124.0, 1000.0};
        
        for(double rRefError : rRefErrors)
        {
            double rRefActual = rRef + rRefError;
            
            double tActual = 0;
            long cActual = codeForTemp(tActual, rRefActual);
            double tMeasured = tempForCode(cActual);
            double rRefCal = rRefCal(tMeasured, tActual);
            // Subtracting the found offset should leave a value near the nominal rRef when the
            // calibration is right.
            rRefActual -= rRefCal;
            System.out.format("tActual=%.4f, tMeasured=%.4f, rRefCal=%.4f, rRefActual=%.4f\n", tActual, tMeasured, rRefCal, rRefActual);
        }
    }
    
    private static void testRRefTcr() throws Exception
    {
        double rRefTempOffset = 10.0;
        
        // Reference resistor drifted by its TCR over the given temperature offset
        double rRefActual = rRef * (1 + (rRefTempOffset * rRefTcr / 1000000.0));
        
        // Test accuracy without calibration
        
        double[] rtdTemps = {-200.0, 0, 200.0, 500.0};
        
        for(double rtdTemp : rtdTemps)
        {
            double tActual = rtdTemp;
            
            long cActual = codeForTemp(tActual, rRefActual);
            double tMeasured = tempForCode(cActual);
            double tError = tMeasured - tActual;
            System.out.format("tActual=%.4f, tMeasured=%.4f, tError=%.4f\n", tActual, tMeasured, tError);
        }
    }
    
    public static double rRefCal(double tMeasured, double tActual)
    throws CalibrationException
    {
        long cMeasured = codeForTemp(tMeasured);
        double cal = 0.0;
        double error = Double.MAX_VALUE;
        
        // Try all possible value in the given scale
        for(int i = -32768; i <= 32767; ++i)
        {
            double rRefAdjusted = rRef + i / 32.0;
            double tAdjusted = tempForCode(cMeasured, rRefAdjusted);
            double err = Math.abs(tAdjusted - tActual);
            // error starts at Double.MAX_VALUE, so the first candidate is always taken. With
            // strict < the lowest offset wins any tie.
            if(err < error)
            {
                cal = i / 32.0;
                error = err;
            }
        }
        
        // Throws when even the best offset leaves more than 0.1 °C of error.
        if(error > 0.1)
        {
            throw new CalibrationException();
        }
        
        return cal;
    }
    
    private static long codeForTemp(double t)
    {
        return codeForTemp(t, rRef);
    }
    
    private static long codeForTemp(double t, double rRef)
    {
        double rRtd = CoeffRTD.rtdResistance(t);
        // For example, at 0 °C rRtd is 100 Ω, so the fraction is 100/12500 = 0.008 of
        // Long.MAX_VALUE.
        return Math.round(Long.MAX_VALUE * rRtd / (rRef + rRtd));
    }
    
    private static double tempForCode(long c)
    {
        return tempForCode(c, rRef);
    }
    
    private static double tempForCode(long c, double rRef)
    {
        return CoeffRTD.rtdTemperature(rRef * c / (Long.MAX_VALUE - c));
    }
}
