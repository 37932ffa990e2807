/*
 * Stand-in for the t3 JMX client provider of WebLogic's client library, which no registry serves.
 * It hands a t3 connection on to the JDK's own RMI JMX connector, so the monitor can reach the
 * stand-in domain server (stubs/DomainRuntimeServer.java). Test sources only.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class ClientProvider implements JMXConnectorProvider {

  /** service:jmx:t3://HOST:PORT/jndi/NAME becomes service:jmx:rmi:///jndi/rmi://HOST:PORT/NAME. */
  public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map<String, ?> environment)
      throws IOException {
    JMXServiceURL rmiURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + serviceURL.getHost()
        + ":" + serviceURL.getPort() + serviceURL.getURLPath().replaceFirst("^/jndi", ""));
    Map<String, Object> env = new HashMap<String, Object>(environment);
    env.put(JMXConnector.CREDENTIALS, new String[] {
        (String) environment.get(Context.SECURITY_PRINCIPAL),
        (String) environment.get(Context.SECURITY_CREDENTIALS)});
    return JMXConnectorFactory.newJMXConnector(rmiURL, env);
  }
}
