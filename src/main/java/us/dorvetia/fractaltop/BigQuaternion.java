package us.dorvetia.fractaltop;

/* ---------------------------------------------------------------------
   Base quaternion object with arbitrary precision
   --------------------------------------------------------------------- */

public class BigQuaternion {

    /**
     * Real component
     */
    public Fraction r;
    /* BigQuaternion component
     * */
    public Fraction i;
    /* BigQuaternion component
     * */
    public Fraction j;
    /* BigQuaternion component
     * */
    public Fraction k;


    /* Constructor(s) */
    /* --------------------------------------------------------------------- */

    /**
     * BigQuaternion constructor from numericals, sets common denominator
     * @param r real component
     * @param i i component
     * @param j j component
     * @param k k component
     */
    public BigQuaternion (final double r,final double i,
                          final double j,final double k)
    { this.r = new Fraction(r);
      this.i = new Fraction(i);
      this.j = new Fraction(j);
      this.k = new Fraction(k);
      // Components are rescaled to one shared denominator, which getDenominator relies on.
      setCommonDenominator(); }

    /**
     * BigQuaternion constructor from numericals
     * @param r real component
     * @param i i component
     * @param j j component
     * @param k k component
     * @param den denominator
     */
    public BigQuaternion(final double r, final double i,
                         final double j, final double k,final int den)
    { this.r = new Fraction(r,den);
      this.i = new Fraction(i,den);
      this.j = new Fraction(j,den);
      this.k = new Fraction(k,den);
      setCommonDenominator(); }

    /**
     * Quaternion from its elements, sets common denominator
     * @param r real component
     * @param i i component
     * @param j j component
     * @param k k component
     */
    public BigQuaternion (final Fraction r,final Fraction i,
                          final Fraction j,final Fraction k)
    { this.r = r;
      this.i = i;
      this.j = j;
      this.k = k;
      setCommonDenominator(); }

    /**
     * BigQuaternion with zero values
     */
    public BigQuaternion (){
      r = new Fraction(0.);
      i = new Fraction(0.);
      j = new Fraction(0.);
      k = new Fraction(0.); }

    /**
     * deep copy of a BigQuaternion
     * @param A another BigQuaternion
     */
    public BigQuaternion (final BigQuaternion A){
        r = new Fraction(A.r);
        i = new Fraction(A.i);
        j = new Fraction(A.j);
        k = new Fraction(A.k); }

    /**
     * BigQuaternion from a FastQuaternion
     * @param A a FastQuaternion
     */
    public BigQuaternion(final FastQuaternion A){
        // These components are built straight from doubles with no common-denominator step, unlike
        // the double constructors.
        r = new Fraction(A.r);
        i = new Fraction(A.i);
        j = new Fraction(A.j);
        k = new Fraction(A.k); }

    /* setCommonDenominator() and friends */
    /* --------------------------------------------------------------------- */

    /**
     * Sets common denominator of this BigQuaternion
     */
    private void setCommonDenominator() {
      Fraction.setCommonDenominator(r, i, j, k);
    }


    /* Field access */
    /* --------------------------------------------------------------------- */

    /**
     *
     * @param r real component
     */
    public void setR (final double r){ this.r = new Fraction(r); }

    /**
     *
     * @param r i component
     */
    public void setI (final double r){ i = new Fraction(r); }

    /**
     *
     * @param r j component
     */
    public void setJ (final double r){ j = new Fraction(r); }

    /**
     *
     * @param r k component
     */
    public void setK (final double r){ k = new Fraction(r); }

    /**
     * Set real value
     * @param r real component
     */
    public void setR (final Fraction r){ this.r = r; }

    /**
     * Set i value
     * @param r i component
     */
    public void setI (final Fraction r){ i = r; }

    /**
     * Set j value
     * @param r j component
     */
    public void setJ (final Fraction r){ j = r; }

    /**
     * Set k value
     * @param r k component
     */
    public void setK (final Fraction r){ k = r; }
    /**
     *
     * @return real component token string
     */
    public String rToString (){
      return r.toTokens(); }

    /**
     *
     * @return i component token string
     */
    public String iToString (){
      return i.toTokens(); }

    /**
     *
     * @return j component token string
     */
    public String jToString (){
      return j.toTokens(); }

    /**
     *
     * @return k component token string
     */
    public String kToString (){
      return k.toTokens(); }

    /**
     * Get common denominator for all elements
     * @return denominator
     */
    public int getDenominator (){
      return r.getDenominator(); }

    /**
     * Copy all elements from a BigQuaternion
     * @param from the source BigQuaternion
     * @return this BigQuaternion
     */
    public BigQuaternion assign_from (final BigQuaternion from){
      r = new Fraction(from.r);
      i = new Fraction(from.i);
      j = new Fraction(from.j);
      k = new Fraction(from.k);
      return this;
    }

    /* Interconversion */
    /* --------------------------------------------------------------------- */

    /**
     * Converts the components to double values
     * @return corresponding FastQuaternion
     */
    public FastQuaternion fastQuaternionValue (){
      return new FastQuaternion(r.doubleValue(),i.doubleValue(),
                                j.doubleValue(),k.doubleValue());
    }

    /* Comparison */
    /* --------------------------------------------------------------------- */

    /**
     * Elemental equality test for BigQuaternions
     * @param B the other BigQuaternion
     * @return comparing all elements
     */
    public boolean equal_p (final BigQuaternion B){
      return equals(B);
    }

    /**
     * Elemental equality test for BigQuaternions
     * @param B the other BigQuaternion
     * @return compare all elements
     */
    public boolean equals (final BigQuaternion B){
      return r.equals(B.r) &&
             i.equals(B.i) &&
             j.equals(B.j) &&
             k.equals(B.k); }


    /* Methods new to BigQuaternion */
    /* --------------------------------------------------------------------- */

    /**
     * Sets a common denominator across all components of the given quaternions
     * @param quats array of Quaternions
     */
    public static void setCommonDenominator (final BigQuaternion ... quats ) {
      // An empty argument list does nothing; otherwise all 4n components are passed together, so
      // every quaternion ends up on one denominator.
      if (quats.length>0) {
        final Fraction[] quat_bits = new Fraction[quats.length*4];
        int quat_bits_posn = 0;
        for (final BigQuaternion quat: quats){
          quat_bits[quat_bits_posn++] = quat.r;
          quat_bits[quat_bits_posn++] = quat.i;
          quat_bits[quat_bits_posn++] = quat.j;
          quat_bits[quat_bits_posn++] = quat.k;
        }
        Fraction.setCommonDenominator(quat_bits);
      }
    }


    /* Arithmetic */
    /* --------------------------------------------------------------------- */
    /**
     * Quaternion addition
     * @param b 2nd Quaternion
     * @return new Quaternion sum
     */
    public BigQuaternion plus (final BigQuaternion b){
      return new BigQuaternion(r.add(b.r),
                            i.add(b.i),
                            j.add(b.j),
                            k.add(b.k));
    }

    /**
     * Quaternion addition and assignment
     * @param b 2nd quaternion
     * @return this Quaternion changed
     */
    public BigQuaternion plus_equal (final BigQuaternion b){
      // Components change in place; if b is this quaternion, each one is added to itself.
      r.plus_equal(b.r);
      i.plus_equal(b.i);
      j.plus_equal(b.j);
      k.plus_equal(b.k);
      return this;
    }

    /**
     * Quaternion addition and assignment
     * @param b 2nd Quaternion
     * @return this Quaternion + b
     */
    public BigQuaternion plus_equal (final FastQuaternion b){
      return plus_equal(new BigQuaternion(b.r,b.i,b.j,b.k)); }


    /**
     * Quaternion subtraction
     * @param b 2nd Quaternion
     * @return new subtracted Quaternion
     */
    public BigQuaternion minus (final BigQuaternion b){
      return new BigQuaternion(
                            r.subtract(b.r),
                            i.subtract(b.i),
                            j.subtract(b.j),
                            k.subtract(b.k)); }

    /**
     * Quaternion subtraction and assignment
     * @param b 2nd Quaternion
     * @return this Quaternion changed
     */
    public BigQuaternion minus_equal (final BigQuaternion b){
      r.minus_equal(b.r);
      i.minus_equal(b.i);
      j.minus_equal(b.j);
      k.minus_equal(b.k);
      return this;
    }

    /**
     * Quaternion multiplication
     * @param b 2nd Quaternion b
     * @return new product Quaternion
     */
    public BigQuaternion times (final BigQuaternion b){

      // Hamilton product, for which order matters: a.times(b) and b.times(a) differ in general.
      return new BigQuaternion(
               r.multiply(b.r)
                  .subtract(i.multiply(b.i))
                   .subtract(j.multiply(b.j))
                    .subtract(k.multiply(b.k)),
               r.multiply(b.i)
                  .add(i.multiply(b.r))
                   .add(j.multiply(b.k))
                    .subtract(k.multiply(b.j)),
               r.multiply(b.j)
                  .subtract(i.multiply(b.k))
                   .add(j.multiply(b.r))
                    .add(k.multiply(b.i)),
               r.multiply(b.k)
                  .add(i.multiply(b.j))
                    .subtract(j.multiply(b.i))
                     .add(k.multiply(b.r)));
        }


    /**
     * Quaternion multiplication and assignment
     * @param b 2nd Quaternion b
     * @return this Quaternion changed
     */
    public BigQuaternion times_equal (final BigQuaternion b){
      // All four results are computed from the old r, i, j, k before any is assigned; assigning r
      // first would feed the new r into the later terms.
      final Fraction blipr = r.multiply(b.r).minus_equal(i.multiply(b.i)).
              minus_equal(j.multiply(b.j)).minus_equal(k.multiply(b.k));
      final Fraction blipi = r.multiply(b.i).plus_equal(i.multiply(b.r)).
              plus_equal(j.multiply(b.k)).minus_equal(k.multiply(b.j));
      final Fraction blipj = r.multiply(b.j).minus_equal(i.multiply(b.k)).
              plus_equal(j.multiply(b.r)).plus_equal(k.multiply(b.i));
      final Fraction blipk = r.multiply(b.k).plus_equal(i.multiply(b.j)).
              minus_equal(j.multiply(b.i)).plus_equal(k.multiply(b.r));
      r = blipr;
      i = blipi;
      j = blipj;
      k = blipk;
      return this;
    }


    /**
     * Scalar Multiplication
     * @param x multiplier
     * @return new multiplied Quaternion
     */
    public BigQuaternion times_scalar(final int x){
      return new BigQuaternion(
                            r.timesScalar(x),
                            i.timesScalar(x),
                            j.timesScalar(x),
                            k.timesScalar(x));
      }

    /**
     * Scalar multiplicaton
     * @param x multiplier
     * @return new multiplied Quaternion
     */
    public BigQuaternion times_scalar(final double x){
      return new BigQuaternion(r.timesScalar(x),
                               i.timesScalar(x),
                               j.timesScalar(x),
                               k.timesScalar(x));
    }

    // Different from "BigQuaternion::timesScalar(int)" by having Fraction
    // instead of integer as the multiplier.
    /**
     * Scalar multiply by Fraction
     * @param x multiplier Fraction
     * @return new multiplied Quaternion
     */
    public BigQuaternion times_scalar(final Fraction x){
      // Rescales x and this quaternion's own components in place before multiplying.
      Fraction.setCommonDenominator(x,r,i,j,k);
      return new BigQuaternion(r.multiply(x),
                            i.multiply(x),
                            j.multiply(x),
                            k.multiply(x));
      }

    /**
     * Quaternion-like product with altered signs on some terms
     * @param b2 multiplier Quaternion
     * @return Quaternion
     */
    public BigQuaternion timesHC(final BigQuaternion b2){
      // Same as times except that the signs of the k*b2.k, j*b2.k, k*b2.j, k*b2.i and j*b2.i terms
      // are flipped.
      final BigQuaternion c = new BigQuaternion();
      c.r = r.times(b2.r).minus(i.times(b2.i)).minus(j.times(b2.j)).plus(k.times(b2.k));
      c.i = r.times(b2.i).plus(i.times(b2.r)).minus(j.times(b2.k)).minus(k.times(b2.j));
      c.j = r.times(b2.j).minus(i.times(b2.k)).plus(j.times(b2.r)).minus(k.times(b2.i));
      c.k = r.times(b2.k).plus(i.times(b2.j)).plus(j.times(b2.i)).plus(k.times(b2.r));
      return c; }

    /**
     * Scalar product of two Quaternions
     * @param from 2nd Quaternion
     * @return computed scalar dot product
     */
    public Fraction dot(final BigQuaternion from){
        return r.multiply(from.r).add(i.multiply(from.i)).
                add(j.multiply(from.j)).
                add(k.multiply(from.k));
      }

    /**
     * Compute magnitude
     * @return magnitude of this quaternion
     */
    public Fraction magnitude () {
        final Fraction half_the_input;
        final Fraction answer;
        // Double each denominator before squaring, then halve the result's denominator.
       half_the_input = new Fraction(r);
       half_the_input.setDenominatorValue(r.getDenominator()*2);
       final Fraction i_x = new Fraction(i);
       i_x.setDenominatorValue(i.getDenominator()*2);
       final Fraction j_x = new Fraction(j);
       j_x.setDenominatorValue(j.getDenominator()*2);
       final Fraction k_x = new Fraction(k);
       k_x.setDenominatorValue(k.getDenominator()*2);
       final BigQuaternion two_the_input = new BigQuaternion(half_the_input,i_x,j_x,k_x);
        final Fraction dot_product  = two_the_input.dot(two_the_input);
        answer = dot_product.sqrt();
        // Integer division: an odd denominator drops its remainder, for example 7 becomes 3.
        answer.setDenominatorValue(answer.getDenominator()/2);
        return answer;
      }

    /**
     * Returns sum of squares of Quaternion components
     * @return magnitude squared
     */
    public Fraction magnitude_sq(){
      return dot(this); }

    /**
     * Copy with each component's denominator increased by n
     * @param n denominator increment
     * @return Quaternion precision adjusted by n
     */
    public BigQuaternion adjustPrecision (final int n){
      final Fraction r1 = new Fraction(r);
      r1.setDenominatorValue(r.getDenominator()+n);
      final Fraction i1 = new Fraction(i);
      i1.setDenominatorValue(i.getDenominator()+n);
      final Fraction j1 = new Fraction(j);
      j1.setDenominatorValue(j.getDenominator()+n);
      final Fraction k1 = new Fraction(k);
      k1.setDenominatorValue(k.getDenominator()+n);
      return new BigQuaternion(r1,i1,j1,k1);
    }

    /**
     * Diagnostic print
     * @return string
     */
    @Override
    public String toString (){
      return "<BigQuaternion r="+r.toString()+
                 " i="+i.toString()+
                 " j="+j.toString()+
                 " k="+k.toString()+">";
    }
  }
