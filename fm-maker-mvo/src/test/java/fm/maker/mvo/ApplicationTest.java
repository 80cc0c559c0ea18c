/*
 * Drives the market maker's command line in-process against a local MarketplaceServer loaded from
 * src/test/resources/marketplace.json, with credential and endpoint property files written to a
 * temporary directory. The server, its url and the two file paths are static and set once before
 * all tests, so whatever one test leaves in the marketplace carries over to the others. run builds
 * an Application, fills its arguments field and returns picocli's exit code instead of exiting.
 * The end-to-end test runs the maker on its own thread while a second account, taker, trades
 * against it and watches its orders through a listener, then closes the session so the maker ends.
 */
package fm.maker.mvo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fm.net.EventListener;
import fm.net.Flexemarkets;
import fm.net.MarketplaceServer;
import fm.net.Types.Holding;
import fm.net.Types.Market;
import fm.net.Types.Order;
import fm.net.Types.Session;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

import com.sun.net.httpserver.HttpServer;

import picocli.CommandLine;
import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;

class ApplicationTest {
  private static final String PAYOFFS = "src/test/resources/payoffs";
  /**
   * Static, so JUnit creates one directory for the whole class and the files written in
   * startMarketplace serve every test.
   */
  @TempDir
  static Path dir;
  static HttpServer server;
  static String url;
  static String endpoint;
  static String maker;

  @BeforeAll
  static void startMarketplace() throws Exception {
    // Port 0 lets the server take any free loopback port; url is built from the port it actually
    // got.
    server = MarketplaceServer.start(Paths.get("src/test/resources/marketplace.json"), 0);
    url = "http://localhost:" + server.getAddress().getPort();
    // The endpoint file names marketplace 1, the same id the test's own submitLimit calls and the
    // close path use.
    endpoint = write("endpoint", "url=" + url + "\nmarketplace=1\n");
    maker = write("maker", "username=maker\npassword=maker-secret\n");
  }

  @AfterAll
  static void stopMarketplace() {
    // A delay of 0 stops the server at once, without waiting for open exchanges.
    server.stop(0);
  }

  static String write(String name, String text) throws Exception {
    return Files.writeString(dir.resolve(name), text).toString();
  }

  /** As Application.run, less the exit. */
  static int run(StringWriter out, String... args) {
    Application application = new Application();
    // The field arguments gets the same args before execute. execute turns errors into an exit
    // code rather than throwing, and help or version text goes to out.
    ReflectionTestUtils.setField(application, "arguments", args);
    return new CommandLine(application).setOut(new PrintWriter(out)).execute(args);
  }

  @Test
  void help() {
    StringWriter out = new StringWriter();
    assertEquals(0, run(out, "--help"));
    assertTrue(out.toString().startsWith("Usage: fm-maker-mvo"), out.toString());
  }

  @Test
  void versionFromBuildInfo() {
    StringWriter out = new StringWriter();
    assertEquals(0, run(out, "--version"));
    // The whole output must be three dotted numbers and any suffix, ended by one whitespace such
    // as the line break; . does not match a line break, so a second line fails.
    assertTrue(out.toString().matches("\\d+\\.\\d+\\.\\d+.*\\s"), out.toString());
  }

  @Test
  void mistakesExit() throws Exception {
    StringWriter out = new StringWriter();
    // Without the options the run needs, picocli rejects the command line with its usage-error
    // code 2.
    assertEquals(2, run(out, "0.05", "A"));
    // A wrong password, which the server answers with 401, ends the run with 1.
    assertEquals(1, run(out, "-C", write("wrong", "username=maker\npassword=wrong\n"), "-E", endpoint, "-P", PAYOFFS, "0.05", "A", "0.1", "B", "0.2", "C", "0.1"));
    // A payoffs path that does not exist also ends the run with 1.
    assertEquals(1, run(out, "-C", maker, "-E", endpoint, "-P", dir.resolve("none").toString(), "0.05", "A", "0.1", "B", "0.2", "C", "0.1"));
  }

  @Test
  void halfSpreadsInCentsBySymbolOrId() {
    Market a = new Market();
    a.setId(1);
    a.setSymbol("A");
    Market b = new Market();
    b.setId(2);
    b.setSymbol("B");
    // Spreads are given in dollars and come back halved, in cents, keyed by market id. 0.10 is 10
    // cents, halved to 5 for id 1, matched by the lower-case symbol a. 0.2 is 20 cents, halved to
    // 10 for id 2, matched by its id.
    assertEquals(Map.of(1L, 5L, 2L, 10L), Utilities.halfSpreads(List.of(a, b), List.of("a", "0.10", "2", "0.2")));
  }

  /**
   * Payoffs A 4 6 8, B 8 10 12, C 5 5 5, equal weights, risk aversion 0.05: A prices at 6 and B at
   * 10, less 0.1 x 8/3 x the units of A and B held, and C at 5. Half spreads are 5 cents, B's 10,
   * and B's maximum of 925 caps.
   */
  @Test
  void makesMarketsUntilTheSessionCloses() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The maker prints to System.out, so it is captured here with autoflush and put back before
    // the printed text is checked.
    System.setOut(new PrintStream(printed, true));
    // run blocks until the session closes, so the maker runs on its own thread and the Future
    // yields its exit code; the positional arguments are risk aversion 0.05, then symbol and
    // spread pairs.
    Future<Integer> make = Executors.newSingleThreadExecutor().submit(() -> run(new StringWriter(),
      "-C", maker, "-E", endpoint, "-P", PAYOFFS, "-p", "100", "0.05", "A", "0.10", "B", "0.20", "C", "0.10"));
    // Written by the listener's polling thread and read by this one; each poll replaces an order
    // by id with its latest state.
    Map<Long, Order> orders = new ConcurrentHashMap<>();
    // The taker is a second account; closing it at the end of the block stops its polling.
    try (Flexemarkets taker = Flexemarkets.connect(write("taker", "username=taker\npassword=taker-secret\n"), endpoint, "test")) {
      taker.listen(taker.endpointMarketplace().block(), new EventListener() {
        public void update(Session session) {}
        public void update(Holding holding) {}
        public void update(Order[] changed) {
          for (Order order : changed) {
            orders.put(order.getId(), order);
          }
        }
      });
      // 3 units of A and B price A at 5.20 and B at 9.20.
      awaitMakerOrders(orders, "A BUY 515", "A SELL 525", "B BUY 910", "B SELL 925", "C BUY 495", "C SELL 505");
      // Both C orders filled at once; each is placed again, once.
      Tuple2<Order, Order> filled = Mono.zip(taker.submitLimit(1, 3, "BUY", 1, 505), taker.submitLimit(1, 3, "SELL", 1, 495)).block();
      // Not available means each taker order traded in full at once rather than resting.
      assertEquals(List.of(false, false), List.of(filled.getT1().isAvailable(), filled.getT2().isAvailable()));
      // Waits up to 10 s for the poll that reports both taker orders, so the map also shows the
      // maker's filled C orders as no longer available; without this wait the next check could
      // pass on the state from before the trades.
      for (int i = 0; i < 100 && !orders.keySet().containsAll(List.of(filled.getT1().getId(), filled.getT2().getId())); i++) {
        Thread.sleep(100);
      }
      // C prices at 5 whatever the holding, and the C trades leave the A and B units unchanged, so
      // the same six orders come back.
      awaitMakerOrders(orders, "A BUY 515", "A SELL 525", "B BUY 910", "B SELL 925", "C BUY 495", "C SELL 505");
      // 4 units: every order moves, B's SELL too, though it holds the maker's only unit of B.
      assertEquals(false, taker.submitLimit(1, 1, "SELL", 1, 515).block().isAvailable());
      // 0.1 × 8/3 × 4 ≈ 1.07 puts A near 4.93, so 488 and 498 at 5 cents each side. It puts B near
      // 8.93, so 883 and 903, now under B's 925 maximum. C stays at 495 and 505.
      awaitMakerOrders(orders, "A BUY 488", "A SELL 498", "B BUY 883", "B SELL 903", "C BUY 495", "C SELL 505");
    }
    // Closing marketplace 1's session with the taker's Basic credentials is what lets the maker
    // finish; the maker must then exit with 0 within 10 seconds.
    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/marketplaces/1/close"))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("taker:taker-secret".getBytes()))
      .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
    assertEquals(0, make.get(10, TimeUnit.SECONDS));
    System.setOut(stdout);
    // The printed summary shows risk aversion to four places and, for A with id 1, 0.05, the half
    // of the 0.10 spread given.
    assertTrue(printed.toString().contains("Risk Aversion...: 0.0500\nPrice Spread      A (    1): $ 0.05\n"), printed.toString());
  }

  static void awaitMakerOrders(Map<Long, Order> orders, String... expected) throws InterruptedException {
    List<String> resting = null;
    // Polls every 100 ms for up to 10 s until the available orders not marked mine, that is the
    // maker's, equal expected. resting starts null, so the list is built at least once, and on
    // timeout the final assert reports the last list seen. Entries are symbol, side and price,
    // sorted, so expected must be written in sorted order.
    for (int i = 0; i < 100 && !List.of(expected).equals(resting); i++) {
      Thread.sleep(100);
      resting = orders.values().stream().filter(o -> o.isAvailable() && !o.isMine())
        .map(o -> o.getSymbol() + " " + o.getSide() + " " + o.getPrice()).sorted().collect(Collectors.toList());
    }
    assertEquals(List.of(expected), resting);
  }
}
