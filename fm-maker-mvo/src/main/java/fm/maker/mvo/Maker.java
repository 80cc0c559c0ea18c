package fm.maker.mvo;

import fm.mvo.Mvo;
import fm.mvo.MvoConfiguration;
import fm.net.Flexemarkets;
import fm.net.PrintUtilities;
import fm.net.Types.Market;
import fm.net.Types.Marketplace;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class Maker {
  /**
   * Submit periodic limit orders for markets on marketplace.
   * 
   * @param application Maker application.
   * @param credentialFile Credential file name.
   * @param endpointFile Market Trading endpoint file name.
   * @param period Period in milliseconds.
   * @param payoffFile Payoff states and probability file name.
   * @param riskAversion Penalty for variance relative to mean.
   * @param spreads Ask and bid spread for each market symbol.
   * 
   * @throws InterruptedException
   * @throws ExecutionException
   * @throws TimeoutException
   * @throws IOException 
   */
  static void make(final Application application, final String credentialFile, final String endpointFile, final long period, final String payoffFile, final double riskAversion, final List<String> spreads) throws InterruptedException, ExecutionException, TimeoutException, IOException {
    final String clientDescription = Utilities.clientDescription(application);
    final CountDownLatch completionSignal = new CountDownLatch(1);
    
    try (final Flexemarkets flexemarkets = Flexemarkets.connect(credentialFile, endpointFile, clientDescription)) {
      // block() waits synchronously, and an empty result would make getId throw
      // NullPointerException.
      final Marketplace marketplace = flexemarkets.endpointMarketplace().block();
      final List<Market> markets = flexemarkets.markets(marketplace.getId()).block();
      final Map<Long,Long> halfSpreadCents = Utilities.halfSpreads(markets, spreads);

      PrintUtilities.printStart(flexemarkets, marketplace, clientDescription);
      Utilities.printRiskAndSpreads(riskAversion, markets, halfSpreadCents);

      // The market count sizes the payoff configuration, so the payoff file must fit this
      // marketplace's markets.
      final MvoConfiguration mvoConfiguration = MvoConfiguration.load(markets.size(), payoffFile);
      final Mvo mvo = Mvo.build(riskAversion, mvoConfiguration.payoffs(), mvoConfiguration.probabilities());
      final Processor processor = new Processor(completionSignal, new Listener(flexemarkets), period, markets, halfSpreadCents, mvo);
      
      flexemarkets.listen(marketplace, processor);

      // Holds this thread, and therefore the open connection, until the latch is counted down.
      completionSignal.await();
    }
  }
}
