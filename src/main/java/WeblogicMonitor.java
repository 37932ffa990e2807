/*
 * Connects over JMX, using the t3 protocol, to the WebLogic domain runtime MBean server. It reads
 * runtime, configuration and JMS metrics for one named server and prints them to standard output
 * as one JSON document. initConnection fills the static connection and connector fields that every
 * other method reads, so it has to run first. Each print method builds a JSON fragment by string
 * concatenation from remote getAttribute calls. main wraps these fragments in a body/item envelope
 * whose mensaje field carries the error text, and it closes the connector in a finally block.
 */
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class WeblogicMonitor {

	
  /**
   * Shared by every query method and null until initConnection succeeds, so a query made before
   * that throws NullPointerException.
   */
  private static MBeanServerConnection connection; 
  /**
   * Kept separately from the connection so that main's finally block can close the remote session.
   */
  private static JMXConnector connector; 
  private static final ObjectName service = null;   
  ObjectName[] atnProviders = null;  
  ObjectName mBeanTypeService = null;  
    
  public static void initConnection(String hostname, String portString, String username, String password) 
                    throws IOException, MalformedURLException {  
                        
        String protocol = "t3";  
        int port = Integer.parseInt(portString);  
        String jndiroot = "/jndi/";  
        String mserver = "weblogic.management.mbeanservers.domainruntime";  
        JMXServiceURL serviceURL = new JMXServiceURL(protocol, hostname, port, jndiroot + mserver);  
        // The value type is Comparable so that both the String credentials and the Long timeout
        // fit in one map. The provider package lets JMXConnectorFactory find the t3 client
        // classes.
        Hashtable<String,Comparable> h = new Hashtable<String,Comparable>();  
        h.put(Context.SECURITY_PRINCIPAL, username);  
        h.put(Context.SECURITY_CREDENTIALS, password);  
        h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");  
        h.put("jmx.remote.x.request.waiting.timeout", new Long(10000));  
        connector = JMXConnectorFactory.connect(serviceURL, h);  
        // Both fields are set only after connect returns. If connect fails, connector stays null
        // and main's finally block skips the close.
        connection = connector.getMBeanServerConnection();  
    }  
  
  
  /**
   * Reads the ServerRuntimes attribute of DomainRuntimeService, which gives one ObjectName for
   * each server runtime the domain reports.
   */
  public static ObjectName[] getServerRuntimes() throws Exception{
	  ObjectName service = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
	  ObjectName[] serverBeans = (ObjectName[])connection.getAttribute(service,"ServerRuntimes");
	  return serverBeans;
  }
    
  /**
   * Scans the runtimes with an exact, case-sensitive match on the Name key property. For example,
   * with AdminServer and ms1 running, "ms1" returns the second entry, while "MS1" or a stopped
   * server returns null.
   */
  public static ObjectName getServerRuntime(String server) throws Exception{
	  ObjectName service = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
	  ObjectName[] serverBeans = (ObjectName[])connection.getAttribute(service,"ServerRuntimes");
	  for (int i = 0; i < serverBeans.length; i++) {
		String l_name = serverBeans[i].getKeyProperty("Name");
		if (l_name.equals(server)) {
			return serverBeans[i];
		}
	  }
	  return null;
  }
  
  /**
   * Returns the domain-wide DomainConfiguration MBean. The result is the same whatever server is
   * passed.
   */
  public static ObjectName getDomainConfig(String server) throws Exception {
    ObjectName drs = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
    ObjectName domainConfig = (ObjectName)connection.getAttribute(drs,"DomainConfiguration");

    return domainConfig;

  }
  
  /**
   * Returns the fragment "jmsservers":[...] with no outer braces, so the caller must place it
   * inside an object. It returns an empty string when getServerRuntime finds no runtime for the
   * server. Each element holds the JMS server's name, its server-level counters prefixed global,
   * and a nested destinations array.
   */
  public static String printJMSBeans(String server) throws Exception{
	    String l_name;
	    String retu="";
	    ObjectName serverRT = getServerRuntime(server);
	    
	    if(serverRT!=null){
	    	   // Walks from the server runtime to its JMSRuntime MBean, then to the JMS servers
	    	   // that MBean lists.
	    	   ObjectName JMSRuntimeBean = (ObjectName)connection.getAttribute(serverRT , "JMSRuntime"); 
	    	   ObjectName[] JMSServers = (ObjectName[])connection.getAttribute(JMSRuntimeBean, 
	    	       "JMSServers"); 
	    	   retu += "\"jmsservers\":[";
	    	   // sep is empty before the first element and a comma after it, so two servers give
	    	   // [{...},{...}] with no stray comma. An empty list gives [].
	    	   String sep="";
	    	   for (int i = 0; i < JMSServers.length; i++) {
	    	     l_name = JMSServers[i].getKeyProperty("Name");
	    	     retu += sep+"{";

	    		 retu += "\"name\":\""+l_name+"\"";
	    	     // Values are appended unquoted, so numeric attributes appear as JSON numbers.
	    	     // Each field is its own remote getAttribute round trip.
	    	     retu += ",\"globalBytesCurrentCount\":"+connection.getAttribute(JMSServers[i] , "BytesCurrentCount");
	    	     retu += ",\"globalBytesHighCount\":"+connection.getAttribute(JMSServers[i] , "BytesHighCount");
	    	     retu += ",\"globalBytesPageableCurrentCount\":"+connection.getAttribute(JMSServers[i] , "BytesPageableCurrentCount");
	    	     retu += ",\"globalBytesPagedInTotalCount\":"+connection.getAttribute(JMSServers[i] , "BytesPagedInTotalCount");
	    	     retu += ",\"globalBytesPagedOutTotalCount\":"+connection.getAttribute(JMSServers[i] , "BytesPagedOutTotalCount");
	    	     retu += ",\"globalBytesPendingCount\":"+connection.getAttribute(JMSServers[i] , "BytesPendingCount");
	    	     retu += ",\"globalBytesReceivedCount\":"+connection.getAttribute(JMSServers[i] , "BytesReceivedCount");
	    	     retu += ",\"globalBytesThresholdTime\":"+connection.getAttribute(JMSServers[i] , "BytesThresholdTime");
	    	     retu += ",\"globalDestinationsCurrentCount\":"+connection.getAttribute(JMSServers[i] , "DestinationsCurrentCount");
	    	     retu += ",\"globalDestinationsHighCount\":"+connection.getAttribute(JMSServers[i] , "DestinationsHighCount");
	    	     retu += ",\"globalDestinationsTotalCount\":"+connection.getAttribute(JMSServers[i] , "DestinationsTotalCount");
	    	     retu += ",\"globalMessagesCurrentCount\":"+connection.getAttribute(JMSServers[i] , "MessagesCurrentCount");
	    	     retu += ",\"globalMessagesHighCount\":"+connection.getAttribute(JMSServers[i] , "MessagesHighCount");
	    	     retu += ",\"globalMessagesPageableCurrentCount\":"+connection.getAttribute(JMSServers[i] , "MessagesPageableCurrentCount");
	    	     retu += ",\"globalMessagesPagedInTotalCount\":"+connection.getAttribute(JMSServers[i] , "MessagesPagedInTotalCount");
	    	     retu += ",\"globalMessagesPagedOutTotalCount\":"+connection.getAttribute(JMSServers[i] , "MessagesPagedOutTotalCount");
	    	     retu += ",\"globalMessagesPendingCount\":"+connection.getAttribute(JMSServers[i] , "MessagesPendingCount");
	    	     retu += ",\"globalMessagesReceivedCount\":"+connection.getAttribute(JMSServers[i] , "MessagesReceivedCount");
	    	     retu += ",\"globalMessagesThresholdTime\":"+connection.getAttribute(JMSServers[i] , "MessagesThresholdTime");
	    	     retu += ",\"globalSessionPoolsCurrentCount\":"+connection.getAttribute(JMSServers[i] , "SessionPoolsCurrentCount");
	    	     retu += ",\"globalSessionPoolsHighCount\":"+connection.getAttribute(JMSServers[i] , "SessionPoolsHighCount");
	    	     retu += ",\"globalSessionPoolsTotalCount\":"+connection.getAttribute(JMSServers[i] , "SessionPoolsTotalCount");
	    	    
	    		 // sep2 is reset for each JMS server, so every destinations array starts without a
	    		 // leading comma.
	    		 ObjectName[] destinations = (ObjectName[])connection.getAttribute(JMSServers[i] , "Destinations");

	    		 retu += ",\"destinations\":[";
	    		 String sep2="";
	    		 for (int j = 0; j < destinations.length; j++) {
	    			 String l_destinationName = destinations[j].getKeyProperty("Name");
	    			
	    			 retu += sep2+"{";

	    	    	 // name carries l_name, the enclosing JMS server's name. destination carries
	    	    	 // the destination's own Name key.
	    	    	 retu += "\"name\":\""+l_name+"\"";
	    	    	 retu += ",\"destination\":\""+l_destinationName+"\"";
	    	    	 // The destination attribute names are passed to getAttribute in lower camel
	    	    	 // case, exactly as written.
	    	    	 retu += ",\"destinationMessagesReceivedCount\":"+connection.getAttribute(destinations[j],"messagesReceivedCount");
	    	    	 retu += ",\"destinationBytesHighCount\":"+connection.getAttribute(destinations[j],"bytesHighCount");
	    	    	 retu += ",\"destinationBytesThresholdTime\":"+connection.getAttribute(destinations[j],"bytesThresholdTime");
	    	    	 retu += ",\"destinationMessagesDeletedCurrentCount\":"+connection.getAttribute(destinations[j],"messagesDeletedCurrentCount");
	    	    	 retu += ",\"destinationBytesReceivedCount\":"+connection.getAttribute(destinations[j],"bytesReceivedCount");
	    	    	 retu += ",\"destinationMessagesHighCount\":"+connection.getAttribute(destinations[j],"messagesHighCount");
	    	    	 retu += ",\"destinationConsumersTotalCount\":"+connection.getAttribute(destinations[j],"consumersTotalCount");
	    	    	 retu += ",\"destinationMessagesThresholdTime\":"+connection.getAttribute(destinations[j],"messagesThresholdTime");
	    	    	 retu += ",\"destinationBytesCurrentCount\":"+connection.getAttribute(destinations[j],"bytesCurrentCount");
	    	    	 retu += ",\"destinationMessagesMovedCurrentCount\":"+connection.getAttribute(destinations[j],"messagesMovedCurrentCount");
	    	    	 retu += ",\"destinationMessagesCurrentCount\":"+connection.getAttribute(destinations[j],"messagesCurrentCount");
	    	    	 retu += ",\"destinationBytesPendingCount\":"+connection.getAttribute(destinations[j],"bytesPendingCount");
	    	    	 retu += ",\"destinationMessagesPendingCount\":"+connection.getAttribute(destinations[j],"messagesPendingCount");
	    	    	 retu += ",\"destinationConsumersCurrentCount\":"+connection.getAttribute(destinations[j],"consumersCurrentCount");

	    			 retu += "}";
	    			 sep2=",";
	    		 }
		    	 retu += "]";
		    	 
	    		 retu += "}";
	    		 sep=",";
	    	   }
	    	   retu += "]";
	    	   return retu;
	    	 }
	    	  // Reached only when serverRT is null, and retu is still empty at that point.
	    	  return retu; 
	}
  
 /**
  * For each server runtime whose Name equals server, appends
  * "threadPoolRuntime":{...},"channelsRuntimes":[...]. The result has no outer braces and is empty
  * when no running server matches.
  */
 public static String printRuntimeBeans(String server) throws Exception {
	 
    ObjectName[] servers = getServerRuntimes();
    String l_name; 
    String retu="";
    for (int i = 0; i < servers.length; i++) {
      l_name = servers[i].getKeyProperty("Name");
      if (l_name.equals(server)){
    	  ObjectName threadPoolRuntime = (ObjectName)connection.getAttribute(servers[i], "ThreadPoolRuntime");
    	  
    	  retu += "\"threadPoolRuntime\":{";
    	  retu += "\"executeThreadTotalCount\":"+connection.getAttribute(threadPoolRuntime , "ExecuteThreadTotalCount");
	      retu += ",\"executeThreadIdleCount\":"+connection.getAttribute(threadPoolRuntime , "ExecuteThreadIdleCount");
	      retu += ",\"hoggingThreadCount\":"+connection.getAttribute(threadPoolRuntime , "HoggingThreadCount");
	      
	      retu += ",\"standbyThreadCount\":"+connection.getAttribute(threadPoolRuntime , "StandbyThreadCount");
	      retu += ",\"queueLength\":"+connection.getAttribute(threadPoolRuntime , "QueueLength");
	      retu += ",\"pendingUserRequestCount\":"+connection.getAttribute(threadPoolRuntime , "PendingUserRequestCount");
	      retu += ",\"completedRequestCount\":"+connection.getAttribute(threadPoolRuntime , "CompletedRequestCount");
	      retu += ",\"throughput\":"+connection.getAttribute(threadPoolRuntime , "Throughput");
	      // The trailing comma separates the thread pool object from the channelsRuntimes key,
	      // which is always appended next.
	      retu += "},";

          ObjectName[] serverChannelRuntimes = (ObjectName[])connection.getAttribute(servers[i], "ServerChannelRuntimes");

          retu += "\"channelsRuntimes\":[";
          String sep = "";
          
          for (int j = 0; j < serverChannelRuntimes.length; j++) {
        	  ObjectName channelRuntime = serverChannelRuntimes[j];
              String l_channelName = (String)connection.getAttribute(channelRuntime , "ChannelName");
              
              //only http
              if (l_channelName.indexOf("http")>=0) {
	        	  retu += sep+"{";
	        	  retu +="\"name\":\""+l_channelName+"\"";
	        	  retu += ",\"connectionsCount\":"+connection.getAttribute(channelRuntime,"ConnectionsCount");
	        	  retu += ",\"messagesReceivedCount\":"+connection.getAttribute(channelRuntime,"MessagesReceivedCount");
	        	  retu += ",\"messagesSentCount\":"+connection.getAttribute(channelRuntime,"MessagesSentCount");
	        	  retu += ",\"bytesReceivedCount\":"+connection.getAttribute(channelRuntime,"BytesReceivedCount");
	        	  retu += ",\"acceptCount\":"+connection.getAttribute(channelRuntime,"AcceptCount");
	        	  retu += ",\"bytesSentCount\":"+connection.getAttribute(channelRuntime,"BytesSentCount");
	        	  retu += "}";
	        	  sep=",";
           		}
          }
          retu += "]";
     	}	
    }
    return retu;
  }

  /**
   * Unlike the other two print methods, this one returns a complete object:
   * {"rootDirectory":"...","weblog":{...}}. weblog stays {} when no configured server has the
   * given name or the server has no WebServerLog.
   */
  public static String printConfigBeans(String server) throws Exception {
	  
    ObjectName domainConfigBean = getDomainConfig(server);
    // The root directory goes through escape, so a Windows path such as C:\domains is written as
    // C:\\domains and stays valid JSON.
    String retu = "{\"rootDirectory\":\""+escape(connection.getAttribute(domainConfigBean, "RootDirectory"))+"\",";

	retu +=  "\"weblog\":{";    
    ObjectName[] servers = (ObjectName[])connection.getAttribute(domainConfigBean, 
            "Servers"); 
	    
	
    String l_name; 
    for (int i = 0; i < servers.length; i++) {
      l_name = servers[i].getKeyProperty("Name");
      if (l_name.equals(server)){
      
	      
    	  
    	  // Follows the configured server's WebServer MBean to its WebServerLog MBean.
    	  ObjectName webserverBean = (ObjectName)connection.getAttribute(servers[i], "WebServer");
    	  ObjectName weblogBean = (ObjectName)connection.getAttribute(webserverBean, "WebServerLog");
    	  if(weblogBean!=null){
	    	  // These values are wrapped in quotes, so loggingEnabled comes out as the string
	    	  // "true" or "false", not a JSON boolean. Only fileName is escaped.
	    	  retu += "\"ELFFields\":\""+connection.getAttribute(weblogBean, "ELFFields")+"\"";
	    	  retu += ",\"fileName\":\""+escape(connection.getAttribute(weblogBean, "FileName"))+"\"";
	    	  retu += ",\"logFileFormat\":\""+connection.getAttribute(weblogBean, "LogFileFormat")+"\"";
	    	  retu += ",\"loggingEnabled\":\""+connection.getAttribute(weblogBean, "LoggingEnabled")+"\"";
    	  }
    	  // Stops at the first configured server with a matching name.
    	  break;
      }
    }
	retu +=  "}";   
    
    retu += "}";
    return retu;
  
  }

  /**
   * Writes a value inside a JSON string, escaping backslashes, quotes and line breaks.
   */
  private static String escape(Object value) {
	  // Backslashes are replaced first, because doing it later would double the backslashes just
	  // added for quotes and control characters. For example, a"b becomes a\"b, and a null value
	  // becomes the text null.
	  return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")
			  .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
  }

  /**
   * With five arguments (host, port, user, password, server), prints the full report. With six, it
   * uses the same first five and prints only the JMS fragment. Any other count prints a message
   * with an empty item.
   */
  public static void main(String[] args) {
    try{
    	if(args.length==5){
    		
    		initConnection(args[0], args[1], args[2], args[3]);
    		String runtime = printRuntimeBeans(args[4]);
    		String configuration = printConfigBeans(args[4]);
    		String jms = printJMSBeans(args[4]);
    		
    		// The runtime fragment and the JMS fragment are joined with a comma inside one
    		// "runtime" object; both are empty when the server is not running.
    		System.out.println("{\"body\":{ \"item\": {\"runtime\": { "+runtime+(runtime.isEmpty() || jms.isEmpty() ? "" : ",")+jms+"} ,\"configuration\":"+configuration+" }},\"mensaje\":\"\"}");
    	}else  if(args.length==6){
    		initConnection(args[0], args[1], args[2], args[3]);
    		String jms = printJMSBeans(args[4]);
    		
    		// The JMS fragment is the only content of runtime, and configuration is written as an
    		// empty object.
    		System.out.println("{\"body\":{ \"item\": {\"runtime\":{"+jms+"},\"configuration\":{} }},\"mensaje\":\"\"}");
    	}else{
    		System.out.println("{\"body\":{ \"item\":{} },\"mensaje\":\"Parametros insuficientes\"}");
    	}

    }catch(Exception e){
    	// The error envelope uses an items array where the normal output uses an item object. A
    	// null exception message is printed as null through escape.
    	System.out.println("{\"body\":{ \"items\":[] },\"mensaje\":\""+escape(e.getMessage())+"\"}");
    	
    }finally{
    	try{
    		// connector is null when the argument count was wrong or initConnection failed before
    		// connecting.
    		if(connector!=null) connector.close();
    	}catch(IOException e){
    		// The report is already printed.
    	}
    }
    
  }
}
