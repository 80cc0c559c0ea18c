package fm.net;

import fm.net.Types.Holding;
import fm.net.Types.Market;
import fm.net.Types.Marketplace;
import fm.net.Types.Order;
import fm.net.Types.Session;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import reactor.core.publisher.Mono;

/**
 * Stand-in for the marketplace client library: the account's connection to one marketplace
 * server (MarketplaceServer here), HTTP with JSON bodies and Basic credentials.
 */
public class Flexemarkets implements AutoCloseable {
  static final ObjectMapper JSON = new ObjectMapper();
  /** How often listen polls the server. */
  private static final long POLL_MILLIS = 200;

  final String url;
  final String username;
  private final String authorization;
  private final long marketplaceId;
  private final HttpClient http = HttpClient.newHttpClient();
  private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "flexemarkets-listen");
    thread.setDaemon(true);
    return thread;
  });

  private Flexemarkets(Properties credential, Properties endpoint) {
    this.url = endpoint.getProperty("url");
    this.marketplaceId = Long.parseLong(endpoint.getProperty("marketplace"));
    this.username = credential.getProperty("username");
    this.authorization = "Basic " + Base64.getEncoder().encodeToString(
      (username + ":" + credential.getProperty("password")).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reads the credential file (username, password) and the endpoint file (url, marketplace), each
   * from ${user.home}/.fm when its name is null.
   */
  public static Flexemarkets connect(String credentialFile, String endpointFile, String clientDescription) throws IOException {
    return new Flexemarkets(properties(credentialFile, "credential"), properties(endpointFile, "endpoint"));
  }

  private static Properties properties(String file, String name) throws IOException {
    Path path = null == file ? Paths.get(System.getProperty("user.home"), ".fm", name) : Paths.get(file);
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(path)) {
      properties.load(reader);
    }
    return properties;
  }

  /** The marketplace that the endpoint file names. */
  public Mono<Marketplace> endpointMarketplace() {
    return request(marketplaceId, "", null, new TypeReference<Marketplace>() {});
  }

  public Mono<List<Market>> markets(long marketplaceId) {
    return request(marketplaceId, "/markets", null, new TypeReference<List<Market>>() {});
  }

  public Mono<Order> submitLimit(long marketplaceId, long marketId, String side, long units, long price) {
    return request(marketplaceId, "/orders", new Order(0, marketplaceId, marketId, null, side, "LIMIT", units, price, false, true), new TypeReference<Order>() {});
  }

  public Mono<Order> submitCancel(long marketplaceId, long marketId, long orderId) {
    return request(marketplaceId, "/orders", new Order(orderId, marketplaceId, marketId, null, null, "CANCEL", 0, 0, false, true), new TypeReference<Order>() {});
  }

  /**
   * Polls the server on a background thread, handing the listener the session, the holding, and
   * the orders that are new or changed since the last poll.
   */
  public void listen(Marketplace marketplace, EventListener listener) {
    final long id = marketplace.getId();
    final Map<Long, Order> seen = new HashMap<>();
    poller.scheduleWithFixedDelay(() -> {
      try {
        listener.update(request(id, "/session", null, new TypeReference<Session>() {}).block());
        listener.update(request(id, "/holding", null, new TypeReference<Holding>() {}).block());
        Order[] changed = Arrays.stream(request(id, "/orders", null, new TypeReference<Order[]>() {}).block())
          .filter(order -> !order.equals(seen.put(order.getId(), order)))
          .toArray(Order[]::new);
        if (0 < changed.length) {
          listener.update(changed);
        }
      } catch (RuntimeException e) {
        System.err.println("listen: " + e.getMessage());
      }
    }, 0, POLL_MILLIS, TimeUnit.MILLISECONDS);
  }

  /** A GET without a body, else a POST of the body as JSON; an answer other than 200 is an error. */
  private <T> Mono<T> request(long marketplaceId, String path, Object body, TypeReference<T> type) {
    return Mono.fromCallable(() -> null == body ? BodyPublishers.noBody() : BodyPublishers.ofString(JSON.writeValueAsString(body)))
      .flatMap(publisher -> Mono.fromFuture(http.sendAsync(
        HttpRequest.newBuilder(URI.create(url + "/marketplaces/" + marketplaceId + path))
          .header("Authorization", authorization)
          .method(null == body ? "GET" : "POST", publisher)
          .build(),
        BodyHandlers.ofString())))
      .handle((response, sink) -> {
        if (200 != response.statusCode()) {
          sink.error(new IllegalStateException("marketplace answered " + response.statusCode() + " " + response.body()));
          return;
        }
        try {
          sink.next(JSON.readValue(response.body(), type));
        } catch (IOException e) {
          sink.error(e);
        }
      });
  }

  @Override
  public void close() {
    poller.shutdown();
  }
}
