/*
 * Signs a certificate signing request by passing the CSR text and a requested duration to a fresh
 * Certificate object, then reports the issued certificate, or an error, through the AsyncContext.
 * An IllegalArgumentException is reported as InvalidArgument and every other exception as the
 * generic Error, each built from the in-class message bundle with the exception message filling
 * the template.
 */
package com.vmware.certificateauthority.vapi.impl;

import com.vmware.certificateauthority.impl.Certificate;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.l10n.StringFormatTemplateFormatter;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcenter.certificate_authority.SignCertProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignCertProviderImpl implements SignCertProvider {

   private final Logger _log = LoggerFactory.getLogger(SignCertProviderImpl.class);

   private static LocalizableMessageFactory msgFactory;
   static {
       ResourceBundle msgBundle = new MyResourceBundle();
       StringFormatTemplateFormatter formatter = new StringFormatTemplateFormatter();
       msgFactory = new LocalizableMessageFactory(msgBundle, formatter);
   }


   private final static class MyResourceBundle extends ResourceBundle {
       private Map<String, String> messages = new HashMap<String, String>();

       MyResourceBundle() {
           // Used for every IllegalArgumentException caught in signCertFromCSR, whichever argument
           // caused it.
           messages.put("com.vmware.certificateauthority.invalidargument",
               "The duration period specified is invalid (%s)");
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
   public void signCertFromCSR(String csr, Long duration, AsyncContext<String> asyncContext) {
      Certificate sc = new Certificate();
      try {
         _log.info("Request to sign a Certificate Signing Request(CSR) received");
         // csr and duration go through unchanged; duration is a boxed Long, so a null value
         // reaches createCertificateFromCSR as is.
         String cert = sc.createCertificateFromCSR(csr, duration);
         asyncContext.setResult(cert);
      } catch (IllegalArgumentException iae) {
          // IllegalArgumentException is the standard unchecked java.lang class rather than a
          // dedicated exception type, so this catch matches any such exception thrown from the
          // call above.
          RuntimeException err = new InvalidArgument(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.invalidargument",
              new String[] {iae.getMessage()})}), null);
          asyncContext.setError(err);
      }
      catch (Exception e) {
          // Any other failure, checked or unchecked, lands here and is reported with the
          // internal-error template.
          RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.error",
              new String[] {e.getMessage()})}), null);
          asyncContext.setError(err);
      }
   }
}
