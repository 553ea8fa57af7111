/*
 * Provides the base for loopers that iterate in a four-component algebra with its own
 * multiplication table, whose real part is r·r' + i·k' − j·j' − k·i'. Both helpers overwrite their
 * first argument and return it, so callers can chain further in-place operations such as
 * plus_equal.
 */
package us.dorvetia.fractaltop.FractalLoops;

import java.math.BigDecimal;

import us.dorvetia.fractaltop.FastQuaternion;

public abstract class Tetra extends FTLooper {
    BigDecimal TWO = null;

    Tetra() {
        try {
            TWO = new BigDecimal("2.0");
        } catch (Throwable e) {
        }
    }
    
    /* Multiplication using the Tetra table, operating in place in A */
    public FastQuaternion unique_times_equal(FastQuaternion A, FastQuaternion B) {
        // Every output reads all four of A's old fields, so the results are held in locals until
        // all four are computed.
        double a0 = A.r*B.r + A.i*B.k - A.j*B.j - A.k*B.i;
        double a1 = A.r*B.i + A.i*B.r + A.j*B.k - A.k*B.j;
        double a2 = A.r*B.j - A.i*B.i + A.j*B.r - A.k*B.k;
        double a3 = A.r*B.k + A.i*B.j - A.j*B.i + A.k*B.r;
        A.r = a0;
        A.i = a1;
        A.j = a2;
        A.k = a3;
        return A;
    }
        
    /* Square using the Tetra table, operating in place in A */
    public FastQuaternion unique_sq_self(FastQuaternion A) {
        // This matches unique_times_equal(A, A) once cross terms cancel, for example i·k − k·i
        // drops out of the real part. a0 and a1 wait in locals because the j and k updates still
        // need the old r and i.
        double a0 = A.r*A.r - A.j*A.j;
        double a1 = 2.0*A.r*A.i;
        A.j = 2.0*A.r*A.j - A.i*A.i - A.k*A.k;
        A.k = 2.0*A.r*A.k;
        A.r = a0;
        A.i = a1;
        return A;
    }
}
