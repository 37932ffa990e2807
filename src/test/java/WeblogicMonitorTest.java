import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the monitor against the stand-in domain server serving stubs/domain.txt. */
public class WeblogicMonitorTest {

  private static String port;

  @BeforeClass
  public static void startDomain() throws Exception {
    // Port 0 makes the system pick a free port. The socket is closed at once because only the
    // number is needed, and the registry must be able to bind that port.
    ServerSocket socket = new ServerSocket(0);
    port = String.valueOf(socket.getLocalPort());
    socket.close();
    // This returns once the server is ready. The exported RMI objects keep it serving, in this
    // same JVM, for all the tests that follow.
    DomainRuntimeServer.main(new String[] {port, "stubs/domain.txt"});
  }

  private static String run(String... args) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // The second argument turns on autoflush, so each println reaches the buffer immediately.
    System.setOut(new PrintStream(buffer, true));
    try {
      WeblogicMonitor.main(args);
    } finally {
      // Restoring in finally means that a main call that throws does not leave standard output
      // captured for the later tests and for JUnit's own output.
      System.setOut(out);
    }
    String printed = buffer.toString();
    // The first newline must be the last character, which means exactly one line,
    // newline-terminated. For example, "{}\n" has length 3 and its newline at index 2.
    assertEquals("one line", printed.length() - 1, printed.indexOf('\n'));
    // trim drops the trailing newline so that callers can compare whole strings.
    return printed.trim();
  }

  @Test
  public void fullReportOfOneServer() {
    String json = run("127.0.0.1", port, "weblogic", "welcome1", "AdminServer");
    assertTrue(json, json.contains("\"threadPoolRuntime\":{\"executeThreadTotalCount\":25,"
        + "\"executeThreadIdleCount\":9,\"hoggingThreadCount\":2,\"standbyThreadCount\":6,"
        + "\"queueLength\":3,\"pendingUserRequestCount\":4,\"completedRequestCount\":81234,"
        + "\"throughput\":17.5}"));
    assertTrue(json, json.contains("\"channelsRuntimes\":[{\"name\":\"Default[http]\",\"connectionsCount\":300,"
        + "\"messagesReceivedCount\":301,\"messagesSentCount\":302,\"bytesReceivedCount\":303,"
        + "\"acceptCount\":304,\"bytesSentCount\":305},{\"name\":\"Default[https]\","));
    // The report must leave out the Default[t3] channel.
    assertFalse(json, json.contains("Default[t3]"));
    assertTrue(json, json.contains("\"jmsservers\":[{\"name\":\"JMSServer-A\",\"globalBytesCurrentCount\":1000,"));
    assertTrue(json, json.contains("\"globalSessionPoolsTotalCount\":1021,\"destinations\":["
        + "{\"name\":\"JMSServer-A\",\"destination\":\"Module!Orders\",\"destinationMessagesReceivedCount\":5000,"));
    assertTrue(json, json.contains("{\"name\":\"JMSServer-A\",\"destination\":\"Module!Invoices\","));
    assertTrue(json, json.contains("{\"name\":\"JMSServer-B\",\"globalBytesCurrentCount\":1100,"));
    assertTrue(json, json.contains("{\"name\":\"JMSServer-B\",\"destination\":\"Module!Audit\","));
    // The four backslashes in the Java source become two in the JSON, which encode one backslash
    // each, so the path is C:\domains\mydomain. The match is on exact text, so the space before
    // ",\"configuration\"" matters too.
    assertTrue(json, json.contains("\"destinationConsumersCurrentCount\":6013}]}]} ,\"configuration\":"
        + "{\"rootDirectory\":\"C:\\\\domains\\\\mydomain\",\"weblog\":{\"ELFFields\":\"date time cs-method cs-uri sc-status\","
        + "\"fileName\":\"logs/access.log\",\"logFileFormat\":\"extended\",\"loggingEnabled\":\"true\"}} }},\"mensaje\":\"\"}"));
  }

  @Test
  public void sixArgumentsReportJmsOnly() {
    String json = run("127.0.0.1", port, "weblogic", "welcome1", "AdminServer", "jms");
    // With "jms" as a sixth argument, the runtime part holds only jmsservers and the configuration
    // comes out as {}.
    assertTrue(json, json.startsWith("{\"body\":{ \"item\": {\"runtime\":{\"jmsservers\":[{\"name\":\"JMSServer-A\","));
    assertTrue(json, json.contains("\"destination\":\"Module!Audit\","));
    assertTrue(json, json.endsWith("}]}]},\"configuration\":{} }},\"mensaje\":\"\"}"));
  }

  @Test
  public void wrongArgumentCountPrintsMessage() {
    // Any argument count other than five or six produces this fixed message with an empty item.
    assertEquals("{\"body\":{ \"item\":{} },\"mensaje\":\"Parametros insuficientes\"}", run("127.0.0.1", port));
  }

  @Test
  public void failuresPrintTheMessage() {
    // A port that is not a number fails parsing, and the exception's message becomes mensaje.
    // Failures use "items":[] rather than "item":{}.
    assertEquals("{\"body\":{ \"items\":[] },\"mensaje\":\"For input string: \\\"seven\\\"\"}",
        run("127.0.0.1", "seven", "weblogic", "welcome1", "AdminServer"));
    assertEquals("{\"body\":{ \"items\":[] },\"mensaje\":\"Wrong user or password for this domain\"}",
        run("127.0.0.1", port, "weblogic", "wrong", "AdminServer"));
  }

  @Test
  public void serversWithoutLogOrRuntime() throws Exception {
    // The print methods are called without main here, so the connection has to be opened first.
    WeblogicMonitor.initConnection("127.0.0.1", port, "weblogic", "welcome1");
    assertEquals("{\"rootDirectory\":\"C:\\\\domains\\\\mydomain\",\"weblog\":{}}",
        WeblogicMonitor.printConfigBeans("ManagedServer1"));
    // An unknown server name gives an empty string from both print methods, not an error.
    assertEquals("", WeblogicMonitor.printRuntimeBeans("Nobody"));
    assertEquals("", WeblogicMonitor.printJMSBeans("Nobody"));
    assertEquals("{\"body\":{ \"item\": {\"runtime\": { } ,\"configuration\":{\"rootDirectory\":"
        + "\"C:\\\\domains\\\\mydomain\",\"weblog\":{}} }},\"mensaje\":\"\"}",
        run("127.0.0.1", port, "weblogic", "welcome1", "ManagedServer2"));
  }
}
