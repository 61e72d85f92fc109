/*
 * Serves five certificate operations (enumerating, checking status, counting, generating key pairs
 * and generating signed certificates) by forwarding each request to a fresh Certificate object and
 * reporting the outcome through the AsyncContext instead of a return value. Every method has the
 * same shape: call the matching Certificate method, pass its result to setResult, and on failure
 * pass a localized error to setError. InvalidArgumentException becomes InvalidArgument,
 * InternalServerErrorException becomes InternalServerError, and any other exception becomes the
 * generic Error, each carrying the exception message placed into a template from the in-class
 * message bundle. The only state shared between calls is the static message factory.
 */
package com.vmware.certificateauthority.vapi.impl;

import com.vmware.certificateauthority.impl.Certificate;
import com.vmware.certificateauthority.impl.InternalServerErrorException;
import com.vmware.certificateauthority.impl.InvalidArgumentException;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.l10n.StringFormatTemplateFormatter;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcenter.certificate_authority.CertificateProvider;
import com.vmware.vcenter.certificate_authority.CertificateTypes;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateProviderImpl implements CertificateProvider {

   /**
    * Not static, so each provider instance holds its own logger reference for the same class name.
    */
   private final Logger _log = LoggerFactory.getLogger(CertificateProviderImpl.class);

   /**
    * Built once in the static initializer below and only read afterwards, so all instances and
    * concurrent requests share the one factory.
    */
   private static LocalizableMessageFactory msgFactory;
   static {
       ResourceBundle msgBundle = new MyResourceBundle();
       StringFormatTemplateFormatter formatter = new StringFormatTemplateFormatter();
       msgFactory = new LocalizableMessageFactory(msgBundle, formatter);
   }


   /**
    * Keeps the three message templates in memory instead of loading a properties file; each key
    * names one error kind, and the single %s slot receives the one-element argument array built in
    * each catch block.
    */
   private final static class MyResourceBundle extends ResourceBundle {
       private Map<String, String> messages = new HashMap<String, String>();

       MyResourceBundle() {
           messages.put("com.vmware.certificateauthority.invalidargument",
               "The provided input is invalid (%s)");
           messages.put("com.vmware.certificateauthority.internalservererror",
               "Internal Server Error (%s)");
           messages.put("com.vmware.certificateauthority.error",
               "Error Occurred (%s)");
       }

       @Override
       protected Object handleGetObject(String key) {
           // ResourceBundle's contract calls for a NullPointerException on a null key; an unknown
           // key returns null here, which makes ResourceBundle.getObject try a parent bundle and
           // then throw MissingResourceException.
           if (key == null) {
               throw new NullPointerException();
           }

           return messages.get(key);
       }

       @Override
       public Enumeration<String> getKeys() {
           // Lists only this map's keys; no parent bundle keys are merged in.
           return Collections.enumeration(messages.keySet());
       }
   }

   @Override
   public void enumCerts(String type, AsyncContext<List<String>> asyncContext) {
      // A new Certificate per request, so nothing from one call is kept for the next.
      Certificate sc = new Certificate();
      try {
         _log.info("Request to enum Certificates received");
         // The type string is passed on without any check here, so the InvalidArgumentException
         // handled below can only originate inside this call chain.
         List<String> certs = sc.enumCertificates(type);
         asyncContext.setResult(certs);
         _log.info("Request to enum Certificates completed");
      } catch (InvalidArgumentException iae) {
          // The exception message becomes the sole argument of the invalidargument template, and
          // the resulting error is handed to setError rather than thrown.
          RuntimeException err = new InvalidArgument(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.invalidargument",
              new String[] {iae.getMessage()})}), null);
          asyncContext.setError(err);
      }
      catch (InternalServerErrorException ise) {
          RuntimeException err = new InternalServerError(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.internalservererror",
              new String[] {ise.getMessage()})}), null);
          asyncContext.setError(err);
      }
      catch (Exception e) {
          // Catches whatever the two specific handlers above leave, so they must stay ahead of it
          // to be reached; the fully qualified name is needed because the simple name Error would
          // mean java.lang.Error.
          RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.error",
              new String[] {e.getMessage()})}), null);
          asyncContext.setError(err);
      }
   }

   @Override
   public void certStatus(String cert, AsyncContext<String> asyncContext) {
      Certificate sc = new Certificate();
      try {
         _log.info("Request to verify Certificate received");
         // The certificate text is forwarded as given, and the status string comes back to the
         // caller unchanged.
         String status = sc.getCertificateStatus(cert);
         asyncContext.setResult(status);
         _log.info("Request to verify Certificate completed");
      } catch (InvalidArgumentException iae) {
          RuntimeException err = new InvalidArgument(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.invalidargument",
              new String[] {iae.getMessage()})}), null);
          asyncContext.setError(err);
      }
      catch (InternalServerErrorException ise) {
          RuntimeException err = new InternalServerError(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.internalservererror",
              new String[] {ise.getMessage()})}), null);
          asyncContext.setError(err);
      }
      catch (Exception e) {
          RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.error",
              new String[] {e.getMessage()})}), null);
          asyncContext.setError(err);
      }
   }

   @Override
   public void countCerts(String status, AsyncContext<String> asyncContext) {
      Certificate sc = new Certificate();
      try {
         _log.info("Request to get Certificate Count received");
         // The count is sent as text, for example 3 becomes "3", because this operation's result
         // type is String.
         int count = sc.getCertificateCount(status);
         asyncContext.setResult(String.valueOf(count));
         _log.info("Request to get Certificate Count completed");
      } catch (InvalidArgumentException iae) {
          // Same mapping as in enumCerts: a status value rejected with InvalidArgumentException
          // reaches the client as InvalidArgument.
          RuntimeException err = new InvalidArgument(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.invalidargument",
              new String[] {iae.getMessage()})}), null);
          asyncContext.setError(err);
      }
      catch (InternalServerErrorException ise) {
          RuntimeException err = new InternalServerError(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.internalservererror",
              new String[] {ise.getMessage()})}), null);
          asyncContext.setError(err);
      }
      catch (Exception e) {
          RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.error",
              new String[] {e.getMessage()})}), null);
          asyncContext.setError(err);
      }
   }

   @Override
   public void generateKeys(Long keySize, AsyncContext<List<String>> asyncContext) {
      Certificate sc = new Certificate();
      try {
         _log.info("Request to generate key pair received");
         // keySize is a boxed Long and is passed on without any check here, including a null
         // value.
         List<String> keys = sc.generateKeyPair(keySize);
         asyncContext.setResult(keys);
         _log.info("Request to generate key pair completed");
      } catch (InvalidArgumentException iae) {
          RuntimeException err = new InvalidArgument(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.invalidargument",
              new String[] {iae.getMessage()})}), null);
          asyncContext.setError(err);
      }
      catch (InternalServerErrorException ise) {
          RuntimeException err = new InternalServerError(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.internalservererror",
              new String[] {ise.getMessage()})}), null);
          asyncContext.setError(err);
      }
      catch (Exception e) {
          RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.error",
              new String[] {e.getMessage()})}), null);
          asyncContext.setError(err);
      }
   }

   @Override
   public void genCert(CertificateTypes.Spec spec, AsyncContext<String> asyncContext) {
      Certificate sc = new Certificate();
      try {
         _log.info("Request to generate signed certificate received");
         // The whole spec object is forwarded untouched; none of its fields are read in this
         // class.
         String certificate = sc.generateCertificate(spec);
         asyncContext.setResult(certificate);
         _log.info("Request to generate signed certificate completed");
      } catch (InvalidArgumentException iae) {
          RuntimeException err = new InvalidArgument(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.invalidargument",
              new String[] {iae.getMessage()})}), null);
          asyncContext.setError(err);
      }
      catch (InternalServerErrorException ise) {
          RuntimeException err = new InternalServerError(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.internalservererror",
              new String[] {ise.getMessage()})}), null);
          asyncContext.setError(err);
      }
      catch (Exception e) {
          RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(new LocalizableMessage[] {
              msgFactory.getLocalizableMessage(
              "com.vmware.certificateauthority.error",
              new String[] {e.getMessage()})}), null);
          asyncContext.setError(err);
      }
   }

}
