package fm.net;

import fm.net.Types.Marketplace;
import fm.net.Types.Session;

import java.time.LocalDateTime;

/**
 * Stand-in for the marketplace client library: prints to standard output.
 */
public class PrintUtilities {
  private PrintUtilities() {
  }

  public static void printf(String format, Object... args) {
    System.out.printf(format, args);
    System.out.flush();
  }

  public static void printStart(Flexemarkets flexemarkets, Marketplace marketplace, String clientDescription) {
    printf("Start...........: %s %s\nMarketplace.....: %s (%d) at %s as %s\n", LocalDateTime.now(), clientDescription,
      marketplace.getName(), marketplace.getId(), flexemarkets.url, flexemarkets.username);
  }

  public static void printSession(Session session) {
    printf("Session.........: %s\n", session.getState());
  }
}
