/*
 * Computes orbit-trap colouring in the Tetra algebra. The orbit starts at Q0, and each step
 * squares it and adds the constant Q0*Q2+Q3. Before each step, a point near the real axis (small
 * |j|+|k|) whose r or i lies near -0.1 returns a count scaled by that closeness. Orbits with
 * squared magnitude over 10 return their step number.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class Tetra2AxisTrap extends Tetra {
    public int loop(FastQuaternion Q0, FastQuaternion Q2, FastQuaternion Q3, int max_i) {
        // trap_distance is taken from the k component of Q3, which is then cleared
        double trap_distance = Q3.k;
        // Zeroing k before the constant is built keeps the trap size out of it, and the caller's
        // Q3 stays changed afterwards.
        Q3.k = 0.0;

        FastQuaternion Q = new FastQuaternion(Q0);
        Q.assign_from(unique_times_equal(Q, Q2).plus(Q3));

        FastQuaternion Q_0 = new FastQuaternion(Q0);
        // Tracing is printed only for points whose r and i are equal.
        boolean debug = (Q0.r == Q0.i);
        for (int i = 1; i < max_i; ++i) {
            if (debug)
                System.out.print("Tetra2AxisTrap i = "+i+" Q0 = "+Q_0+" ");
            
            boolean up_real_axis = false;
            if (Math.abs(Q_0.j)+ Math.abs(Q_0.k) < trap_distance) {
                up_real_axis = true;
            }
            
            // The r test takes priority, so the i test is reached only when r misses.
            if ( up_real_axis && (Math.abs(Q_0.r + 0.1) < trap_distance)) {
                if (debug)
                    System.out.println("Tetra2AxisTrap success R i = "+i+" Q0 = "+Q_0);                
                // For example, with trap_distance 0.05, max_i 100 and r = -0.08, this returns
                // |0.02*100/0.05| = 40, truncated by the cast.
                return (int)Math.abs((Q_0.r+0.1)*max_i/trap_distance);
            }            
            else if ( up_real_axis && (Math.abs(Q_0.i+0.1) < trap_distance)) {
                if (debug)
                    System.out.println("Tetra2AxisTrap success I i = "+i+" Q0 = "+Q_0);
                return (int)Math.abs((Q_0.i+0.1)*max_i/trap_distance);
            }
            
            if (Q_0.magnitude_sq() > 10.0) {
                if (debug)
                    System.out.println("Tetra2AxisTrap MAG exit1 i = "+i+" Q0 = "+Q_0);
                return i; // magnitude check
            }

            // Squaring in place and then adding the constant carries the orbit forward in Q_0.
            unique_sq_self(Q_0).plus_equal(Q);
        }
        
        if (debug)
            System.out.println("Tetra2AxisTrap exit Bottom.");
        return max_i;
    }
}
