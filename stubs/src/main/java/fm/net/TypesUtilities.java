package fm.net;

import fm.net.Types.Holding;
import fm.net.Types.Order;
import fm.net.Types.Session;

/**
 * Stand-in for the marketplace client library: tests and factories over the marketplace's types.
 */
public class TypesUtilities {
  private TypesUtilities() {
  }

  /** A LIMIT order still resting in the book. */
  public static boolean isAvailable(Order order) {
    return null != order && isLIMIT(order) && order.isAvailable();
  }

  public static boolean isSame(Order order, Order other) {
    return null != order && null != other && order.getId() == other.getId();
  }

  public static boolean isSELL(String side) {
    return "SELL".equals(side);
  }

  public static boolean isBUY(String side) {
    return "BUY".equals(side);
  }

  public static boolean isLIMIT(Order order) {
    return "LIMIT".equals(order.getType());
  }

  public static Order newOrder(long marketplaceId, long marketId, String symbol, String side, long units, long price) {
    return new Order(0, marketplaceId, marketId, symbol, side, "LIMIT", units, price, true, true);
  }

  public static boolean sessionChange(Session session, Session update) {
    return null == session || !session.equals(update);
  }

  public static boolean isCLOSED(Session session) {
    return "CLOSED".equals(session.getState());
  }

  public static boolean holdingChange(Holding holding, Holding update) {
    return null == holding || !holding.equals(update);
  }
}
