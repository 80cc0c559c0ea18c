package fm.net;

import java.util.List;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the marketplace client library: the marketplace's types. Prices and cash are in
 * cents.
 */
public class Types {
  private Types() {
  }

  @Data
  public static class Marketplace {
    private long id;
    private String name;
  }

  @Data
  public static class Market {
    private long id;
    private long marketplaceId;
    private String symbol;
    private long minimumPrice;
    private long maximumPrice;
  }

  /** State OPEN or CLOSED. */
  @Data
  public static class Session {
    private String state;
  }

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Asset {
    private long marketId;
    private long units;
    private long availableUnits;
  }

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Holding {
    private long cash;
    private long availableCash;
    private List<Asset> assets;

    public Asset getAsset(long marketId) {
      return assets.stream().filter(a -> a.getMarketId() == marketId).findFirst().orElse(null);
    }

    public Holding deepCopy() {
      return new Holding(cash, availableCash, assets.stream()
        .map(a -> new Asset(a.getMarketId(), a.getUnits(), a.getAvailableUnits()))
        .collect(Collectors.toList()));
    }
  }

  /** Side BUY or SELL, type LIMIT or CANCEL; available while the order rests in the book. */
  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Order {
    private long id;
    private long marketplaceId;
    private long marketId;
    private String symbol;
    private String side;
    private String type;
    private long units;
    private long price;
    private boolean available;
    private boolean mine;

    /** An order that names no market. */
    @JsonIgnore
    public boolean isUndefined() {
      return 0 == marketId;
    }
  }
}
