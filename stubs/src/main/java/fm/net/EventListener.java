package fm.net;

import fm.net.Types.Holding;
import fm.net.Types.Order;
import fm.net.Types.Session;

/**
 * Stand-in for the marketplace client library: receives what Flexemarkets.listen polls.
 */
public interface EventListener {
  void update(Session session);

  void update(Holding holding);

  /** Orders that are new or changed since the last poll. */
  void update(Order[] orders);
}
