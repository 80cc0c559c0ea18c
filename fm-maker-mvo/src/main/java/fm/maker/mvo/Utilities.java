package fm.maker.mvo;

import fm.net.PrintUtilities;
import fm.net.Types.Asset;
import fm.net.Types.Holding;
import fm.net.Types.Market;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
class Utilities {
  
  
  private Utilities() {
  }
  
  
  
  static final String clientDescription(Application application) {
    return "fm-maker-mvo "+String.join(" ", application.getArguments());
  }
  
  
  /**
  * Build the half spreads, in cents, per market from alternating symbol and spread entries.
  */
  static Map<Long,Long> halfSpreads(List<Market> markets, List<String> spreads) {
    Map<String, Long> symbolToMarket = symbolToMarket(markets);
    Map<Long,Long> halfSpreads = new HashMap<>();
    for(int i = 0; i<spreads.size(); i+=2) {
      // An unknown symbol that is not a number returns null, which is refused by name.
      Long marketId = marketId(symbolToMarket, spreads.get(i));
      if (null==marketId) {
        throw new IllegalArgumentException("unknown market "+spreads.get(i));
      }
      halfSpreads.put(marketId, Math.round(50D*Double.valueOf(spreads.get(i+1))));
    }
    return halfSpreads;
  }
  
  
  /**
   * Extract quantity units of each security from a given holding.
   *
   * @param holding Holding.
   * @return Units.
   */
  static long[] units(Holding holding) {
    // Sorting by market id gives every call the same index order, whatever order the assets arrive
    // in.
    return holding.getAssets().stream()
      // Ensure the units ordered by market id.
      .sorted(Comparator.comparing(Asset::getMarketId))
      .mapToLong(Asset::getUnits)
      .toArray();
  }


  /**
   * Build a map from upper-case symbol to market id.
   *
   * @param markets Markets.
   * @return Symbol to market map.
   */
  static Map<String,Long> symbolToMarket(List<Market> markets) {
    // Symbols that collide after upper-casing make toMap throw IllegalStateException.
    return markets.stream().collect(Collectors.toMap(m->m.getSymbol().toUpperCase(), Market::getId));
  }
  

  /**
   * Map symbol to market_id, falling back to parsing it as an id.
   *
   * @param symbolToMarket Map.
   * @param market Market.
   * @return Market id.
   */
  static Long marketId(Map<String, Long> symbolToMarket, String market) {
    // Lookup is case-insensitive. Returns null if the text is neither a known symbol nor a
    // parsable id.
    Long marketId = symbolToMarket.get(market.toUpperCase());
    if (null==marketId) {
      try { marketId = Long.parseLong(market); }
      catch (NumberFormatException nfe) { }
    }
    return marketId;
  }
  
  
  /**
   * Print the risk aversion and price spreads.
   *
   * @param riskAversion Risk aversion.
   * @param markets Markets.
   * @param halfSpreads Half spreads.
   */
  static final void printRiskAndSpreads(
    double riskAversion,
    List<Market> markets,
    Map<Long,Long> halfSpreads) {
    PrintUtilities.printf("Risk Aversion...: %5.4f\n", riskAversion);
    markets.forEach(
      market -> PrintUtilities.printf(
        "Price Spread %6s (%5d): $%5.2f\n",
        market.getSymbol(), market.getId(), halfSpreads.get(market.getId())/100D));
  }
  
  
  /**
   * Load the states.
   *
   * @param states Scanner over the states.
   * @return the loaded states
   */
  static final List<Integer> loadStates(Scanner states)
    throws FileNotFoundException, IOException {
    List<Integer> temp = new ArrayList<>();
    // Reading stops at the first token that is not an int. Empty input gives an empty list.
    while(states.hasNextInt()) {
      int state = states.nextInt();
      temp.add(Integer.valueOf(state));
    }
    return temp;
  }
  
  
  /**
   * Load the payoffs.
   *
   * @param payoffs Scanner over the payoffs.
   * @return the loaded payoffs
   */
  static final List<Double> loadPayoffs(Scanner payoffs)
    throws FileNotFoundException, IOException {
    List<Double> temp = new ArrayList<>();
    // Stops at the first token that is not a double, leaving the rest unread.
    while(payoffs.hasNextDouble()) {
      double payoff = payoffs.nextDouble();
      temp.add(Double.valueOf(payoff));
    }
    return temp;
  }
  
  
  /**
   * Load the probabilities.
   *
   * @param probabilites Scanner over the probabilities.
   * @return the loaded probabilities
   */
  static final List<Double> loadProbabilites(Scanner probabilites)
    throws FileNotFoundException, IOException {
    List<Double> temp = new ArrayList<>();
    while(probabilites.hasNextDouble()) {
      double probability = probabilites.nextDouble();
      temp.add(Double.valueOf(probability));
    }
    return temp;
  }
  
}
