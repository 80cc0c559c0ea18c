/*
 * Tracks one single-unit limit order per market and side, and keeps it at the current price
 * shifted by that market's spread. update(holding, prices) runs one pass over all markets. For
 * each side the pass creates an order where the slot is new or its order is no longer available,
 * and cancels and replaces an order whose price no longer matches. Orders are sent through the
 * Listener only after cash or units are reserved in the holding. update(orders) applies order
 * events from the markets and then reruns the pass with the stored holding and prices. Both entry
 * points are synchronized on this object.
 */
package fm.maker.mvo;

import fm.net.PrintUtilities;
import fm.net.Types.Asset;
import fm.net.Types.Holding;
import fm.net.Types.Market;
import fm.net.Types.Order;
import fm.net.TypesUtilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

import lombok.Data;
import reactor.core.publisher.Mono;

/**
 * Maker state for periodic limit order submitter.
 */
public class MakerState {
  /** BUY and SELL */
  private static final String[] SIDES = {"BUY", "SELL"};
  /** Notifier of orders created. */
  @NotNull private final Listener listener;
  /** Order submit state per market on buy side. */
  @NotNull private final Map<Long,OrderSubmitState> bids = new ConcurrentHashMap<>();
  /** Order submit state per market on sell side. */
  @NotNull private final Map<Long,OrderSubmitState> asks = new ConcurrentHashMap<>();
  /** Ordered market identifiers. */
  @NotNull private final long[] MARKETS;
  /** Static market properties. */
  @NotNull private final Map<Long,Market> markets;
  /** Liquidity spread around market price. */
  @NotNull private final Map<Long,Long> marketSpreads;
  /** Available units. */
  @NotNull private final Map<Long,Long> marketShorts;
  /** Updatable state of portfolio holdings. */
  private Holding holding;
  /** Prices updated continuously since last state update. Aligned with {@link #MARKETS}. */
  private long[] prices;
  
  
  /**
   * Register listener of market events.
   * 
   * @param listener
   */
  public MakerState(final Listener listener, final Map<Long,Market> markets, final Map<Long,Long> marketSpreads) {
    this.listener = listener;
    this.markets = markets;
    this.marketSpreads = marketSpreads;
    this.marketShorts = new ConcurrentHashMap<>();
    // Market ids sorted ascending. Every prices array must use the same order: with markets 7 and
    // 3, MARKETS is [3, 7] and prices[0] belongs to market 3.
    this.MARKETS = markets.values().stream()
                          .mapToLong(m -> m.getId())
                          .sorted()
                          .toArray();
  }

  /**
   * Register number of units that may be sold-short.
   * 
   * @param shorts Registered short quantity per asset.
   */
  public void setMarketShorts(final Map<Long,Long> shorts) {
    // An id that is already present has its earlier count overwritten.
    this.marketShorts.putAll(shorts);
  }

  /**
   * Register new portfolio holdings and market prices.
   * 
   * @param holding Updatable state of portfolio holdings.
   * @param prices Prices updated continuously since last state update. Aligned with {@link #MARKETS}.
   */
  public synchronized void update(final Holding holding, final long[] prices) {
    // A fresh task list per call, so cancels and submits from earlier calls are never resent.
    final UpdateTasks tasks = new UpdateTasks();
    _update(tasks, holding, prices);
  }

  /**
   * Register new submitted orders.
   * 
   * @param orders Orders submitted to the markets from received event.
   */
  public synchronized void update(final List<Order> orders) {
    for (Order order : orders) {
      // Creates an empty CREATED slot if this market and side has none yet.
      final OrderSubmitState os = _get(order.getMarketId(), order.getSide());

      // An order that is not available only refreshes the slot when it is the same order being
      // tracked. An available order resets the slot to an empty CREATED state, which the pass
      // below fills with a new order.
      if (!TypesUtilities.isAvailable(order)) {
        if (TypesUtilities.isSame(order, os.getOrder())) {
          os.setOrder(order);
        }
      } else {
        _put(order.getMarketId(), order.getSide(), OrderSubmitState.of());
      }

      // Uses the holding and prices from the last update(holding, prices), which must already have
      // run, since prices is indexed. Each order gets its own tasks, so none is sent twice.
      _update(new UpdateTasks(), this.holding, this.prices);
    }
  }

  private void _update(final UpdateTasks tasks, final Holding holding, final long[] prices) {
    // Kept so that update(orders) and toString can reuse the last holding and prices.
    this.holding = holding;
    this.prices = prices;

    for (int i = 0; i < MARKETS.length; i++) {
      final long marketId = MARKETS[i];
      // prices must have at least MARKETS.length entries, or indexing throws
      // ArrayIndexOutOfBoundsException.
      final long price = prices[i];
      final Market market = markets.get(marketId);
      
      for (String side : SIDES) {
        final OrderSubmitState os = _get(marketId, side);

        // CREATED also covers an order built on an earlier pass that _submit refused for lack of
        // holdings, so it is rebuilt at the current price.
        if (os.isCreated()) {
          final Order o = _newMaker(market, side, price);
          final OrderSubmitState onm = OrderSubmitState.created(o);
          _put(marketId, side, onm);
          tasks.submit(onm);
        } else {
          final Order order = os.getOrder();

          if (!TypesUtilities.isAvailable(order)) {
            final Order o = _newMaker(market, side, price);
            final OrderSubmitState onm = OrderSubmitState.created(o);
            _put(marketId, side, onm);
            tasks.submit(onm);
          } else {
            // Example: price 1000 and spread 50 give a BUY target of 950. A resting bid at 940 is
            // cancelled and replaced, while a bid at 950 is left alone.
            final long spreadPrice = _spreadPrice(marketId, side, price);
            
            if (spreadPrice != order.getPrice()) {
              // The cancel uses its own state object, while the map slot now holds the replacement
              // order.
              final OrderSubmitState oc = OrderSubmitState.deleted(order);
              tasks.cancel(oc);
              final Order o = _newMaker(market, side, price);
              final OrderSubmitState onm = OrderSubmitState.created(o);
              _put(marketId, side, onm);
              tasks.submit(onm);
            }
          }
        }
      }
    }

    if (!tasks.isEmpty()) {
      // All cancels run before any submits, and each list is shuffled so markets are served in
      // random order. A submit without enough holdings is silently skipped.
      tasks.cancels().forEach(o -> _cancel(o));
      tasks.submits().forEach(o -> _submit(holding, o));

      // Printed half a second later on a Reactor timer, outside this object's lock, so it shows
      // whatever state exists by then.
      _printPrices(500L);
    }
  }

  private void _printPrices(long delayMillis) {
    Mono.delay(Duration.ofMillis(delayMillis)).subscribe(u -> PrintUtilities.printf(this.toString()));
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("-------------------\n");

    for(int i = 0; i < MARKETS.length; i++) {
      final long marketId = MARKETS[i];
      final String symbol = markets.get(marketId).getSymbol();
      final long price = prices[i];
      final long priceSELL = _spreadPrice(marketId, "SELL", price);
      final long priceBUY = _spreadPrice(marketId, "BUY", price);

      // Prices are in cents: 1234 prints as 12.34.
      builder.append(String.format("SELL %5s at %5.2f%s\n", symbol, priceSELL/100.d, _isPresent(marketId, "SELL", priceSELL)));
      builder.append(String.format(" BUY %5s at %5.2f%s\n", symbol, priceBUY/100.d, _isPresent(marketId, "BUY", priceBUY)));
    }

    return builder.toString();
  }

  private OrderSubmitState _get(final long marketId, final String side) {
    OrderSubmitState oss = _side(side).get(marketId);
    
    if (null == oss) {
      oss = OrderSubmitState.of();
      _side(side).put(marketId, oss);
    }

    return oss;
  }

  private OrderSubmitState _put(final long marketId, final String side, final OrderSubmitState oss) {
    final OrderSubmitState previousOss = _side(side).get(marketId);
    _side(side).put(marketId, oss);

    return previousOss;
  }

  private Map<Long,OrderSubmitState> _side(final String side) {
    // Any side other than "SELL" maps to the bids.
    switch (side) {
      case "SELL":
        return asks;
      case "BUY":
      default:
        return bids;
    }
  }

  private boolean _submit(final Holding holding, final OrderSubmitState oss) {
    final Order order = oss.getOrder();
    
    // The reservation lowers the shared holding, so later submits in the same pass see less cash
    // or fewer units.
    if (_haveHoldings(holding, order)) {
      oss.submit(order);
      // When the market replies, the slot becomes RECEIVED with the returned order. An empty reply
      // leaves it SUBMITTED.
      listener.make(order).subscribe(o -> oss.receive(o));
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Cancelling needs no holdings and reserves none.
   */
  private boolean _cancel(final OrderSubmitState oss) {
    final Order order = oss.getOrder();
    
    // Marked DELETED at once and again with the market's reply, if any.
    oss.cancel(order);
    listener.cancel(order).subscribe(o -> oss.cancel(o));
    return true;
  }
  
  /**
   * SELL needs units: 3 available and 1 ordered leaves 2 and returns true. BUY needs the price in
   * cash: 5000 with a price of 950 leaves 4050. A failed SELL leaves the switch through break and
   * returns false without checking cash.
   */
  private boolean _haveHoldings(final Holding holding, final Order order) {
    switch (order.getSide()) {
    case "SELL":
      final Asset asset = holding.getAsset(order.getMarketId());
      final long unitAvailable = asset.getAvailableUnits();
      if (0l <= unitAvailable - order.getUnits()) {
        asset.setAvailableUnits(unitAvailable - order.getUnits());
        return true;
      } else {
        break;
      }
    case "BUY":
    default:
      final long cashAvailable = holding.getAvailableCash();
      if (0l <= cashAvailable - order.getPrice()) {
        holding.setAvailableCash(cashAvailable - order.getPrice());
        return true;
      } else {
        break;
      }
    }
    
    return false;
  }

  private String _isPresent(final long marketId, final String side, final long price) {
    final OrderSubmitState state = _get(marketId, side);
    final Order order = state.order;

    // Builds the marker shown after a price. "*" means no order, "" means the order matches, "+"
    // means the order is above the price and "-" means it is below. Then comes the state letter,
    // so "+s" means a submitted order priced above the display.
    return state(_priceCompare(order, price), state.getState());
  }

  private static String _priceCompare(final Order order, final long price) {
    if (null == order) {
      return "*";
    } else {
      switch (Long.compare(order.getPrice(), price)) {
        case 0:
          return "";
        case 1:
          return "+";
        case -1:
        default:
          return "-";
      }
    }
  }

  private static String state(final String value, final OrderSubmitState.STATE state) {
    return value + state(state);
  }

  private static String state(final OrderSubmitState.STATE state) {
    switch (state) {
      case SUBMITTED:
        return "s";
      case RECEIVED:
        return "";
      case DELETED:
        return "x";
      case CREATED:
      default:
        return "c";
    }
  }

  private class UpdateTasks {
    @NotNull private final List<OrderSubmitState> cancels = new ArrayList<>();
    @NotNull private final List<OrderSubmitState> submits = new ArrayList<>();

    public boolean isEmpty() {
      return cancels.isEmpty() && submits.isEmpty();
    }

    public List<OrderSubmitState> cancels() {
      // Shuffles the list in place on every call.
      Collections.shuffle(cancels);
      return cancels;
    }

    public List<OrderSubmitState> submits() {
      Collections.shuffle(submits);
      return submits;
    }

    public boolean cancel(final OrderSubmitState order) {
      return cancels.add(order);
    }

    public boolean submit(final OrderSubmitState order) {
      return submits.add(order);
    }
  }

  @Data
  private static class OrderSubmitState {
    @NotNull private STATE state;
    @NotNull private Order order;

    public static OrderSubmitState of() {
      // The null order makes _isPresent show "*".
      return new OrderSubmitState(STATE.CREATED, null);
    }

    public static OrderSubmitState created(final Order order) {
      return new OrderSubmitState(STATE.CREATED, order);
    }

    public static OrderSubmitState deleted(final Order order) {
      return new OrderSubmitState(STATE.DELETED, order);
    }

    public boolean isCreated() {
      return this.state == STATE.CREATED;
    }

    private OrderSubmitState(final STATE state, final Order order) {
      this.state = state;
      this.order = order;
    }

    public void submit(final Order order) {
      this.state = STATE.SUBMITTED;
      this.order = order;
    }

    public void receive(final Order order) {
      this.state = STATE.RECEIVED;
      this.order = order;
    }

    public void cancel(final Order order) {
      this.state = STATE.DELETED;
      this.order = order;
    }

    private enum STATE {
      CREATED, SUBMITTED, RECEIVED, DELETED
    }
  }
  
  /**
   * Every branch returns a one-unit order at the side's spread price, so the minimum and maximum
   * checks lead to the same order.
   */
  private Order _newMaker(final Market market, final String side, final long price) {
    final long marketplaceId = market.getMarketplaceId();
    final long marketId = market.getId();
    final String symbol = market.getSymbol();
    final long spreadPrice = _spreadPrice(marketId, side, price);

    if (_atMinimum(spreadPrice, marketId)) {
      if (TypesUtilities.isSELL(side)) {
        final long units = 1l;
        return TypesUtilities.newOrder(marketplaceId, marketId, symbol, side, units, spreadPrice);
      }
    } else if (_atMaximum(spreadPrice, marketId)) {
      if (TypesUtilities.isBUY(side)) {
        final long units = 1l;
        return TypesUtilities.newOrder(marketplaceId, marketId, symbol, side, units, spreadPrice);
      }
    }

    final long units = 1l;
    return TypesUtilities.newOrder(marketplaceId, marketId, symbol, side, units, spreadPrice);
  }
  
  private boolean _atMinimum(final long price, final long marketId) {
    return 0 == Long.compare(price, this._market(marketId).getMinimumPrice());
  }
  
  private boolean _atMaximum(final long price, final long marketId) {
    return 0 == Long.compare(price, this._market(marketId).getMaximumPrice());
  }

  private long _spreadPrice(final long marketId, final String side, long price) {
    // Unboxing throws a NullPointerException if the market has no spread entry.
    final long spreadAdjusted = marketSpreads.get(marketId);
    
    // Example: price 1000, spread 50, range 100 to 1000. SELL gives 1050, capped to 1000, and BUY
    // gives 950. Any other side returns the price unchanged.
    switch(side) {
      case "BUY":
        price = _capped(price - spreadAdjusted, _market(marketId));
        break;
      case "SELL":
        price = _capped(price + spreadAdjusted, _market(marketId));
        break;
      default:
        break;
    }
    
    return price;
  }

  private long _capped(final long assetPrice, final Market market) {
    // Clamps the price into the market's range: first raised to the minimum, then lowered to the
    // maximum.
    return Math.min(Math.max(assetPrice,market.getMinimumPrice()), market.getMaximumPrice());
  }
  
  private Market _market(long marketId) {
    return markets.get(marketId);
  }
}
