package oog.mega.saguaro.math;

/** A distribution reflected through guess factor 0, so that GF g here is GF -g of the base. */
public final class MirroredGuessFactorDistribution implements GuessFactorDistribution {
    private final GuessFactorDistribution base;

    public MirroredGuessFactorDistribution(GuessFactorDistribution base) {
        this.base = base;
    }

    @Override
    public double density(double guessFactor) {
        return base.density(-guessFactor);
    }

    @Override
    public double integrate(double from, double to) {
        return base.integrate(-to, -from);
    }

    @Override
    public double findPeakGF() {
        return -base.findPeakGF();
    }

    @Override
    public double findValleyGF() {
        return -base.findValleyGF();
    }
}
