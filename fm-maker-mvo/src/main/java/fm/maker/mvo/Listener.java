package fm.maker.mvo;

import fm.net.Flexemarkets;
import fm.net.Types.Order;

import reactor.core.publisher.Mono;

/**
 * Forwards single maker orders and cancels to the Flexemarkets client.
 */
class Listener {
  private final Flexemarkets client;

  /**
   * Construct with required provider of Maker Trading interface to Flex Exchanges / Flex Marketplaces.
   * 
   * @param client Maker Trading interface to Flex Exchanges / Flex Marketplaces.
   */
  Listener(Flexemarkets client) {
    this.client = client;
  }

  /**
   * Send a maker order to the markets.
   * 
   * @param order Maker order to send to the markets.
   * @return Order with assigned ID.
   */
  Mono<Order> make(final Order order) {
    // Null or undefined orders give an empty Mono, so subscriber callbacks never run.
    if (null == order || order.isUndefined()) {
      return Mono.empty();
    }
    
    // Always submits one unit, whatever units the order carries.
    return client.submitLimit(order.getMarketplaceId(), order.getMarketId(), order.getSide(), 1l, order.getPrice());
  }
  
  /**
   * Send a cancel maker order to the markets.
   * 
   * @param order Maker order to cancel in the markets.
   * @return Cancelled order with ID.
   */
  Mono<Order> cancel(final Order order) {
    if (null == order || order.isUndefined()) {
      return Mono.empty();
    }
    
    return client.submitCancel(order.getMarketplaceId(), order.getMarketId(), order.getId());
  }
}
