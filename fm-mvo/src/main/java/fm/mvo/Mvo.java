/*
 * Builds a mean-variance model from a payoff table, with one row per asset and one column per
 * state, and a weight for each state. The constructor computes each asset's weighted mean payoff
 * and the weighted covariance matrix. The weights are divided by their total, so they need not sum
 * to one. dPdA then evaluates the gradient μ − 2λΣx of μ·x − λ·xᵀΣx at a holdings vector x and
 * returns it in integer hundredths.
 */
package fm.mvo;

import java.util.Arrays;

import javax.validation.constraints.NotNull;

import org.ojalgo.matrix.Primitive64Matrix;

public class Mvo {

    @NotNull private final double RISK_AVERSION;
    @NotNull private final double[][] PAYOFFS;
    @NotNull private final double[] PROBABILITIES;

    /**
     * Column vector with one weighted mean per asset, read with get(i, 0).
     */
    @NotNull private final Primitive64Matrix EXPECTED_VALUES;
    /**
     * Symmetric matrix of weighted covariances, with the variances on its diagonal.
     */
    @NotNull private final Primitive64Matrix VARIANCE_COVARIANCE;

    public static Mvo build(double riskAversion, double[][] payoffs, double[] probabilities) {
        return new Mvo(riskAversion, payoffs, probabilities);
    }

    private Mvo(double riskAversion, double[][] payoffs, double[] probabilities) {
        this.RISK_AVERSION = riskAversion;

        this.PAYOFFS = payoffs;
        this.PROBABILITIES = probabilities;

        // Normalizing by this total makes weights 1 and 3 act as 0.25 and 0.75; a zero total makes
        // the means NaN or infinite.
        final double sumWeight = Arrays.stream(probabilities).sum();
        this.EXPECTED_VALUES = expectedValues(payoffs, probabilities, sumWeight);
        this.VARIANCE_COVARIANCE = varianceCovariance(payoffs, probabilities, sumWeight, EXPECTED_VALUES);
    }

    public long[] dPdA(long[] assetUnits) {
        double[] units = Arrays.stream(assetUnits).asDoubleStream().toArray();
        // One column of units; its length must equal the number of payoff rows for the multiply to
        // conform.
        Primitive64Matrix holdings = Primitive64Matrix.FACTORY.columns(new double[][] { units });

        // du/dX
        Primitive64Matrix dUdX = EXPECTED_VALUES.subtract(VARIANCE_COVARIANCE.multiply(holdings).multiply(this.RISK_AVERSION * 2));

        // Scaling by 100 before rounding keeps two decimals, e.g. mean 3, variance 3, λ 0.1 and 2
        // units give 3 − 3·2·0.2 = 1.8, returned as 180.
        dUdX = dUdX.multiply(100.0);

        return round(dUdX.toRawCopy1D());
    }

    private static long[] round(double[] values) {
        return Arrays.stream(values).mapToLong(v -> Math.round(v)).toArray();
    }

    private static Primitive64Matrix varianceCovariance(double[][] payoffs, double[] probabilities, double sumWeight, Primitive64Matrix expectedValues) {
        final int ASSETS = payoffs.length;

        Primitive64Matrix.DenseReceiver varCovBuilder = Primitive64Matrix.FACTORY.makeDense(ASSETS, ASSETS);
        for (int i = 0; i < ASSETS; i++) {
            // Starting j at i computes each pair once and mirrors it, since covariance is
            // symmetric.
            for (int j = i; j < ASSETS; j++) {
                double cov = covariance(payoffs, probabilities, sumWeight, expectedValues, i, j);
                varCovBuilder.set(i, j, cov);
                varCovBuilder.set(j, i, cov);
            }
        }

        return varCovBuilder.get();
    }

    private static Primitive64Matrix expectedValues(double[][] payoffs, double[] probabilities, double sumWeight) {
        final int ASSETS = payoffs.length;

        double[] expectedValues = new double[ASSETS];
        for (int i = 0; i < ASSETS; i++) {
            expectedValues[i] = expectedValue(payoffs, probabilities, sumWeight, i);
        }

        return Primitive64Matrix.FACTORY.columns(new double[][]{expectedValues});
    }

    private static double expectedValue(double[][] payoffs, double[] probabilities, double sumWeight, int asset) {
        // The state count comes from the first row, so every row and the weights need at least
        // that many entries.
        final int STATES = payoffs[0].length;

        double expectedValue = 0.0;
        for (int state = 0; state < STATES; state++) {
            // E.g. payoffs 0 and 4 with weights 1 and 3 give 0·1/4 + 4·3/4 = 3.
            expectedValue += payoffs[asset][state] * probabilities[state] / sumWeight;
        }

        return expectedValue;
    }

    private static double covariance(double[][] payoffs, double[] probabilities, double sumWeight, Primitive64Matrix expectedValues, int assetI, int assetJ) {
        final int STATES = payoffs[0].length;

        double covariance = 0.0;
        double expectedI = expectedValues.get(assetI, 0);
        double expectedJ = expectedValues.get(assetJ, 0);
        // Continuing that example, the variance is ((0−3)²·1 + (4−3)²·3)/4 = 3.
        for (int state = 0; state < STATES; state++) {
            // Weighted by the state's probability, as the expected values are.
            covariance += (payoffs[assetI][state] - expectedI) * (payoffs[assetJ][state] - expectedJ) * probabilities[state] / sumWeight;
        }

        return covariance;
    }
}
