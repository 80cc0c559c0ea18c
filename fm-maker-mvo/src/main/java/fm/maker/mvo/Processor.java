/*
 * Runs a market maker that turns session, holding and order callbacks into updates of a
 * MakerState, applied on one scheduled thread. When a holding's units change, prices are
 * recomputed with mvo.dPdA and stored under the object lock as a single pending holding event, so
 * a newer event replaces one not yet taken. The player's own non-available limit orders are queued
 * as order events instead. Every period milliseconds, _attemptMakes takes the pending holding
 * event and drains the queue, applying the holding before the orders. A CLOSED session cancels
 * that task and counts down completionSignal.
 */
package fm.maker.mvo;

import fm.mvo.Mvo;
import fm.net.EventListener;
import fm.net.PrintUtilities;
import fm.net.Types.Asset;
import fm.net.Types.Holding;
import fm.net.Types.Market;
import fm.net.Types.Order;
import fm.net.Types.Session;
import fm.net.TypesUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
class Processor implements EventListener {
  
  private static final Logger log = LoggerFactory.getLogger(Processor.class);
  
  @NotNull
  private final CountDownLatch          completionSignal;
  @NotNull
  private final Listener                listener;
  private final long                    period;
  @NotNull
  private final ScheduledThreadPoolExecutor scheduler;
  @NotNull
  private volatile Future<?>                 attemptMakeTask;
  @NotNull
  private final Map<Long,Market>        markets;
  @NotNull
  private final Map<Long,Long>          marketSpread;
  @NotNull
  private final Mvo                     mvo;
  @NotNull
  private final MakerState              state;
  @NotNull
  private final BlockingQueue<OrderUpdateEvent> orderUpdateEvents;
  
  private Session session;
  
  private Holding holding;
  private long[] units;
  private long[] prices;
  private HoldingUpdateEvent holdingUpdateEvent;
  
  
  Processor(CountDownLatch completionSignal,
            Listener listener,
            long period,
            List<Market> markets,
            Map<Long,Long> marketSpread,
            Mvo mvo) {

    this.completionSignal = completionSignal;
    this.listener = listener;
    // Periods below 10 ms are raised to 10, so a period of 5 runs every 10 ms.
    this.period = period<10 ? 10 : period;
    // Collectors.toMap throws IllegalStateException if two markets share an id.
    this.markets = markets.stream().collect(Collectors.toMap(Market::getId, m->m));
    this.marketSpread = marketSpread;
    this.mvo = mvo;

    units = new long[markets.size()];
    prices = new long[markets.size()];

    state = new MakerState(this.listener, this.markets, this.marketSpread);

    this.scheduler = new ScheduledThreadPoolExecutor(1);
    
    // The first run comes one period after construction. With a single scheduler thread, runs
    // never overlap.
    this.attemptMakeTask = this.scheduler.scheduleAtFixedRate(this::_attemptMakes, this.period, this.period, TimeUnit.MILLISECONDS);
    
    // The queue holds 1000 events; add throws IllegalStateException once it is full.
    this.orderUpdateEvents = new ArrayBlockingQueue<>(1000);

  }
  
  
  @Override
  public void update(Session sessionUpdate) {
    // The session is printed and checked for closing only when it differs from the previous one,
    // but it is stored on every call.
    if (TypesUtilities.sessionChange(this.session, sessionUpdate)) {
      PrintUtilities.printSession(sessionUpdate);
      if (TypesUtilities.isCLOSED(sessionUpdate)) {
        // cancel(false) lets a run already in progress finish before the latch is released.
        this.attemptMakeTask.cancel(false);
        completionSignal.countDown();
      }
    }
    this.session = sessionUpdate;
  }

  
  @Override
  public void update(Holding holdingUpdate) {
    if (TypesUtilities.holdingChange(this.holding, holdingUpdate)) {
      _updateHoldings(holdingUpdate);
    }
    this.holding = holdingUpdate;
  }
  
  @Override
  public void update(Order[] ordersUpdate) {
    List<Order> updates = new ArrayList<>();
    for (Order order : ordersUpdate) {
      // Only the player's own orders that TypesUtilities.isAvailable rejects are passed on.
      if (order.isMine() && !TypesUtilities.isAvailable(order))
        updates.add(order);
    }
    if (!updates.isEmpty())
      _updateOrders(updates);
  }

  
  /**
   * Update the holdings and the prices.
   */
  private void _updateHoldings(Holding holdingUpdate) {
    // The holding field is still null only before the first holding is stored, so shorts are set
    // once. Each market's short is availableUnits minus units, for example 5 minus 8 gives -3.
    if (null == holding) {
      Map<Long,Long> marketShorts = holdingUpdate.getAssets()
        .stream()
        .collect(Collectors.toMap(Asset::getMarketId, a -> a.getAvailableUnits()-a.getUnits()));
      state.setMarketShorts(marketShorts);
    }
    // Units are sorted by market id, so the comparison and dPdA see a fixed order.
    long[] updateUnits = Utilities.units(holdingUpdate);
    if (!Arrays.equals(units, updateUnits)) {
      long[] updatePrices = mvo.dPdA(updateUnits);
      _updateHoldingEvent(holdingUpdate, updatePrices);
    }
  }
  
  private void _updateHoldingEvent(Holding holding, long[] prices) {
    // The lock pairs with _takeHoldingEvent, which runs on the scheduler thread.
    synchronized(this) {
      this.prices = prices;
      this.holdingUpdateEvent = new HoldingUpdateEvent(holding.deepCopy(), prices);
    }
  }
  
  /**
   * Returns null when nothing is pending. Clearing the field means each event is applied once.
   */
  private HoldingUpdateEvent _takeHoldingEvent() {
    HoldingUpdateEvent event = null;
    synchronized(this) {
      event = holdingUpdateEvent;
      holdingUpdateEvent = null;
    }
    return event;
  }
  
  
  private void _orderUpdateEvent(List<Order> orders) {
    if (0<orders.size()) {
      orderUpdateEvents.add(new OrderUpdateEvent(orders));
      log.debug("Q:"+orderUpdateEvents.size()+" => "+orders.size());
    }
  }
  
  
  private List<OrderUpdateEvent> _takeOrderUpdateEvent() {
    List<OrderUpdateEvent> events = new ArrayList<>();
    if (!orderUpdateEvents.isEmpty()) {
      // drainTo moves every queued event in arrival order, so order updates reach the state in the
      // order they came.
      orderUpdateEvents.drainTo(events);
      log.debug("D:"+events.size());
    }
    return events;
  }
  
  
  /**
   * Update the state with the given list of orders.
   *
   * @param orders Orders.
   */
  private void _updateOrders(List<Order> orders) {
    // Of these orders, only limit orders are queued.
    List<Order> myLimitOrders = orders
      .stream()
      .filter(o->o.isMine())
      .filter(o->TypesUtilities.isLIMIT(o))
      .collect(Collectors.toList());
    if (0<myLimitOrders.size())
      _orderUpdateEvent(myLimitOrders);
  }

  
  /**
   * Apply pending holding and order updates to the maker state.
   */
  private void _attemptMakes() {
    try {
      HoldingUpdateEvent hue = _takeHoldingEvent();
      List<OrderUpdateEvent> orderEvents = _takeOrderUpdateEvent();
      
      // The holding and its prices are applied before any order events.
      if (null != hue) {
        state.update(hue.getHolding(), hue.getPrices());
      }
      if (null != orderEvents) {
        for (OrderUpdateEvent event : orderEvents)
          state.update(event.getOrders());
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }
  
  
  /**
   * Pairs a holding with the prices computed from its units.
   */
  private static class HoldingUpdateEvent {
    @NotNull
    private final Holding holding;
    private final long[]   prices;
    public HoldingUpdateEvent(final Holding holding, final long[] prices) {
      super();
      this.holding = holding;
      this.prices = prices;
    }
    public Holding getHolding() {
      return holding;
    }
    public long[] getPrices() {
      return prices;
    }
  }
  
  
  @Data
  private static class OrderUpdateEvent {
    private final List<Order> orders;
    public OrderUpdateEvent(final List<Order> orders) {
      super();
      this.orders = orders;
    }
  }
  
}
