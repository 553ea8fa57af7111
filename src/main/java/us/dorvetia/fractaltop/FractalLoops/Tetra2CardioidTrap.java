/*
 * Computes orbit-trap colouring in the Tetra algebra with a cardioid-shaped trap centred at
 * (-0.15, -0.15, 0, 0). Each step measures the orbit point relative to that centre, derives an
 * angle and a trap size of 0.01*(1+cos angle), and returns a count proportional to how deep the
 * point sits. Escaping past magnitude 10, or never being trapped, returns max_i.
 */
package us.dorvetia.fractaltop.FractalLoops;

import us.dorvetia.fractaltop.FastQuaternion;

public class Tetra2CardioidTrap extends Tetra {
    static final double reduction = .01;
    static final double piOver2 = Math.PI/2.0;

    public int loop(FastQuaternion Q0, FastQuaternion Q2, FastQuaternion Q3, int max_i) {
        FastQuaternion Q = new FastQuaternion(Q0);
        Q.assign_from(unique_times_equal(Q, Q2).plus(Q3));
        FastQuaternion Q_0 = new FastQuaternion(Q0);
        FastQuaternion Cardio = new FastQuaternion(-.15, -.15, 0, 0);
        FastQuaternion Qxyz = new FastQuaternion();
        for (int i = 1; i < max_i; ++i) {
            // Qxyz is overwritten each step with Q_0 minus the cardioid centre.
            Qxyz.assign_from(Q_0).minus_equal(Cardio);
            // This uses only i, j and k, so it measures the shifted point's squared distance from
            // the real axis.
            double radius_sq = Qxyz.i*Qxyz.i + Qxyz.j*Qxyz.j + Qxyz.k*Qxyz.k;
            Math.sqrt(radius_sq);

            double angle;
            if (Qxyz.r == 0.0)
                angle = piOver2;
            else if (Qxyz.r > 0.0)
                angle = Math.atan(radius_sq/Qxyz.r);
            else
                angle = Math.PI - Math.atan(radius_sq/Qxyz.r);

            // The trap size is 0.02 at angle 0 and 0.01 at π/2, which gives the cardioid outline.
            double trap_radius = reduction*(1 + Math.cos(angle));

            // Adding r² gives the full squared distance from the cardioid centre.
            double trap_test = (radius_sq + (Qxyz.r)*(Qxyz.r));
            if ((trap_test) < trap_radius) {
                // For example, a trap_test of 0.005 against a trap_radius of 0.01 with max_i 200
                // returns 100.
                return (int)((trap_test)*max_i/trap_radius);
            }
            if (Q_0.magnitude() > 10.0)
                return max_i; // magnitude check... trap didn't catch anything
            unique_sq_self(Q_0).plus_equal(Q);
        }
        return max_i;
    }
}
