/*
 * Iterates Q -> Q^2 + K in a four-part number system whose squaring rule is written out by hand,
 * and counts the steps until the sum of squares of Q's parts passes 10. K is computed once from C,
 * Q(0) and T by a matching product. loop runs this in doubles. bigLoop runs it in Fractions, first
 * trying a native library through static flags shared by every instance, and falls back to Java on
 * any error. traceOrbit repeats the Fraction steps while reporting every point to an
 * OrbitReporter.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.Fraction;
import us.dorvetia.fractaltop.OrbitReporter;

public class LoopTetra1FF extends FTLooper {

    /**
     * Native escape counter used by bigLoop. It receives the string forms of Q(0) and of the
     * constant K, the depth, and the denominator of Z0.r only.
     */
    private native int compiledLoopTetra1FF
            (String A, String B, String C, String D,
             String E, String F, String G, String H,
             int maxIter, int denominator);

    /**
     * Static, so one instance's load result or failure governs all instances; bigLoop clears it
     * after any error from the native call.
     */
    static private boolean libLoadedP_ = false;
    /**
     * Changed only by toggleUseCompiledCode, which lets the native path be switched off while the
     * library stays loaded.
     */
    static private boolean setIgnoreCompiledCodeP_ = false;

    static {                                                        
        libLoadedP_ = loadCppObject( "looptetra1ff" );              
    }                                                               


    public boolean libLoadedP() { return libLoadedP_; }

    public boolean useCompiledCodeP() { return libLoadedP_ && !setIgnoreCompiledCodeP_; }

	/**
	 * Three states; "unavailable" takes precedence over the on/off switch, so toggling while the
	 * library is not loaded still reports unavailable.
	 */
	public String getCompiledCodeStatus() {
		if (!libLoadedP_)  return "Compiled code unavailable";			
		return setIgnoreCompiledCodeP_ ? "Compiled code is off" : "Compiled code is on";
	}

	/**
	 * Flips the shared switch even when the library is absent, then returns the resulting status
	 * text.
	 */
	public String toggleUseCompiledCode() {
        setIgnoreCompiledCodeP_ = !setIgnoreCompiledCodeP_;
		return getCompiledCodeStatus();
	}
	

    public boolean bigLoop_p()   { return true; }   // this loop can do computations in BigNumbers
    /**
     * Default point, coefficient, translation, axes, range and depth for this loop, overriding
     * FTLooper's.
     */
    @Override
    public FastQuaternion q1Init() { return new FastQuaternion (-0.75, 0.0, 0.0, 0.0); }
    @Override
    public FastQuaternion q2Init() {
        return new FastQuaternion (1.5, 0.0, 0.0, 0.0);
    }
    @Override
    public FastQuaternion q3Init() {
        return new FastQuaternion (-0.6522223722, -0.00001012527, 0.00003143213, 0.0);
    }
    @Override
    public FastQuaternion hAxisInit() {
        return new FastQuaternion (0.61611119810358, -0.7292940523080174, 0.2975519733416706, 0.0);
    }
    @Override
    public FastQuaternion vAxisInit() {
        return new FastQuaternion (-0.7876591849089118, -0.5704576813755678, 0.23274673400123133, 0.0);
    }

    @Override
    public double rangeInit() { return 3.9e-6; }

    @Override
    public int depthInit() { return 32000; }


    @Override
    public int scanOnInit() { return  2; }

    @Override
    public String docString() { return "LoopTetra1FF fractal using TetraP number multiplication"; }
    @Override
    public String formulaString() { return "Q(n+1) = Q(n)^2 + C*Q(0) + T"; }

    @Override
    public String q1String() { return "Q(0): (r, i, j, k)"; }
    @Override
    public String q2String() { return "   C: (r, i, j, k)"; }
    @Override
    public String q3String() { return "   T: (r, i, j, k)"; }


    @Override
    public String getLoopName() {return "LoopTetra1FF"; }


    /**
     * Counts i from 0 to maxI inclusive, with the escape test before each update, so a Q(0)
     * already outside returns 0. For example, Q(0)=(2,0,0,0) with C and T zero sums to 4 at i=0,
     * then becomes (4,0,0,0), and i=1 returns 1.
     */
    public int loop (FastQuaternion Z0, FastQuaternion C, FastQuaternion T, int maxI) {
        double ZAr = Z0.r;
    	double ZBi = Z0.i;
    	double ZCj = Z0.j;
    	double ZDk = Z0.k;
        double CAr = C.r;
        double CBi = C.i;
        double CCj = C.j;
        double CDk = C.k;
    	// Constant K = C*Q(0) + T under this number system's product, computed once because
    	// neither C nor Q(0) changes inside the loop.
    	double CAZA = CAr*ZAr + CBi*ZDk - CCj*ZCj - CDk*ZBi + T.r;
        double CBZB = CAr*ZBi + CBi*ZAr + CCj*ZDk - CDk*ZCj + T.i;
        double CCZC = -CAr*ZCj + CBi*ZBi - CCj*ZAr - CDk*ZDk + T.j;
        double CDZD = CAr*ZDk + CBi*ZCj - CCj*ZBi + CDk*ZAr + T.k;
        double wAr = Z0.r;
        double wBi = Z0.i;
        double wCj = Z0.j;
        double wDk = Z0.k;
        double wA2, wB2, wC2, wD2;
    	for (int i=0; i<=maxI; i++) {
            wA2 = wAr*wAr; wB2 = wBi*wBi; wC2 = wCj*wCj; wD2 = wDk*wDk;
            if (wA2 + wB2 + wC2 + wD2 > 10.0) { return i; }
            // The new real part waits in nAr and is assigned last, because the i, j and k updates
            // below still need the old wAr.
            double nAr = wA2 - wC2 +CAZA;
            wBi = 2*wAr*wBi + CBZB;
            // The j update uses the squares of i and k taken at the top of this step, not of the
            // values just updated.
            wCj = -2*wAr*wCj + wB2 - wD2 + CCZC;
            wDk = 2*wAr*wDk + CDZD;
            wAr = nAr;
        }
    	return maxI;
    }

    @Override
    public boolean traceOrbit_p() { return true; }
    @Override
    public int bigLoop (BigQuaternion Z0, BigQuaternion C, BigQuaternion T, int maxI) {

        // Any Throwable from this block, such as an UnsatisfiedLinkError, is caught below; the
        // catch sets the shared libLoadedP_ to false, so every later call goes straight to the
        // Java path.
        if (useCompiledCodeP()) try {
        	Fraction ZAr = Z0.r;
        	Fraction ZBi = Z0.i;
        	Fraction ZCj = Z0.j;
        	Fraction ZDk = Z0.k;
        	Fraction CAr = C.r;
        	Fraction CBi = C.i;
        	Fraction CCj = C.j;
        	Fraction CDk = C.k;

        	// Same constant K that the Fraction path computes below, handed to the native code as
        	// strings.
        	BigQuaternion nZ = new BigQuaternion(
        	        CAr.times(ZAr).plus_equal(CBi.times(ZDk)).minus_equal(CCj.times(ZCj)).minus_equal(CDk.times(ZBi)).plus_equal(T.r),
        	        CAr.times(ZBi).plus_equal(CBi.times(ZAr)).plus_equal(CCj.times(ZDk)).minus_equal(CDk.times(ZCj)).plus_equal(T.i),
        	       CBi.times(ZBi).minus_equal(CAr.times(ZCj)).minus_equal(CCj.times(ZAr)).minus_equal(CDk.times(ZDk)).plus_equal(T.j),
        	        CAr.times(ZDk).plus_equal(CBi.times(ZCj)).minus_equal(CCj.times(ZBi)).plus_equal(CDk.times(ZAr)).plus_equal(T.k));
        	return compiledLoopTetra1FF(Z0.r.toString(), Z0.i.toString(), Z0.j.toString(), Z0.k.toString(),
        	        nZ.r.toString(), nZ.i.toString(), nZ.j.toString(), nZ.k.toString(), maxI, Z0.r.getDenominator());
        } catch (Throwable e) {
            System.out.print("Got a compiled loop error: "+e.getMessage() + ", error type = "+e.getClass().getName());
            libLoadedP_ = false;
        }

        // Java path, reached when native code is off, unavailable or has just failed; it follows
        // the same steps as loop, with Fractions in place of doubles.
        Fraction ZAr = new Fraction(Z0.r);
        Fraction ZBi = new Fraction(Z0.i);
        Fraction ZCj = new Fraction(Z0.j);
        Fraction ZDk = new Fraction(Z0.k);
        Fraction CAr = new Fraction(C.r);
        Fraction CBi = new Fraction(C.i);
        Fraction CCj = new Fraction(C.j);
        Fraction CDk = new Fraction(C.k);
        Fraction CAZA = CAr.times(ZAr).plus_equal(CBi.times(ZDk)).minus_equal(CCj.times(ZCj)).minus_equal(CDk.times(ZBi)).plus_equal(T.r);
        Fraction CBZB = CAr.times(ZBi).plus_equal(CBi.times(ZAr)).plus_equal(CCj.times(ZDk)).minus_equal(CDk.times(ZCj)).plus_equal(T.i);
        Fraction CCZC = CBi.times(ZBi).minus_equal(CAr.times(ZCj)).minus_equal(CCj.times(ZAr)).minus_equal(CDk.times(ZDk)).plus_equal(T.j);
        Fraction CDZD = CAr.times(ZDk).plus_equal(CBi.times(ZCj)).minus_equal(CCj.times(ZBi)).plus_equal(CDk.times(ZAr)).plus_equal(T.k);
        		
        Fraction wAr = new Fraction(Z0.r);
        Fraction wBi = new Fraction(Z0.i);
        Fraction wCj = new Fraction(Z0.j);
        Fraction wDk = new Fraction(Z0.k);
        // Work values are created once before the loop and reused as the destinations of the _A
        // calls on every step.
        Fraction wA2 = new Fraction(0.0);
        Fraction wB2 = new Fraction(0.0);
        Fraction wC2 = new Fraction(0.0);
        Fraction wD2 = new Fraction(0.0);
        Fraction wSum = new Fraction(0.0);
        Fraction nAr = new Fraction(0.0);
        Fraction temp = new Fraction(0.0);
        Fraction limit = new Fraction(10.0);
        
    	for (int i=0; i<=maxI; i++) {
    		// Squares of the four parts, then their sum compared with 10, as in loop's escape
    		// test.
    		wAr.multiply_A(wAr,wA2);
    		wBi.multiply_A(wBi,wB2);
    		wCj.multiply_A(wCj,wC2);
    		wDk.multiply_A(wDk,wD2);
    		wA2.add_A(wB2,wSum);
    		wSum.plus_equal(wC2).plus_equal(wD2);
    		if (wSum.compareTo(limit) > 0)
    			return i;
            wA2.subtract_A(wC2, nAr);
            nAr.plus_equal(CAZA);
            // wBi becomes 2*wAr*wBi + CBZB; the product is written into wBi before it is doubled.
            wAr.multiply_A(wBi, wBi);
            wBi.doubled_A(wBi).plus_equal(CBZB);
            // temp holds 2*wAr*wCj + wD2, so the next line gives wCj = wB2 + CCZC - temp, which is
            // the same j update as in loop.
            wAr.multiply_A(wCj,temp).doubled_A(temp).plus_equal(wD2);
            wB2.add_A(CCZC,wCj).minus_equal(temp);
            wAr.multiply_A(wDk,wDk);
            wDk.doubled_A(wDk).plus_equal(CDZD);
            // wAr is replaced only after every update that reads its old value.
            wAr.setValue(nAr);
        }
    	return maxI;
    }
    
    @Override
    public void traceOrbit (BigQuaternion Z0, BigQuaternion C, BigQuaternion T, int maxI, OrbitReporter Reporter) {
    	
    	// Declared outside the try so that finally can pass the step reached to finish.
    	int i = 0;
    	try {
        	Fraction ZAr = new Fraction(Z0.r);
        	Fraction ZBi = new Fraction(Z0.i);
        	Fraction ZCj = new Fraction(Z0.j);
        	Fraction ZDk = new Fraction(Z0.k);
        	Fraction CAr = new Fraction(C.r);
        	Fraction CBi = new Fraction(C.i);
        	Fraction CCj = new Fraction(C.j);
        	Fraction CDk = new Fraction(C.k);
        	Fraction CAZA = CAr.times(ZAr).plus_equal(CBi.times(ZDk)).minus_equal(CCj.times(ZCj)).minus_equal(CDk.times(ZBi)).plus_equal(T.r);
        	Fraction CBZB = CAr.times(ZBi).plus_equal(CBi.times(ZAr)).plus_equal(CCj.times(ZDk)).minus_equal(CDk.times(ZCj)).plus_equal(T.i);
        	Fraction CCZC = CBi.times(ZBi).minus_equal(CAr.times(ZCj)).minus_equal(CCj.times(ZAr)).minus_equal(CDk.times(ZDk)).plus_equal(T.j);
        	Fraction CDZD = CAr.times(ZDk).plus_equal(CBi.times(ZCj)).minus_equal(CCj.times(ZBi)).plus_equal(CDk.times(ZAr)).plus_equal(T.k);

        	Fraction wAr = new Fraction(Z0.r);
        	Fraction wBi = new Fraction(Z0.i);
        	Fraction wCj = new Fraction(Z0.j);
        	Fraction wDk = new Fraction(Z0.k);
        	Fraction wA2 = new Fraction(0.0);
        	Fraction wB2 = new Fraction(0.0);
        	Fraction wC2 = new Fraction(0.0);
        	Fraction wD2 = new Fraction(0.0);
        	Fraction wSum = new Fraction(0.0);
        	Fraction nAr = new Fraction(0.0);
        	Fraction temp = new Fraction(0.0);
        	Fraction limit = new Fraction(10.0);
            // Point handed to Reporter.data on each step; it starts as Q(0), so step 0 reports the
            // starting point.
            BigQuaternion orbitZ = new BigQuaternion (Z0);

            Reporter.metaData("LoopName", "LoopTetra1FF");
	        Reporter.metaData("depth", String.valueOf(maxI));
            Reporter.metaData("point", Z0.toString());
	        Reporter.metaData("coeff", C.toString());
            Reporter.metaData("trans", T.toString());
    	
        	for (i=0; i<=maxI; i++) {
                // Reported before the escape test, so the point that escapes is reported too.
                Reporter.data(i, orbitZ);
        		wAr.multiply_A(wAr,wA2);
        		wBi.multiply_A(wBi,wB2);
        		wCj.multiply_A(wCj,wC2);
        		wDk.multiply_A(wDk,wD2);
        		wA2.add_A(wB2,wSum);
        		wSum.plus_equal(wC2).plus_equal(wD2);
        		if (wSum.compareTo(limit) > 0) {
                    Reporter.metaData("Exit", "at " + i + " iterations with a limit of " + maxI + ".");
                    return;
                }
                // Checked once per step after the escape test, so an escaping point ends as an
                // Exit, not an Abort.
                if (ABORT_TRACE) {
                    Reporter.metaData("Abort", ".");
                    return;
                }
                wA2.subtract_A(wC2, nAr);
                nAr.plus_equal(CAZA);
                wAr.multiply_A(wBi, wBi);
                wBi.doubled_A(wBi).plus_equal(CBZB);
                wAr.multiply_A(wCj,temp).doubled_A(temp).plus_equal(wD2);
                wB2.add_A(CCZC,wCj).minus_equal(temp);
                wAr.multiply_A(wDk,wDk);
                wDk.doubled_A(wDk).plus_equal(CDZD);
                wAr.setValue(nAr);
                // orbitZ gets new Fractions built from the work values each step, not the work
                // values themselves, which the next step writes into.
                orbitZ.r = new Fraction(wAr);
                orbitZ.i = new Fraction(wBi);
                orbitZ.j = new Fraction(wCj);
                orbitZ.k = new Fraction(wDk);
            }
            Reporter.metaData("Exit", "at " + maxI + ", the iterations limit.");
        } catch (Throwable t) {
            Reporter.alert("ERROR: An ERROR occurred in the loop LoopTetra1FF.traceOrbit:\n" +
                FTCentral.getExceptionSynopsis(t));
        } finally {
            // After a full run i is maxI+1, so min clamps it. For example, maxI=100 reports 100,
            // while an exit at step 7 reports 7.
            Reporter.finish(Math.min(i, maxI));
        }
    }
}
