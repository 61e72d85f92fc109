/*
 * Starts the service from the command line: args are handed on as the classpath locations of the
 * Spring XML files that define the "service" bean, that bean's server is started, and a JVM
 * shutdown hook is registered to stop it later. A startup failure is logged and becomes process
 * exit code 1, while a successful start lets main return without forcing an exit.
 */
package com.vmware.certificateauthority.service;

import com.vmware.vim.featurestateswitch.FeatureState;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Main {


   private static final Log _log = LogFactory.getLog(Main.class);
   /**
    * start returns null on success and 1 on failure. main exits with the failure code.
    */
   private static final Integer RET_SUCCESS = null;
   private static final Integer RET_FAILURE = 1;

   /**
    * Main entry point when run as a standalone application.
    *
    * @param args
    *           Command line arguments
    */
   public static void main(String[] args) {

      Main_CertificateAuthority obj = new Main_CertificateAuthority();
      Integer ret = obj.start(args);
      // A null result means startup succeeded, so no exit code is forced here.
      if (ret != null) {
         System.exit(ret);
      }
   }

  public static class Main_CertificateAuthority {

      private CertificateAuthority _theApp;

      public Integer start(final String[] args) {
         if (_log.isTraceEnabled()) {
            _log.trace("start: Entering");
         }
         try {
            FeatureState.init();
            _theApp = CertificateAuthority.getService(args);
            _theApp.init();

            // Registered only after init has succeeded, so a failed start never calls
            // shutdownServer on a partly built service.
            Runtime.getRuntime().addShutdownHook(new Thread() {
               @Override
               public void run() {
                  if (_log.isTraceEnabled()) {
                     _log.trace("stop: Shutting down the Application");
                  }
                  try {
                     _theApp.shutdownServer();
                  } catch (Exception e) {
                     _log.error(
                              "stop: CertificateAuthority Service failed to stop. ",
                              e);
                  }
               }
            });
         } catch (Exception e) {
            _log.error("start: CertificateAuthority Service failed to start", e);
            return RET_FAILURE;
         }

         if (_log.isTraceEnabled()) {
            _log.trace("start: Leaving");
         }
         return RET_SUCCESS;
      }
   }
}
