package com.vmware.certificateauthority.service;

import com.vmware.vim.vmomi.server.http.Endpoint;
import com.vmware.vim.vmomi.server.http.Server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Lifecycle wrapper around the vmomi Server. getService loads it from the Spring context as the
 * bean named "service".
 */
public class   CertificateAuthority implements ApplicationContextAware
{
   /** Get the logger */
   private static final Log _log = LogFactory
            .getLog(CertificateAuthority.class);

   private Server _server;
   private ApplicationContext _context = null;

   /**
    * Initialize the server
    */
   public void init() throws Exception
   {
      if (_log.isInfoEnabled()) {
         _log.info("Certificate Authority server starting up...");
      }

      // Wall-clock start time. After the next call, time holds the elapsed milliseconds spent in
      // start.
      long time = System.currentTimeMillis();
      _server.start();

      time = System.currentTimeMillis() - time;

      if (_log.isInfoEnabled()) {
         _log.info("Certificate Authority server started in " + time + " ms");
      }
   }

   /**
    * Shuts down the server.
    */
   public void shutdownServer()
   {
      if (_log.isInfoEnabled()) {
         _log.info("Stopping Certificate Authority server...");
      }

      // Any Throwable from stop is logged and swallowed, so a caller such as a shutdown hook never
      // sees it.
      try {
         _server.stop();
      } catch (Throwable t) {
         if (_log.isErrorEnabled())
            _log.error(t);
      }
   }

   public static void main(final String[] args)
   {
      // The args are classpath config locations for Spring. The returned bean is discarded here.
      getService(args);
   }

   /**
    * Loads the Spring context from the given config locations and returns
    * the service bean.
    */
   public static CertificateAuthority getService(final String[] args)
   {
      // Use the Spring application context to instantiate the objects.
      ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
               args);
      // Get the service
      return (CertificateAuthority) context.getBean("service");
   }

   /**
    * Get the endpoint type.
    */
   public static Endpoint.EndpointType getEndpointType(final boolean nio)
   {
      // true selects the NIO non-blocking endpoint, false the blocking one.
      if (nio) {
         return Endpoint.EndpointType.NON_BLOCKING_NIO;
      } else {
         return Endpoint.EndpointType.BLOCKING;
      }
   }

   /**
    * Get the server.
    */
   public Server getServer()
   {
      return _server;
   }

   /**
    * Set the server.
    */
   public void setServer(final Server server)
   {
      _server = server;
   }

   /**
    * Set the application context.
    */
   public void setApplicationContext(final ApplicationContext context)
   {
      _context = context;
   }
}
