/*
 * Stand-in for a WebLogic domain's runtime MBean server, which can't run here. It serves, on this
 * machine's loopback, the MBeans that a domain file lists (format: see stubs/domain.txt), through
 * the JDK's RMI JMX connector under the name weblogic.management.mbeanservers.domainruntime.
 * Usage: java DomainRuntimeServer PORT DOMAIN_FILE. Test sources only.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public class DomainRuntimeServer {

  /**
   * Starts the server and returns once it is ready; the exported RMI objects keep the JVM running
   * until it is stopped.
   */
  public static void main(String[] args) throws Exception {
    System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    int port = Integer.parseInt(args[0]);
    MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
    String[] login = null;
    Map<String, Object> attributes = null;
    for (String line : Files.readAllLines(Paths.get(args[1]))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      } else if (line.startsWith("login ")) {
        login = line.substring(6).trim().split("\\s+");
      } else if (line.startsWith("mbean ")) {
        attributes = new HashMap<String, Object>();
        mbeanServer.registerMBean(new FileMBean(attributes), new ObjectName(line.substring(6).trim()));
      } else {
        int eq = line.indexOf('=');
        attributes.put(line.substring(0, eq).trim(), value(line.substring(eq + 1).trim()));
      }
    }
    final String[] allowed = login;
    Map<String, Object> env = new HashMap<String, Object>();
    env.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator() {
      public Subject authenticate(Object credentials) {
        if (!(credentials instanceof String[]) || !Arrays.equals(allowed, (String[]) credentials)) {
          throw new SecurityException("Wrong user or password for this domain");
        }
        return new Subject();
      }
    });
    LocateRegistry.createRegistry(port);
    JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port
        + "/weblogic.management.mbeanservers.domainruntime");
    JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer).start();
    System.out.println("Domain runtime stand-in ready on 127.0.0.1:" + port);
  }

  /** @NAME is a reference, [NAME ...] a list of them, digits a number, "" null, else text. */
  static Object value(String text) throws Exception {
    if (text.isEmpty()) {
      return null;
    } else if (text.startsWith("@")) {
      return new ObjectName(text.substring(1));
    } else if (text.startsWith("[") && text.endsWith("]")) {
      String inner = text.substring(1, text.length() - 1).trim();
      String[] names = inner.isEmpty() ? new String[0] : inner.split("\\s+");
      ObjectName[] refs = new ObjectName[names.length];
      for (int i = 0; i < names.length; i++) {
        refs[i] = new ObjectName(names[i]);
      }
      return refs;
    } else if (text.matches("-?\\d+")) {
      return Long.valueOf(text);
    } else if (text.matches("-?\\d+\\.\\d+")) {
      return Double.valueOf(text);
    }
    return text;
  }

  /** A read-only MBean whose attributes are the ones its domain file lines give. */
  static class FileMBean implements DynamicMBean {
    private final Map<String, Object> attributes;

    FileMBean(Map<String, Object> attributes) {
      this.attributes = attributes;
    }

    public Object getAttribute(String name) throws AttributeNotFoundException {
      if (!attributes.containsKey(name)) {
        throw new AttributeNotFoundException(name);
      }
      return attributes.get(name);
    }

    public AttributeList getAttributes(String[] names) {
      AttributeList list = new AttributeList();
      for (String name : names) {
        if (attributes.containsKey(name)) {
          list.add(new Attribute(name, attributes.get(name)));
        }
      }
      return list;
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
      throw new AttributeNotFoundException(attribute.getName() + " is read-only");
    }

    public AttributeList setAttributes(AttributeList list) {
      return new AttributeList();
    }

    /**
     * Any operation fails in this stub, whereas WebLogic's runtime MBeans offer operations that
     * can be invoked.
     */
    public Object invoke(String action, Object[] params, String[] signature) throws ReflectionException {
      throw new ReflectionException(new NoSuchMethodException(action));
    }

    public MBeanInfo getMBeanInfo() {
      // No attributes, operations or notifications are described, so a client that browses
      // MBeanInfo sees none of them. WebLogic's runtime MBeans do describe their attributes.
      return new MBeanInfo(FileMBean.class.getName(), "MBean from the domain file", null, null, null, null);
    }
  }
}
