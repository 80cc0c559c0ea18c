package fm.net;

import fm.net.Types.Asset;
import fm.net.Types.Holding;
import fm.net.Types.Market;
import fm.net.Types.Marketplace;
import fm.net.Types.Order;
import fm.net.Types.Session;

import static fm.net.Flexemarkets.JSON;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the marketplace server, which can't be had here: one marketplace from a JSON file,
 * served on localhost to its accounts by HTTP Basic credentials. Limit orders reserve cash (BUY)
 * or units (SELL) and trade against crossing resting orders of other accounts, best price first,
 * at the resting price. Requests run one at a time on the server's one thread.
 *
 * Usage: MarketplaceServer MARKETPLACE_FILE PORT
 */
public class MarketplaceServer {
  /** The marketplace file. */
  public static class Setup {
    public Marketplace marketplace;
    public List<Market> markets;
    public List<Account> accounts;
  }

  /** An account with its starting holding (cash and units; nothing reserved). */
  public static class Account {
    public String username;
    public String password;
    public Holding holding;
  }

  private final Setup setup;
  private final Session session = new Session();
  private final List<Order> orders = new ArrayList<>();
  private final Map<Long, Account> owners = new HashMap<>();

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
    System.out.println("Marketplace server on http://localhost:" + server.getAddress().getPort());
  }

  /** Starts the server on a loopback port (0 for any free one). */
  public static HttpServer start(Path marketplaceFile, int port) throws IOException {
    MarketplaceServer marketplace = new MarketplaceServer(JSON.readValue(marketplaceFile.toFile(), Setup.class));
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", marketplace::handle);
    server.start();
    return server;
  }

  private MarketplaceServer(Setup setup) {
    this.setup = setup;
    session.setState("OPEN");
    for (Account account : setup.accounts) {
      Holding holding = account.holding;
      holding.setAvailableCash(holding.getCash());
      holding.setAssets(setup.markets.stream().map(market -> {
        Asset asset = holding.getAsset(market.getId());
        long units = null == asset ? 0 : asset.getUnits();
        return new Asset(market.getId(), units, units);
      }).collect(Collectors.toList()));
    }
  }

  /** Paths: /marketplaces/ID, and below it markets, session, holding, orders, and close. */
  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      Account account = account(exchange.getRequestHeaders().getFirst("Authorization"));
      String[] path = exchange.getRequestURI().getPath().split("/");
      if (null == account) {
        reply(exchange, 401, "unknown username or wrong password");
        return;
      }
      if (path.length < 3 || !path[1].equals("marketplaces") || !path[2].equals(String.valueOf(setup.marketplace.getId()))) {
        reply(exchange, 404, "no such marketplace");
        return;
      }
      Object answer;
      try {
        switch (exchange.getRequestMethod() + " " + (3 < path.length ? path[3] : "")) {
          case "GET ":
            answer = setup.marketplace;
            break;
          case "GET markets":
            answer = setup.markets;
            break;
          case "GET session":
            answer = session;
            break;
          case "GET holding":
            answer = account.holding;
            break;
          case "GET orders":
            answer = orders.stream().map(order -> view(order, account)).collect(Collectors.toList());
            break;
          case "POST orders":
            answer = view(submit(account, JSON.readValue(exchange.getRequestBody(), Order.class)), account);
            break;
          case "POST close":
            session.setState("CLOSED");
            answer = session;
            break;
          default:
            reply(exchange, 404, "no such path");
            return;
        }
      } catch (IOException | RuntimeException e) {
        reply(exchange, 400, String.valueOf(e.getMessage()));
        return;
      }
      reply(exchange, 200, JSON.writeValueAsString(answer));
    }
  }

  private Account account(String authorization) {
    if (null == authorization || !authorization.startsWith("Basic ")) {
      return null;
    }
    String user = new String(Base64.getDecoder().decode(authorization.substring(6)), UTF_8);
    return setup.accounts.stream().filter(a -> user.equals(a.username + ":" + a.password)).findFirst().orElse(null);
  }

  /** The order as the account sees it, mine when it placed it. */
  private Order view(Order order, Account account) {
    Order copy = JSON.convertValue(order, Order.class);
    copy.setMine(owners.get(order.getId()) == account);
    return copy;
  }

  /**
   * A CANCEL comes back available when it took the account's resting order out of the book; a
   * LIMIT comes back not available when refused, or once it has traded in full.
   */
  private Order submit(Account account, Order order) {
    order.setMarketplaceId(setup.marketplace.getId());
    if ("CANCEL".equals(order.getType())) {
      Order limit = orders.stream()
        .filter(o -> o.getId() == order.getId() && owners.get(o.getId()) == account && o.isAvailable())
        .findFirst().orElse(null);
      order.setAvailable(null != limit);
      if (null != limit) {
        reserve(account, limit, -1);
        limit.setAvailable(false);
      }
      return order;
    }
    Market market = setup.markets.stream().filter(m -> m.getId() == order.getMarketId()).findFirst().orElse(null);
    order.setId(0);
    order.setType("LIMIT");
    order.setAvailable(false);
    if (null == market || "CLOSED".equals(session.getState()) || order.getUnits() <= 0
        || !(TypesUtilities.isBUY(order.getSide()) || TypesUtilities.isSELL(order.getSide()))
        || order.getPrice() < market.getMinimumPrice() || order.getPrice() > market.getMaximumPrice()
        || !reserve(account, order, 1)) {
      return order;
    }
    order.setId(orders.size() + 1);
    order.setSymbol(market.getSymbol());
    order.setAvailable(true);
    orders.add(order);
    owners.put(order.getId(), account);
    trade(order);
    return order;
  }

  /** Reserves (1) or releases (-1) what the order's units need: cash for a BUY, units for a SELL. */
  private static boolean reserve(Account account, Order order, int sign) {
    Holding holding = account.holding;
    Asset asset = holding.getAsset(order.getMarketId());
    long cash = TypesUtilities.isBUY(order.getSide()) ? sign * order.getPrice() * order.getUnits() : 0;
    long units = TypesUtilities.isSELL(order.getSide()) ? sign * order.getUnits() : 0;
    if (holding.getAvailableCash() < cash || asset.getAvailableUnits() < units) {
      return false;
    }
    holding.setAvailableCash(holding.getAvailableCash() - cash);
    asset.setAvailableUnits(asset.getAvailableUnits() - units);
    return true;
  }

  /** Trades the new order against crossing resting orders of other accounts, best price, then oldest, first. */
  private void trade(Order order) {
    boolean buy = TypesUtilities.isBUY(order.getSide());
    List<Order> crossing = orders.stream()
      .filter(o -> o.isAvailable() && o.getMarketId() == order.getMarketId() && !o.getSide().equals(order.getSide()))
      .filter(o -> owners.get(o.getId()) != owners.get(order.getId()))
      .filter(o -> buy ? o.getPrice() <= order.getPrice() : o.getPrice() >= order.getPrice())
      .sorted(Comparator.comparingLong(o -> buy ? o.getPrice() : -o.getPrice()))
      .collect(Collectors.toList());
    for (Order resting : crossing) {
      if (!order.isAvailable()) {
        break;
      }
      Order bid = buy ? order : resting;
      Order ask = buy ? resting : order;
      long units = Math.min(order.getUnits(), resting.getUnits());
      long price = resting.getPrice();
      Holding buyer = owners.get(bid.getId()).holding;
      Holding seller = owners.get(ask.getId()).holding;
      Asset bought = buyer.getAsset(order.getMarketId());
      Asset sold = seller.getAsset(order.getMarketId());
      // The buyer had reserved the bid price; what it pays less is available again.
      buyer.setCash(buyer.getCash() - price * units);
      buyer.setAvailableCash(buyer.getAvailableCash() + (bid.getPrice() - price) * units);
      bought.setUnits(bought.getUnits() + units);
      bought.setAvailableUnits(bought.getAvailableUnits() + units);
      seller.setCash(seller.getCash() + price * units);
      seller.setAvailableCash(seller.getAvailableCash() + price * units);
      sold.setUnits(sold.getUnits() - units);
      fill(order, units);
      fill(resting, units);
    }
  }

  private static void fill(Order order, long units) {
    order.setUnits(order.getUnits() - units);
    order.setAvailable(0 < order.getUnits());
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
