/*
 * Turns four arbitrary quaternions, read as (r, i, j, k) vectors, into four mutually orthogonal
 * unit quaternions. The first input is normalized. When the first two inputs lie in the (r, i)
 * plane, a quarter turn within that plane supplies the second vector. Gram-Schmidt handles the
 * rest, substituting a standard basis vector wherever an input adds no new direction.
 */
package us.dorvetia.fractaltop;

/** Stand-alone utility for converting four unconstrained quaternions into four
 * orthonormal quaternions using a Gram-Schmidt process. */
public class QuaternionOrthonormalizer {

    private static final double BASE_EPS = 1e-12;

    public static FastQuaternion[] orthonormalize(FastQuaternion q0, FastQuaternion q1, FastQuaternion q2, FastQuaternion q3) {

        double[][] src = {toVec(q0), toVec(q1), toVec(q2), toVec(q3)};

        // The tolerance scales with the largest input norm, so uniformly scaled inputs are judged
        // alike: a largest norm of 5 gives eps = 5e-9, and BASE_EPS takes over only when every
        // norm is below 1e-3.
        double scale = 0.0;
        for (double[] v : src) scale = Math.max(scale, norm(v));
        final double eps = Math.max(BASE_EPS, scale * 1e-9);

        double[][] e = new double[4][];

        // Step 1: normalize src[0]
        double n0 = norm(src[0]);
        // Only the first input must be non-zero; Step 3 replaces any later input that adds no new
        // direction.
        if (n0 < eps) throw new IllegalArgumentException(
                "First quaternion has (numerically) zero length; no unit-length scalar multiple of it exists.");
        e[0] = scale(src[0], 1.0 / n0);

        // Step 2: closed-form basis completion for q0 and q1 using {1, i}
        double[][] basis = {{1,0,0,0},{0,1,0,0},{0,0,1,0},{0,0,0,1}};

        // e1 here is defined even when q1 is parallel to q0: q0 = (3,4,0,0) gives e0 =
        // (0.6,0.8,0,0) and e1 = (-0.8,0.6,0,0).
        if (Math.abs(src[0][2]) < eps && Math.abs(src[0][3]) < eps &&
                Math.abs(src[1][2]) < eps && Math.abs(src[1][3]) < eps) {
            double[] e1 = {-e[0][1], e[0][0], 0, 0};
            // e1 is flipped only to point towards q1; for q1 = (-6,-8,0,0) the dot product is
            // exactly 0, so e1 keeps its sign.
            if (dot(src[1], e1) < 0) {
                e1[0] = -e1[0];
                e1[1] = -e1[1];
            }
            e[1] = e1;
        }

        // Step 3: Gram-Schmidt for the remaining inputs; fall back to the standard basis on degenerate input
        for (int q = 1; q < 4; q++) {
            if (e[q] != null) continue;

            // Because q rises in order, e[0..q) are all set and unit length; projections come off
            // the running remainder w.
            double[] w = subtractProjections(src[q], e, q);
            double wn = norm(w);
            if (wn >= eps) {
                e[q] = scale(w, 1.0 / wn);
            } else {
                // The q earlier vectors span q dimensions, so the squared residuals of the four
                // standard basis vectors sum to 4 - q and the largest norm is at least one half.
                double[] bestW = null;
                double bestMag = -1.0;
                for (double[] b : basis) {
                    double[] candidate = subtractProjections(b, e, q);
                    double mag = norm(candidate);
                    // The strict comparison keeps the first of tied candidates: for inputs all
                    // along r, this yields e2 = j and then e3 = k.
                    if (mag > bestMag) { bestMag = mag; bestW = candidate; }
                }
                if (bestW == null || bestMag < eps)
                    throw new IllegalStateException(
                            "Unexpected numerical failure constructing orthonormal basis.");
                e[q] = scale(bestW, 1.0 / bestMag);
            }
        }

        // Step 4: snap near-zero components to 0.0
        for (double[] v : e) snapTinyComponentsToZero(v, eps);

        return new FastQuaternion[]{fromVec(e[0]), fromVec(e[1]), fromVec(e[2]), fromVec(e[3])};
    }

    private static double[] toVec(FastQuaternion q) {
        return new double[]{q.r, q.i, q.j, q.k};
    }

    private static FastQuaternion fromVec(double[] v) {
        FastQuaternion q = new FastQuaternion();
        q.r = v[0]; q.i = v[1]; q.j = v[2]; q.k = v[3];
        return q;
    }

    private static double dot(double[] a, double[] b) {
        double s = 0.0;
        for (int n = 0; n < 4; n++) s += a[n] * b[n];
        return s;
    }

    private static double norm(double[] v) {
        return Math.sqrt(dot(v, v));
    }

    private static double[] scale(double[] v, double s) {
        double[] r = new double[4];
        for (int n = 0; n < 4; n++) r[n] = v[n] * s;
        return r;
    }

    // Returns v after subtracting its projections onto basis[0..count).
    private static double[] subtractProjections(double[] v, double[][] basis, int count) {
        double[] w = v.clone();
        for (int k = 0; k < count; k++) {
            double dot = dot(w, basis[k]);
            for (int n = 0; n < 4; n++) w[n] -= dot * basis[k][n];
        }
        return w;
    }

    private static void snapTinyComponentsToZero(double[] vec, double threshold) {
        for (int k = 0; k < 4; k++) {
            if (Math.abs(vec[k]) < threshold) vec[k] = 0.0;
        }
    }

    public static void main(String[] args) {
        printCase("independent inputs",
                orthonormalize(make(1,1,0,0), make(0,1,1,0), make(0,0,1,1), make(1,0,0,1)));

        printCase("degenerate inputs",
                orthonormalize(make(2,0,0,0), make(5,0,0,0), make(-3,0,0,0), make(1,0,0,0)));

        printCase("complex q0 and q1",
                orthonormalize(make(3,4,0,0), make(-6,-8,0,0), make(0,0,1,2), make(1,1,1,1)));

        printCase("complex q0 only",
                orthonormalize(make(3,4,0,0), make(-1,2,5,7), make(0,0,1,2), make(1,1,1,1)));
    }

    private static FastQuaternion make(double r, double i, double j, double k) {
        FastQuaternion q = new FastQuaternion();
        q.r = r; q.i = i; q.j = j; q.k = k;
        return q;
    }

    private static void printCase(String label, FastQuaternion[] result) {
        System.out.println("-- " + label + " --");
        for (FastQuaternion q : result)
            System.out.printf("  (%.4f, %.4f, %.4f, %.4f)%n", q.r, q.i, q.j, q.k);
        for (int m = 0; m < 4; m++) {
            // A correct result prints the 4x4 identity matrix here, to the printed precision.
            for (int n = 0; n < 4; n++) System.out.printf("%6.3f ", dot(toVec(result[m]), toVec(result[n])));
            System.out.println();
        }
    }
}
