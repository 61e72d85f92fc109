/*
 * Returns the root certificate obtained from a fresh Certificate object, delivered through the
 * AsyncContext. Unlike the other providers it has a single catch for every exception, so all
 * failures reach the client as the generic Error, built from the one bundled template that reads
 * as an internal server error with the exception message in its %s slot.
 */
package com.vmware.certificateauthority.vapi.impl;

import com.vmware.certificateauthority.impl.Certificate;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.l10n.StringFormatTemplateFormatter;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcenter.certificate_authority.GetRootProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetRootProviderImpl implements GetRootProvider {

   private final Logger _log = LoggerFactory.getLogger(GetRootProviderImpl.class);

   private static LocalizableMessageFactory msgFactory;
   static {
       ResourceBundle msgBundle = new MyResourceBundle();
       StringFormatTemplateFormatter formatter = new StringFormatTemplateFormatter();
       msgFactory = new LocalizableMessageFactory(msgBundle, formatter);
   }


   /**
    * Only one key is defined, so a lookup of any other key ends in ResourceBundle.getObject
    * throwing MissingResourceException.
    */
   private final static class MyResourceBundle extends ResourceBundle {
       private Map<String, String> messages = new HashMap<String, String>();

       MyResourceBundle() {
           messages.put("com.vmware.certificateauthority.error",
               "Internal Server Error (%s)");
       }

       @Override
       protected Object handleGetObject(String key) {
           if (key == null) {
               throw new NullPointerException();
           }

           return messages.get(key);
       }

       @Override
       public Enumeration<String> getKeys() {
           return Collections.enumeration(messages.keySet());
       }
   }

   @Override
   public void getRoot(AsyncContext<String> asyncContext) {
      // Created per call; getVmcaRoot takes no input, so there is nothing to validate here.
      Certificate sc = new Certificate();
      try {
         _log.info("Request to get VMCA Root certificate received");
         String cert = sc.getVmcaRoot();
         asyncContext.setResult(cert);
      } catch (Exception e) {
         // The fully qualified name avoids java.lang.Error; the exception message becomes the
         // template's only argument.
         RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(new LocalizableMessage[] {
             msgFactory.getLocalizableMessage(
             "com.vmware.certificateauthority.error",
             new String[] {e.getMessage()})}), null);
         asyncContext.setError(err);
      }
   }
}
