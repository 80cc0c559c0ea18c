/*
 * Parses a whitespace-separated text file into a payoff table and state weights. The file holds a
 * line of integer state labels, one payoff line per market, one line that is skipped, and then a
 * line of weights. Each line gets its own Scanner, which reads numbers up to the first token that
 * does not parse.
 */
package fm.mvo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.validation.constraints.NotNull;

public class MvoConfiguration {
    @NotNull private final double[][] payoffs;
    @NotNull private final double[] probabilities;

    private MvoConfiguration(double[][] payoffs, double[] probabilities) {
        this.payoffs = payoffs;
        this.probabilities = probabilities;
    }

    /**
     * markets must match the number of payoff lines, because the skipped line and the weights line
     * are found by counting from it.
     */
    public static MvoConfiguration load(int markets, String payoffFile) {
        return _load(markets, payoffFile);
    }

    public double[][] payoffs() {
        return payoffs;
    }

    public double[] probabilities() {
        return probabilities;
    }

    private static MvoConfiguration _load(int markets, String payoffFile) {
        try (Scanner sc = new Scanner(new File(payoffFile))) {
            int[] states = _loadStates(new Scanner(sc.nextLine()));

            // Initialize 2D-Array for Payoffs
            double[][] payoffs = new double[markets][states.length];
            for (int i = 0; i < markets; i++) {
                // Each row is replaced by the parsed array, so its length follows that line's
                // tokens, not the state count.
                payoffs[i] = _loadPayoff(new Scanner(sc.nextLine()));
            }

            // Initialize Probabilities
            sc.nextLine();
            // The line before this one is discarded unread.
            double[] probabilities = _loadProbabilites(new Scanner(sc.nextLine()));

            return new MvoConfiguration(payoffs, probabilities);
        } catch (IllegalArgumentException | IOException e) {
            // A missing file arrives as an IOException and is rethrown with this message; too few
            // lines raise NoSuchElementException from nextLine, which is not caught here.
            throw new IllegalArgumentException("payoffs file not found");
        }
    }

    private static int[] _loadStates(Scanner states) throws FileNotFoundException, IOException {
        List<Integer> temp = new ArrayList<>();
        while (states.hasNextInt()) {
            int state = states.nextInt();
            temp.add(state);
        }
        return temp.stream().mapToInt(s -> s).toArray();
    }

    private static double[] _loadPayoff(Scanner payoffs) throws FileNotFoundException, IOException {
        List<Double> temp = new ArrayList<>();
        // Parsing stops at the first non-numeric token and drops the rest of the line; decimals
        // follow the default locale.
        while (payoffs.hasNextDouble()) {
            double payoff = payoffs.nextDouble();
            temp.add(payoff);
        }
        return temp.stream().mapToDouble(p -> p).toArray();
    }

    private static double[] _loadProbabilites(Scanner probabilites) throws FileNotFoundException, IOException {
        List<Double> temp = new ArrayList<>();
        while (probabilites.hasNextDouble()) {
            double probability = probabilites.nextDouble();
            temp.add(probability);
        }
        return temp.stream().mapToDouble(p -> p).toArray();
    }
}
