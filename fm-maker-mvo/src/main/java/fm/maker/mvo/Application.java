/*
 * Starts the program as a Spring Boot application and then hands the raw arguments to picocli,
 * which fills the annotated fields and calls call(). call() passes the parsed options to
 * Maker.make, which does the trading work. The JVM exits with the code that picocli returns. The
 * nested Version class supplies the text shown for -V, read from the build-info resource on the
 * classpath.
 */
package fm.maker.mvo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.info.BuildProperties;

import picocli.CommandLine;

@SpringBootApplication
@CommandLine.Command(name = "fm-maker-mvo", description = "Submits liquidity-making orders based on mean-variance optimization of multiple assets.", versionProvider=Application.Version.class)
public class Application implements CommandLineRunner, Callable<Integer> {
  @CommandLine.Option(names={ "-C", "--credential" }, description="credential file", paramLabel="file")
  private String credentialFile;
  @CommandLine.Option(names={ "-E", "--endpoint" }, description="marketplace endpoint file", paramLabel="file")
  private String endpointFile;
  @CommandLine.Option(names={ "-V", "--version" }, versionHelp=true, description="print product version and exit")
  private boolean version;
  /**
   * Period is in milliseconds and defaults to 2000 when -p is not given.
   */
  @CommandLine.Option(names={ "-p", "--period" }, description="perform periodically (default: ${DEFAULT-VALUE})", paramLabel="millis", defaultValue="2000")
  private long period;
  @CommandLine.Option(names={ "-h", "--help" }, usageHelp=true, description="display this help message")
  private boolean usage;
  /**
   * picocli expands ${user.home} in the default, so without -P the payoff file is read from the
   * .fm folder under the user's home directory.
   */
  @CommandLine.Option(names={ "-P", "--payoffs" }, description="payoff states and probabilities (default: ${DEFAULT-VALUE})", paramLabel="payoffs", defaultValue="${user.home}/.fm/payoffs")
  private String payoffFile;
  @CommandLine.Parameters(index = "0", description = "risk penalty for payoff variance", paramLabel="PENALTY")
  private double riskPenalty;
  /**
   * Every argument after PENALTY is collected as one flat list, and at least two are required. For
   * example, "0.5 AAA 10 BBB 20" gives riskPenalty 0.5 and spreadList [AAA, 10, BBB, 20].
   */
  @CommandLine.Parameters(index = "1..*", arity="2..", description = "Price spread around fundamental value of asset.", paramLabel="(SYMBOL SPREAD)...", hideParamSyntax=true)
  private List<String> spreadList;
  @Autowired
  private BuildProperties buildProperties;
  private String[] arguments;
  
  public static final void main(String...args) throws Exception {
    SpringApplication.run(Application.class, args);
  }

  @Override
  public void run(String... args) throws Exception {
    // Stored before execute so that getArguments already returns them while call() runs.
    this.arguments = args;
    // execute parses the arguments and handles -h and -V itself. It runs call() and turns the
    // result or a thrown exception into an exit code, which System.exit uses to stop the JVM,
    // Spring context included.
    System.exit(new CommandLine(this).execute(args));
  }

  @Override
  public Integer call() throws Exception {
    // Returns only after Maker.make returns, which waits on its completion latch.
    Maker.make(this, credentialFile, endpointFile, period, payoffFile, riskPenalty, spreadList);
    
    return 0;
  }
  
  public BuildProperties getBuildProperties() {
    return buildProperties;
  }
  
  public String[] getArguments() {
    return arguments;
  }
  
  static class Version implements CommandLine.IVersionProvider {
    /**
     * Loaded when picocli creates the provider, so the constructor must declare the IOException
     * this initializer can throw.
     */
    private final Properties buildInfo = buildInfo();
    
    Version() throws IOException {}
    
    public String[] getVersion() throws Exception {
      return new String[] {version(buildInfo)};
    }
    
    private String version(Properties buildInfo) {
      // With no build.version entry, "%s" formats the null as the text "null".
      return String.format("%s", buildInfo.getProperty("build.version"));
    }

    private Properties buildInfo() throws IOException {
      Properties buildInfo = new Properties();
      // If the resource is absent, getResourceAsStream yields null and Properties.load throws a
      // NullPointerException.
      try (InputStream in = getClass().getClassLoader().getResourceAsStream("META-INF/build-info.properties")) {
        buildInfo.load(in);
      }
      return buildInfo;
    }
  }
}
