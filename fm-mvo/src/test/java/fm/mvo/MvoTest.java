/*
 * Checks mean-variance pricing in Mvo on a worked example, and how MvoConfiguration reads a
 * payoffs file, including its error for a missing one.
 */
package fm.mvo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MvoTest {
  /**
   * Weights 1 1 2 act as 0.25 0.25 0.5: means A 4.5 and B 4, var A 2.75, var B 2, cov -1. Units 1
   * and 2 give Sigma x = (0.75, 3), so with risk aversion 0.1 the prices are 4.5 - 0.2 x 0.75 = 4.35
   * and 4 - 0.2 x 3 = 3.40.
   */
  @Test
  void dPdAIsMeanLessTwiceRiskAversionTimesCovarianceTimesUnits() {
    // Each row holds one market's payoffs across three states; the last array weights the states.
    Mvo mvo = Mvo.build(0.1, new double[][] {{2, 4, 6}, {6, 2, 4}}, new double[] {1, 1, 2});
    // dPdA takes the units held per market and returns prices in cents, so 4.35 gives 435 and 3.40
    // gives 340.
    assertArrayEquals(new long[] {435, 340}, mvo.dPdA(new long[] {1, 2}));
  }

  @Test
  void loadReadsRowsPerMarketThenProbabilitiesAfterTheLabel(@TempDir Path dir) throws Exception {
    // The first line, 1 2 3, is not among the payoffs read. The next two rows are, one per market
    // for the count 2, and the line after the label probabilities holds the weights.
    Path file = Files.writeString(dir.resolve("payoffs"), "1 2 3\n2 4 6\n6 2 4\nprobabilities\n1 1 2\n");
    MvoConfiguration configuration = MvoConfiguration.load(2, file.toString());
    assertArrayEquals(new double[][] {{2, 4, 6}, {6, 2, 4}}, configuration.payoffs());
    assertArrayEquals(new double[] {1, 1, 2}, configuration.probabilities());
  }

  @Test
  void loadOfAMissingFileFails(@TempDir Path dir) {
    // A missing file fails with IllegalArgumentException rather than an IO exception, carrying
    // exactly this message.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> MvoConfiguration.load(2, dir.resolve("none").toString()));
    assertEquals("payoffs file not found", e.getMessage());
  }
}
